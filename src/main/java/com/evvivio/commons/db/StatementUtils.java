/*
 * Binds PreparedStatement parameters and builds placeholder lists. Each setter returns the next
 * index so calls chain without a manual counter: i = setString(stmt, 1, name) gives 2, then i =
 * setInt(stmt, i, age) gives 3.
 */
package com.evvivio.commons.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;

/** PreparedStatement helpers; the setters return the next parameter index. */
public class StatementUtils {

    public static int setString(PreparedStatement stmt, int index, String value) throws SQLException {
        stmt.setString(index, value);
        return index + 1;
    }

    public static int setInt(PreparedStatement stmt, int index, int value) throws SQLException {
        stmt.setInt(index, value);
        return index + 1;
    }

    public static int setDate(PreparedStatement stmt, int index, java.util.Date value) throws SQLException {
        // The java.sql.Date keeps the same epoch milliseconds, and a null date is passed on as
        // null.
        stmt.setDate(index, (value == null) ? null : new java.sql.Date(value.getTime()));
        return index + 1;
    }

    /** Returns n question marks separated by commas. */
    public static String buildPlaceholderList(int n) {
        // Example: 3 gives "?,?,?", while 0 or a negative count gives an empty string.
        return String.join(",", Collections.nCopies(Math.max(n, 0), "?"));
    }

    public static void closeQuietly(PreparedStatement stmt) {
        if (stmt == null) return;
        try {
            stmt.close();
        } catch (SQLException ex) {
            // ignored
        }
    }
}
