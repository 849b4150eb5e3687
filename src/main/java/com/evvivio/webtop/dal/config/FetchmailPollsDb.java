/*
 * Reads and writes fetchmail poll settings in fetchmail_polls over a caller-supplied connection. A
 * new poll gets its id from generateId first, is filled in by the caller and then passed to
 * insert; update rewrites a row by that id, and delete removes it. Reads go through createItem, so
 * every SELECT must list the COLUMNS names. Unlike the pecbridge tables, writes here call
 * executeUpdate directly, so a constraint violation surfaces as a plain SQLException.
 */
package com.evvivio.webtop.dal.config;

import com.evvivio.webtop.bol.config.OFetchmailPoll;
import com.evvivio.webtop.dal.DbHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Access to the fetchmail_polls table.
 */
public class FetchmailPollsDb {
    /**
     * Shared by the SELECTs and the INSERT; the INSERT's placeholders follow this order, so adding
     * or moving a column means changing both.
     */
    private static final String COLUMNS = "id, context, host, port, protocol, ssl, remote_user, remote_password, local_user";
    
    public static Integer generateId(Connection con) throws SQLException {
        return DbHelper.nextId(con, "fetchmail_polls_id_seq");
    }
    
    public static ArrayList<OFetchmailPoll> selectByContext(Connection con, String context) throws SQLException {
        ArrayList<OFetchmailPoll> items = new ArrayList<>();
        // Ordering by id lists polls in the order their ids were drawn from the sequence.
        try(PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM fetchmail_polls WHERE context = ? ORDER BY id")) {
            ps.setString(1, context);
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) items.add(createItem(rs));
            }
        }
        return items;
    }
    
    /**
     * Returns the poll with the given id, or null if there is none.
     */
    public static OFetchmailPoll select(Connection con, Integer id) throws SQLException {
        try(PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM fetchmail_polls WHERE id = ?")) {
            ps.setInt(1, id);
            try(ResultSet rs = ps.executeQuery()) {
                return rs.next() ? createItem(rs) : null;
            }
        }
    }
    
    public static void insert(Connection con, OFetchmailPoll item) throws SQLException {
        String sql = "INSERT INTO fetchmail_polls (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            // pollId must be set, normally from generateId; a null unboxes to
            // NullPointerException.
            ps.setInt(1, item.pollId);
            ps.setString(2, item.context);
            ps.setString(3, item.host);
            // setObject with an explicit type writes SQL NULL when port is null, which setInt
            // could not.
            ps.setObject(4, item.port, Types.INTEGER);
            ps.setString(5, item.protocol);
            ps.setObject(6, item.ssl, Types.BOOLEAN);
            ps.setString(7, item.remoteUser);
            ps.setString(8, item.remotePassword);
            ps.setString(9, item.localUser);
            ps.executeUpdate();
        }
    }
    
    /**
     * Updates every column except id and context.
     */
    public static void update(Connection con, OFetchmailPoll item) throws SQLException {
        String sql = "UPDATE fetchmail_polls SET host = ?, port = ?, protocol = ?, ssl = ?,"
                + " remote_user = ?, remote_password = ?, local_user = ? WHERE id = ?";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, item.host);
            ps.setObject(2, item.port, Types.INTEGER);
            ps.setString(3, item.protocol);
            ps.setObject(4, item.ssl, Types.BOOLEAN);
            ps.setString(5, item.remoteUser);
            ps.setString(6, item.remotePassword);
            ps.setString(7, item.localUser);
            // No row with this id means zero rows updated and no error.
            ps.setInt(8, item.pollId);
            ps.executeUpdate();
        }
    }
    
    public static void delete(Connection con, Integer id) throws SQLException {
        DbHelper.deleteById(con, "fetchmail_polls", id);
    }
    
    private static OFetchmailPoll createItem(ResultSet rs) throws SQLException {
        OFetchmailPoll item = new OFetchmailPoll(rs.getInt("id"));
        item.context = rs.getString("context");
        item.host = rs.getString("host");
        // getObject keeps a NULL port as null instead of getInt's 0.
        item.port = rs.getObject("port", Integer.class);
        item.protocol = rs.getString("protocol");
        // getBoolean turns a NULL ssl into false, so a poll read back never has a null ssl.
        item.ssl = rs.getBoolean("ssl");
        item.remoteUser = rs.getString("remote_user");
        item.remotePassword = rs.getString("remote_password");
        item.localUser = rs.getString("local_user");
        return item;
    }
}
