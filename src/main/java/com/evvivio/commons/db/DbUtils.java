/*
 * Closes, commits or rolls back a JDBC connection, skipping a null connection and swallowing any
 * SQLException, so cleanup code in a finally block cannot throw from here.
 */
package com.evvivio.commons.db;

import java.sql.Connection;
import java.sql.SQLException;

/** Connection helpers that ignore errors and null connections. */
public class DbUtils {

    public static void closeQuietly(Connection con) {
        if (con == null) return;
        try {
            con.close();
        } catch (SQLException ex) {
            // ignored
        }
    }

    public static void commitQuietly(Connection con) {
        if (con == null) return;
        try {
            con.commit();
        } catch (SQLException ex) {
            // ignored
        }
    }

    /**
     * A failed rollback leaves no trace, so the caller cannot tell whether the transaction was
     * undone.
     */
    public static void rollbackQuietly(Connection con) {
        if (con == null) return;
        try {
            con.rollback();
        } catch (SQLException ex) {
            // ignored
        }
    }
}
