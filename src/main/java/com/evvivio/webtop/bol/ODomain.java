package com.evvivio.webtop.bol;

/**
 * A row of the domains table (only the columns the callers use).
 */
public class ODomain {
    /** domains.iddomain */
    public String domainId;
    /** domains."domain", the internet domain name (e.g. example.com) */
    public String internetDomain;
}
