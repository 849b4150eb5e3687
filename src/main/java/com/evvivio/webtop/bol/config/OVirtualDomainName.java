package com.evvivio.webtop.bol.config;

/**
 * A row of the virtual_domains table: virtualName is another internet domain
 * name of the primary one.
 */
public class OVirtualDomainName {
    /** virtual_domains.id */
    public Integer virtualDomainNameId;
    public String context;
    public String primaryName;
    public String virtualName;
}
