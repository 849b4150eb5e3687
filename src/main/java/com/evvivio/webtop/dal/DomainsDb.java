package com.evvivio.webtop.dal;

import com.evvivio.webtop.bol.ODomain;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Access to the domains table.
 */
public class DomainsDb {
    
    /**
     * Returns the domain with the given id, or null if there is none.
     */
    public static ODomain select(Connection con, String domainId) throws SQLException {
        String sql = "SELECT iddomain, \"domain\" FROM domains WHERE iddomain = ?";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, domainId);
            try(ResultSet rs = ps.executeQuery()) {
                if(!rs.next()) return null;
                ODomain item = new ODomain();
                item.domainId = rs.getString("iddomain");
                item.internetDomain = rs.getString("domain");
                return item;
            }
        }
    }
}
