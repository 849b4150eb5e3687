/*
 * Carries one pecbridge_fetchers row between PecBridgeFetchersDb and its callers; port,
 * deleteOnForward and the other boxed fields may be null and are then stored as SQL NULL.
 */
package com.evvivio.webtop.bol.config;

/**
 * A row of the pecbridge_fetchers table.
 */
public class OPecBridgeFetcher {
    /** pecbridge_fetchers.id */
    public Integer fetcherId;
    public String context;
    public String forwardAddress;
    public Boolean deleteOnForward;
    public String host;
    public Integer port;
    public String protocol;
    public String username;
    public String password;
    /** "login@domain" */
    public String webtopProfileId;
    
    public OPecBridgeFetcher() {
    }
    
    public OPecBridgeFetcher(Integer id) {
        fetcherId = id;
    }
}
