package com.evvivio.commons;

/** Reads setting values, falling back to a default when they are missing. */
public class LangUtils {

    /** Returns true/false for "true"/"false" (any case), or the default when the value is null, blank or unknown. */
    public static boolean value(String value, boolean defaultValue) {
        if (value == null || value.trim().isEmpty()) return defaultValue;
        String s = value.trim();
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        return defaultValue;
    }

    /** Returns the value, or the default when it is null or blank. */
    public static String value(String value, String defaultValue) {
        if (value == null || value.trim().isEmpty()) return defaultValue;
        return value;
    }
}
