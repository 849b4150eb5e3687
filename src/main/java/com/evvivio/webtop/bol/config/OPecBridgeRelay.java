/*
 * Carries one pecbridge_relays row between PecBridgeRelaysDb and its callers; a null debug is
 * stored as NULL on insert but leaves the stored value alone on update.
 */
package com.evvivio.webtop.bol.config;

/**
 * A row of the pecbridge_relays table.
 */
public class OPecBridgeRelay {
    /** pecbridge_relays.id */
    public Integer relayId;
    public String context;
    public String matcher;
    public String host;
    public Integer port;
    public String protocol;
    public String username;
    public String password;
    public Boolean debug;
    /** "login@domain" */
    public String webtopProfileId;
    
    public OPecBridgeRelay() {
    }
    
    public OPecBridgeRelay(Integer id) {
        relayId = id;
    }
}
