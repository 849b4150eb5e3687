package com.evvivio.webtop.dal;

import com.evvivio.webtop.bol.OUpgradeStmt;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Access to the upgrade_statements table.
 */
public class UpgradeStatementsDb {
    
    /**
     * Returns the tag of the most recent statement (highest id), or null if the table is empty.
     */
    public static String selectLastTag(Connection con) throws SQLException {
        try(PreparedStatement ps = con.prepareStatement("SELECT tag FROM upgrade_statements ORDER BY id DESC LIMIT 1");
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
    
    /**
     * Counts the statements of a tag with the given type and status; a null
     * status counts the statements not yet run.
     */
    public static int countByTagTypeStatus(Connection con, String tag, String type, String status) throws SQLException {
        String sql = "SELECT COUNT(*) FROM upgrade_statements WHERE tag = ? AND statement_type = ? AND "
                + (status == null ? "status IS NULL" : "status = ?");
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tag);
            ps.setString(2, type);
            if(status != null) ps.setString(3, status);
            try(ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
    
    /**
     * Returns the statements of a tag in script order.
     */
    public static ArrayList<OUpgradeStmt> selectByTag(Connection con, String tag) throws SQLException {
        String sql = "SELECT id, tag, sequence_no, statement_type, statement, status, run_timestamp, run_message"
                + " FROM upgrade_statements WHERE tag = ? ORDER BY sequence_no, id";
        ArrayList<OUpgradeStmt> items = new ArrayList<>();
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tag);
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    OUpgradeStmt item = new OUpgradeStmt();
                    item.id = rs.getInt("id");
                    item.tag = rs.getString("tag");
                    item.sequenceNo = rs.getInt("sequence_no");
                    item.statementType = rs.getString("statement_type");
                    item.statement = rs.getString("statement");
                    item.status = rs.getString("status");
                    item.runTimestamp = rs.getTimestamp("run_timestamp");
                    item.runMessage = rs.getString("run_message");
                    items.add(item);
                }
            }
        }
        return items;
    }
    
    /**
     * Stores the statement text and the run outcome (status, timestamp, message) of a statement.
     */
    public static void update(Connection con, OUpgradeStmt item) throws SQLException {
        String sql = "UPDATE upgrade_statements SET statement = ?, status = ?, run_timestamp = ?, run_message = ? WHERE id = ?";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, item.statement);
            ps.setString(2, item.status);
            ps.setTimestamp(3, item.runTimestamp == null ? null : new Timestamp(item.runTimestamp.getTime()));
            ps.setString(4, item.runMessage);
            ps.setInt(5, item.id);
            ps.executeUpdate();
        }
    }
}
