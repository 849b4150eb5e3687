/*
 * Reads and writes pecbridge fetcher settings in pecbridge_fetchers over a caller-supplied
 * connection. The caller takes an id from generateId, builds an OPecBridgeFetcher with it and
 * passes it to insert; update and delete then address the row by that id. Inserts and updates run
 * through DbHelper.executeUpdate, which turns an SQLState class 23 error into
 * IntegrityConstraintViolationException, the documented result of a reused forward address. Rows
 * read back are built by createItem from the COLUMNS names.
 */
package com.evvivio.webtop.dal.config;

import com.evvivio.commons.db.IntegrityConstraintViolationException;
import com.evvivio.webtop.bol.config.OPecBridgeFetcher;
import com.evvivio.webtop.dal.DbHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Access to the pecbridge_fetchers table.
 */
public class PecBridgeFetchersDb {
    /**
     * The INSERT placeholders follow this order, webtop_profile_id last, and createItem reads
     * these names, so the list and both must change together.
     */
    private static final String COLUMNS = "id, context, forward_address, delete_on_forward, host, port, protocol, username, password, webtop_profile_id";
    
    public static Integer generateId(Connection con) throws SQLException {
        return DbHelper.nextId(con, "pecbridge_fetchers_id_seq");
    }
    
    public static ArrayList<OPecBridgeFetcher> selectByContext(Connection con, String context) throws SQLException {
        ArrayList<OPecBridgeFetcher> items = new ArrayList<>();
        // Returns an empty list when the context has no fetchers.
        try(PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM pecbridge_fetchers WHERE context = ? ORDER BY id")) {
            ps.setString(1, context);
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) items.add(createItem(rs));
            }
        }
        return items;
    }
    
    /**
     * Returns the fetcher with the given id, or null if there is none.
     */
    public static OPecBridgeFetcher select(Connection con, Integer id) throws SQLException {
        try(PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM pecbridge_fetchers WHERE id = ?")) {
            ps.setInt(1, id);
            try(ResultSet rs = ps.executeQuery()) {
                return rs.next() ? createItem(rs) : null;
            }
        }
    }
    
    /**
     * @throws IntegrityConstraintViolationException if the forward address is already used in the context
     */
    public static void insert(Connection con, OPecBridgeFetcher item) throws SQLException {
        String sql = "INSERT INTO pecbridge_fetchers (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            // fetcherId is unboxed, so it must be non-null, normally from generateId.
            ps.setInt(1, item.fetcherId);
            ps.setString(2, item.context);
            ps.setString(3, item.forwardAddress);
            // A null deleteOnForward or port is written as SQL NULL through the explicit types.
            ps.setObject(4, item.deleteOnForward, Types.BOOLEAN);
            ps.setString(5, item.host);
            ps.setObject(6, item.port, Types.INTEGER);
            ps.setString(7, item.protocol);
            ps.setString(8, item.username);
            ps.setString(9, item.password);
            ps.setString(10, item.webtopProfileId);
            // Going through DbHelper rather than ps.executeUpdate is what produces
            // IntegrityConstraintViolationException; other SQL errors pass through unchanged.
            DbHelper.executeUpdate(ps);
        }
    }
    
    /**
     * Updates every column except id and context.
     * @throws IntegrityConstraintViolationException if the forward address is already used in the context
     */
    public static void update(Connection con, OPecBridgeFetcher item) throws SQLException {
        String sql = "UPDATE pecbridge_fetchers SET forward_address = ?, delete_on_forward = ?, host = ?, port = ?,"
                + " protocol = ?, username = ?, password = ?, webtop_profile_id = ? WHERE id = ?";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, item.forwardAddress);
            ps.setObject(2, item.deleteOnForward, Types.BOOLEAN);
            ps.setString(3, item.host);
            ps.setObject(4, item.port, Types.INTEGER);
            ps.setString(5, item.protocol);
            ps.setString(6, item.username);
            ps.setString(7, item.password);
            ps.setString(8, item.webtopProfileId);
            // An unknown id updates zero rows without error.
            ps.setInt(9, item.fetcherId);
            DbHelper.executeUpdate(ps);
        }
    }
    
    public static void delete(Connection con, Integer id) throws SQLException {
        // Deleting an unknown id removes nothing and raises no error.
        DbHelper.deleteById(con, "pecbridge_fetchers", id);
    }
    
    private static OPecBridgeFetcher createItem(ResultSet rs) throws SQLException {
        OPecBridgeFetcher item = new OPecBridgeFetcher(rs.getInt("id"));
        item.context = rs.getString("context");
        item.forwardAddress = rs.getString("forward_address");
        // A NULL delete_on_forward comes back as false, since getBoolean maps NULL to false.
        item.deleteOnForward = rs.getBoolean("delete_on_forward");
        item.host = rs.getString("host");
        // getObject keeps a NULL port as null rather than 0.
        item.port = rs.getObject("port", Integer.class);
        item.protocol = rs.getString("protocol");
        item.username = rs.getString("username");
        item.password = rs.getString("password");
        item.webtopProfileId = rs.getString("webtop_profile_id");
        return item;
    }
}
