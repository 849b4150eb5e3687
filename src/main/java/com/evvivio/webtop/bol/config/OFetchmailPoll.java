/*
 * Carries one fetchmail_polls row between FetchmailPollsDb and its callers in public fields; the
 * id constructor is how that class builds the rows it reads.
 */
package com.evvivio.webtop.bol.config;

/**
 * A row of the fetchmail_polls table.
 */
public class OFetchmailPoll {
    /** fetchmail_polls.id */
    public Integer pollId;
    public String context;
    public String host;
    public Integer port;
    public String protocol;
    public Boolean ssl;
    public String remoteUser;
    public String remotePassword;
    public String localUser;
    
    public OFetchmailPoll() {
    }
    
    public OFetchmailPoll(Integer id) {
        pollId = id;
    }
}
