package com.evvivio.webtop.bol;

/**
 * A row of the users table (only the columns the callers use).
 */
public class OUser {
    public String login;
    /** users.username, the display name */
    public String username;
}
