/*
 * Reads and writes group memberships in groups_users over a connection the caller supplies; each
 * method closes its own statements and result sets but leaves the connection open. A new row takes
 * its uid from the groups_users_uid_seq sequence through generateId, which must run before insert.
 * The three deletes narrow by domain plus group, user or both, and all go through one private
 * helper that binds string parameters in order.
 */
package com.evvivio.webtop.dal;

import com.evvivio.webtop.bol.OGroupUser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Access to the groups_users table (group memberships).
 */
public class GroupsUsersDb {
    
    /**
     * Each call consumes one value of the sequence, so skipped inserts leave gaps in uid.
     */
    public static Integer generateId(Connection con) throws SQLException {
        return DbHelper.nextId(con, "groups_users_uid_seq");
    }
    
    public static void insert(Connection con, OGroupUser item) throws SQLException {
        String sql = "INSERT INTO groups_users (uid, iddomain, grouplogin, userlogin) VALUES (?, ?, ?, ?)";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            // setInt unboxes uid, so a null uid throws NullPointerException before anything is
            // sent.
            ps.setInt(1, item.uid);
            ps.setString(2, item.iddomain);
            ps.setString(3, item.grouplogin);
            ps.setString(4, item.userlogin);
            ps.executeUpdate();
        }
    }
    
    /**
     * Returns the memberships of a group, ordered by user login.
     */
    public static ArrayList<OGroupUser> selectByDomainGroupLogin(Connection con, String iddomain, String groupLogin) throws SQLException {
        String sql = "SELECT uid, iddomain, grouplogin, userlogin FROM groups_users"
                + " WHERE iddomain = ? AND grouplogin = ? ORDER BY userlogin";
        // Stays empty rather than null when the group has no members.
        ArrayList<OGroupUser> items = new ArrayList<>();
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, iddomain);
            ps.setString(2, groupLogin);
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    OGroupUser item = new OGroupUser();
                    item.uid = rs.getInt("uid");
                    item.iddomain = rs.getString("iddomain");
                    item.grouplogin = rs.getString("grouplogin");
                    item.userlogin = rs.getString("userlogin");
                    items.add(item);
                }
            }
        }
        return items;
    }
    
    /**
     * Removes every member of a group.
     */
    public static void deleteByDomainGroupLogin(Connection con, String iddomain, String groupLogin) throws SQLException {
        delete(con, "DELETE FROM groups_users WHERE iddomain = ? AND grouplogin = ?", iddomain, groupLogin);
    }
    
    /**
     * Removes a user from a group.
     */
    public static void deleteByDomainGroupLoginUserLogin(Connection con, String iddomain, String groupLogin, String userLogin) throws SQLException {
        delete(con, "DELETE FROM groups_users WHERE iddomain = ? AND grouplogin = ? AND userlogin = ?", iddomain, groupLogin, userLogin);
    }
    
    /**
     * Removes a user from all its groups.
     */
    public static void deleteByDomainUserLogin(Connection con, String iddomain, String userLogin) throws SQLException {
        delete(con, "DELETE FROM groups_users WHERE iddomain = ? AND userlogin = ?", iddomain, userLogin);
    }
    
    private static void delete(Connection con, String sql, String... values) throws SQLException {
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            // Binds values[i] to placeholder i + 1, so the count and order of values must match
            // the placeholders in sql.
            for(int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            // The row count is ignored, so deleting a membership that does not exist succeeds
            // silently.
            ps.executeUpdate();
        }
    }
}
