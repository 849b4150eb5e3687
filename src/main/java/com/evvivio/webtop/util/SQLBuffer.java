/*
 * Collects column assignments, each already rendered as SQL text, and getSQL joins them with the
 * table name and an optional where clause.
 */
package com.evvivio.webtop.util;

import java.util.ArrayList;

/** Builds an SQL update statement from column/value pairs. */
public class SQLBuffer {

    public enum Type { UPDATE }

    private final Type type;
    private final String table;
    private final ArrayList<String> assignments = new ArrayList<>();
    private String where;

    public SQLBuffer(Type type, String table) {
        this.type = type;
        this.table = table;
    }

    /** Adds column='value' (the value is escaped; null gives column=null). */
    public void addStringField(String column, String value) {
        if (value == null) {
            assignments.add(column + "=null");
        } else {
            // The value is quoted with its single quotes doubled: name O'Hara gives
            // name='O''Hara'.
            assignments.add(column + "='" + Utils.getSQLString(value) + "'");
        }
    }

    public boolean hasFields() {
        return !assignments.isEmpty();
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String getSQL() {
        StringBuilder sb = new StringBuilder();
        if (type == Type.UPDATE) {
            // With table users and where id=5, the result is update users set name='O''Hara' where
            // id=5. The where text is inserted as given.
            sb.append("update ").append(table).append(" set ").append(String.join(", ", assignments));
            if (where != null && !where.isEmpty()) sb.append(" where ").append(where);
        }
        return sb.toString();
    }
}
