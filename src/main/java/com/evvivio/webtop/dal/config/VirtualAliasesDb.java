/*
 * Maps rows of virtual_aliases to OVirtualAlias objects and back, using static JDBC calls on a
 * connection the caller supplies and keeps open. To add an alias, take an id from generateId, set
 * it on the object and pass the object to insert. selectByContext reads back every alias of one
 * context, and delete removes one alias by id through DbHelper.
 */
package com.evvivio.webtop.dal.config;

import com.evvivio.webtop.bol.config.OVirtualAlias;
import com.evvivio.webtop.dal.DbHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Access to the virtual_aliases table.
 */
public class VirtualAliasesDb {
    
    /**
     * Delegates to DbHelper with the sequence name virtual_aliases_id_seq. insert does not choose
     * an id itself, so call this first.
     */
    public static Integer generateId(Connection con) throws SQLException {
        return DbHelper.nextId(con, "virtual_aliases_id_seq");
    }
    
    public static ArrayList<OVirtualAlias> selectByContext(Connection con, String context) throws SQLException {
        // Ordering by id gives a stable order. A context with no aliases yields an empty list, not
        // null.
        String sql = "SELECT id, context, name, address FROM virtual_aliases WHERE context = ? ORDER BY id";
        ArrayList<OVirtualAlias> items = new ArrayList<>();
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, context);
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    OVirtualAlias item = new OVirtualAlias();
                    item.virtualAliasId = rs.getInt("id");
                    item.context = rs.getString("context");
                    item.name = rs.getString("name");
                    item.address = rs.getString("address");
                    items.add(item);
                }
            }
        }
        return items;
    }
    
    public static void insert(Connection con, OVirtualAlias item) throws SQLException {
        String sql = "INSERT INTO virtual_aliases (id, context, name, address) VALUES (?, ?, ?, ?)";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, item.virtualAliasId);
            ps.setString(2, item.context);
            ps.setString(3, item.name);
            ps.setString(4, item.address);
            ps.executeUpdate();
        }
    }
    
    public static void delete(Connection con, Integer id) throws SQLException {
        DbHelper.deleteById(con, "virtual_aliases", id);
    }
}
