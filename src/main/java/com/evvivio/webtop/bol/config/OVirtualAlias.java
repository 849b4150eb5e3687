package com.evvivio.webtop.bol.config;

/**
 * A row of the virtual_aliases table: mail sent to name ("local@domain")
 * goes to address.
 */
public class OVirtualAlias {
    /** virtual_aliases.id */
    public Integer virtualAliasId;
    public String context;
    public String name;
    public String address;
}
