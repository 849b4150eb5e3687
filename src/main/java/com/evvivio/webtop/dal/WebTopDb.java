package com.evvivio.webtop.dal;

import com.evvivio.webtop.bol.OUser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Access to the users table.
 */
public class WebTopDb {
    /** Users that are not groups (groups are users rows with user_type 'G') */
    public static final String NOT_GROUP = "(user_type IS NULL OR user_type <> 'G')";
    
    /**
     * Returns the user (or group) with the given login, or null if there is none.
     */
    public static OUser selectUser(Connection con, String iddomain, String login) throws SQLException {
        String sql = "SELECT login, username FROM users WHERE iddomain = ? AND login = ?";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, iddomain);
            ps.setString(2, login);
            ArrayList<OUser> items = selectUsers(ps);
            return items.isEmpty() ? null : items.get(0);
        }
    }
    
    /**
     * Returns the users of a domain that are not groups, ordered by username.
     */
    public static ArrayList<OUser> selectUserByDomain(Connection con, String iddomain) throws SQLException {
        String sql = "SELECT login, username FROM users WHERE iddomain = ? AND " + NOT_GROUP + " ORDER BY username";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, iddomain);
            return selectUsers(ps);
        }
    }
    
    /**
     * Returns the users of a domain that are not groups and not yet members
     * of the given group, ordered by username.
     */
    public static ArrayList<OUser> selectAvailUsersForGroup(Connection con, String iddomain, String group) throws SQLException {
        String sql = "SELECT login, username FROM users u WHERE iddomain = ? AND " + NOT_GROUP
                + " AND NOT EXISTS (SELECT 1 FROM groups_users gu"
                + " WHERE gu.iddomain = u.iddomain AND gu.grouplogin = ? AND gu.userlogin = u.login)"
                + " ORDER BY username";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, iddomain);
            ps.setString(2, group);
            return selectUsers(ps);
        }
    }
    
    /**
     * Sets the email address of a user; returns the number of rows updated.
     */
    public static int updateUserEmail(Connection con, String domainId, String login, String email) throws SQLException {
        String sql = "UPDATE users SET email = ? WHERE iddomain = ? AND login = ?";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, email);
            ps.setString(2, domainId);
            ps.setString(3, login);
            return ps.executeUpdate();
        }
    }
    
    private static ArrayList<OUser> selectUsers(PreparedStatement ps) throws SQLException {
        ArrayList<OUser> items = new ArrayList<>();
        try(ResultSet rs = ps.executeQuery()) {
            while(rs.next()) {
                OUser item = new OUser();
                item.login = rs.getString("login");
                item.username = rs.getString("username");
                items.add(item);
            }
        }
        return items;
    }
}
