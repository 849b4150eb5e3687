package com.evvivio.webtop.service;

import java.util.regex.Pattern;

/**
 * Recognizes the annotation lines of an upgrade script.
 * Both patterns are case-insensitive and must match from the start of the line:
 * <ul>
 * <li>require-admin: {@code ^\s*@RequireAdmin\b.*} (e.g. "@RequireAdmin check the data first")</li>
 * <li>ignore-errors: {@code ^\s*@IgnoreErrors\b.*} (e.g. "@IgnoreErrors")</li>
 * </ul>
 */
public class AnnotationLine {
    private static final Pattern REQUIRE_ADMIN = Pattern.compile("^\\s*@RequireAdmin\\b.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern IGNORE_ERRORS = Pattern.compile("^\\s*@IgnoreErrors\\b.*", Pattern.CASE_INSENSITIVE);
    
    public static boolean matchesRequireAdmin(String line) {
        return (line != null) && REQUIRE_ADMIN.matcher(line).find();
    }
    
    public static boolean matchesIgnoreErrors(String line) {
        return (line != null) && IGNORE_ERRORS.matcher(line).find();
    }
}
