/*
 * Reads and writes pecbridge relay settings in pecbridge_relays over a caller-supplied connection.
 * The caller draws an id with generateId, sets it on an OPecBridgeRelay and inserts it; update and
 * delete then find the row by that id. Writes go through DbHelper.executeUpdate so that an
 * SQLState class 23 error reaches the caller as IntegrityConstraintViolationException, the
 * documented result of reusing a matcher in a context. createItem builds each row read back from
 * the COLUMNS names.
 */
package com.evvivio.webtop.dal.config;

import com.evvivio.commons.db.IntegrityConstraintViolationException;
import com.evvivio.webtop.bol.config.OPecBridgeRelay;
import com.evvivio.webtop.dal.DbHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Access to the pecbridge_relays table.
 */
public class PecBridgeRelaysDb {
    /**
     * The INSERT binds in this order, with debug ninth, and createItem reads these names, so edits
     * here must follow in both.
     */
    private static final String COLUMNS = "id, context, matcher, host, port, protocol, username, password, debug, webtop_profile_id";
    
    public static Integer generateId(Connection con) throws SQLException {
        return DbHelper.nextId(con, "pecbridge_relays_id_seq");
    }
    
    public static ArrayList<OPecBridgeRelay> selectByContext(Connection con, String context) throws SQLException {
        ArrayList<OPecBridgeRelay> items = new ArrayList<>();
        try(PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM pecbridge_relays WHERE context = ? ORDER BY id")) {
            ps.setString(1, context);
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) items.add(createItem(rs));
            }
        }
        return items;
    }
    
    /**
     * Returns the relay with the given id, or null if there is none.
     */
    public static OPecBridgeRelay select(Connection con, Integer id) throws SQLException {
        try(PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM pecbridge_relays WHERE id = ?")) {
            ps.setInt(1, id);
            try(ResultSet rs = ps.executeQuery()) {
                return rs.next() ? createItem(rs) : null;
            }
        }
    }
    
    /**
     * @throws IntegrityConstraintViolationException if the matcher is already used in the context
     */
    public static void insert(Connection con, OPecBridgeRelay item) throws SQLException {
        String sql = "INSERT INTO pecbridge_relays (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            // relayId is unboxed, so it must be non-null, normally from generateId.
            ps.setInt(1, item.relayId);
            ps.setString(2, item.context);
            ps.setString(3, item.matcher);
            ps.setString(4, item.host);
            ps.setObject(5, item.port, Types.INTEGER);
            ps.setString(6, item.protocol);
            ps.setString(7, item.username);
            ps.setString(8, item.password);
            // A null debug is stored as SQL NULL on insert, unlike update, which keeps the old
            // value.
            ps.setObject(9, item.debug, Types.BOOLEAN);
            ps.setString(10, item.webtopProfileId);
            DbHelper.executeUpdate(ps);
        }
    }
    
    /**
     * Updates every column except id and context; a null debug keeps the stored value.
     * @throws IntegrityConstraintViolationException if the matcher is already used in the context
     */
    public static void update(Connection con, OPecBridgeRelay item) throws SQLException {
        String sql = "UPDATE pecbridge_relays SET matcher = ?, host = ?, port = ?, protocol = ?, username = ?, password = ?,"
                + " debug = COALESCE(?, debug), webtop_profile_id = ? WHERE id = ?";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, item.matcher);
            ps.setString(2, item.host);
            ps.setObject(3, item.port, Types.INTEGER);
            ps.setString(4, item.protocol);
            ps.setString(5, item.username);
            ps.setString(6, item.password);
            // The explicit BOOLEAN type lets a null bind as a typed NULL, so COALESCE falls back
            // to the stored debug; for example null over a stored true leaves true.
            ps.setObject(7, item.debug, Types.BOOLEAN);
            ps.setString(8, item.webtopProfileId);
            // An unknown id updates zero rows without error.
            ps.setInt(9, item.relayId);
            DbHelper.executeUpdate(ps);
        }
    }
    
    public static void delete(Connection con, Integer id) throws SQLException {
        // Deleting an unknown id removes nothing and raises no error.
        DbHelper.deleteById(con, "pecbridge_relays", id);
    }
    
    private static OPecBridgeRelay createItem(ResultSet rs) throws SQLException {
        OPecBridgeRelay item = new OPecBridgeRelay(rs.getInt("id"));
        item.context = rs.getString("context");
        item.matcher = rs.getString("matcher");
        item.host = rs.getString("host");
        // getObject keeps a NULL port as null rather than 0.
        item.port = rs.getObject("port", Integer.class);
        item.protocol = rs.getString("protocol");
        item.username = rs.getString("username");
        item.password = rs.getString("password");
        // getBoolean maps a NULL debug to false, so a relay inserted with null debug reads back as
        // false.
        item.debug = rs.getBoolean("debug");
        item.webtopProfileId = rs.getString("webtop_profile_id");
        return item;
    }
}
