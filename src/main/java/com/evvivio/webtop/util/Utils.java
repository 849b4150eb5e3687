package com.evvivio.webtop.util;

import org.apache.commons.lang3.StringEscapeUtils;

/** String escaping helpers for JavaScript, SQL literals and HTML. */
public class Utils {

    /** Escapes a string for use inside a single-quoted JavaScript string; null stays null. */
    public static String jsEscape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Doubles single quotes for use inside a SQL string literal; null stays null. */
    public static String getSQLString(String s) {
        if (s == null) return null;
        return s.replace("'", "''");
    }

    @SuppressWarnings("deprecation")
    public static String htmlescape(String s) {
        return StringEscapeUtils.escapeHtml4(s);
    }

    @SuppressWarnings("deprecation")
    public static String htmlunescapesource(String s) {
        return StringEscapeUtils.unescapeHtml4(s);
    }
}
