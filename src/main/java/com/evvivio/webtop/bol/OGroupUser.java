package com.evvivio.webtop.bol;

/**
 * A row of the groups_users table: user userlogin is a member of group grouplogin.
 */
public class OGroupUser {
    public Integer uid;
    public String iddomain;
    public String grouplogin;
    public String userlogin;
}
