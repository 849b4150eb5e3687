package com.evvivio.webtop.dal;

import com.evvivio.commons.db.IntegrityConstraintViolationException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statements that the Db classes share.
 */
public class DbHelper {
    
    /** The next value of a sequence. */
    public static Integer nextId(Connection con, String sequence) throws SQLException {
        try(PreparedStatement ps = con.prepareStatement("SELECT nextval('" + sequence + "')");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }
    
    public static void deleteById(Connection con, String table, Integer id) throws SQLException {
        try(PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE id = ?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }
    
    /**
     * Runs an INSERT or UPDATE, turning an integrity constraint violation
     * (SQLState class 23) into an IntegrityConstraintViolationException.
     */
    public static int executeUpdate(PreparedStatement ps) throws SQLException {
        try {
            return ps.executeUpdate();
        } catch(SQLException ex) {
            if(ex.getSQLState() != null && ex.getSQLState().startsWith("23")) throw new IntegrityConstraintViolationException(ex);
            throw ex;
        }
    }
}
