/*
 * Maps rows of virtual_domains to OVirtualDomainName objects and back; each row pairs a primary
 * name with a virtual name inside a context. Every method is static and works on a connection the
 * caller owns, so statements and result sets are closed here but the connection is not. insert
 * expects an id already taken from generateId, selectByContext returns the rows of one context,
 * and delete removes a row by id through DbHelper.
 */
package com.evvivio.webtop.dal.config;

import com.evvivio.webtop.bol.config.OVirtualDomainName;
import com.evvivio.webtop.dal.DbHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Access to the virtual_domains table.
 */
public class VirtualDomainNamesDb {
    
    public static Integer generateId(Connection con) throws SQLException {
        return DbHelper.nextId(con, "virtual_domains_id_seq");
    }
    
    public static ArrayList<OVirtualDomainName> selectByContext(Connection con, String context) throws SQLException {
        // Rows come back in id order, and an unknown context gives an empty list.
        String sql = "SELECT id, context, primary_name, virtual_name FROM virtual_domains WHERE context = ? ORDER BY id";
        ArrayList<OVirtualDomainName> items = new ArrayList<>();
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, context);
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    OVirtualDomainName item = new OVirtualDomainName();
                    item.virtualDomainNameId = rs.getInt("id");
                    item.context = rs.getString("context");
                    item.primaryName = rs.getString("primary_name");
                    item.virtualName = rs.getString("virtual_name");
                    items.add(item);
                }
            }
        }
        return items;
    }
    
    public static void insert(Connection con, OVirtualDomainName item) throws SQLException {
        String sql = "INSERT INTO virtual_domains (id, context, primary_name, virtual_name) VALUES (?, ?, ?, ?)";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            // The id is written as given, so it must be set before the call, normally from
            // generateId.
            ps.setInt(1, item.virtualDomainNameId);
            ps.setString(2, item.context);
            ps.setString(3, item.primaryName);
            ps.setString(4, item.virtualName);
            ps.executeUpdate();
        }
    }
    
    public static void delete(Connection con, Integer id) throws SQLException {
        DbHelper.deleteById(con, "virtual_domains", id);
    }
}
