/*
 * Backs the admin console: most process* handlers read servlet request parameters, query or change
 * the main database (or a separate config database), the directory through JNDI, the IMAP store or
 * the public images folder, and print a JSON or JavaScript-literal reply to the given PrintWriter.
 * getNodes builds the navigation tree whose node ids and panel names lead the console to these
 * handlers. initialize must run first: it stores the environment and application handle and loads
 * the newest upgrade tag into upgradeStatements. processManageDbUpgrades later moves the shared
 * cursor currentStatementIndex through that list. connectCyrus sets the shared separator field
 * that createMailbox and setAcl read when they build mailbox folder names.
 */
package com.evvivio.webtop.webtopadmin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evvivio.commons.db.DbUtils;
import com.evvivio.commons.db.IntegrityConstraintViolationException;
import com.evvivio.commons.db.StatementUtils;
import com.evvivio.commons.web.json.JsonHashMap;
import com.evvivio.commons.web.json.JsonResult;
import com.evvivio.commons.web.servlet.ServletUtils;
import com.evvivio.security.acl.Principal;
import com.evvivio.security.login.AuthenticationDomain;
import com.evvivio.webtop.AdminService;
import com.evvivio.webtop.Environment;
import com.evvivio.webtop.WebTopApp;
import com.evvivio.webtop.WebTopDomain;
import com.evvivio.webtop.WebTopService;
import com.evvivio.webtop.WebTopSession;
import com.evvivio.webtop.bol.ODomain;
import com.evvivio.webtop.bol.OGroupUser;
import com.evvivio.webtop.bol.OUpgradeStmt;
import com.evvivio.webtop.bol.OUser;
import com.evvivio.webtop.bol.config.OFetchmailPoll;
import com.evvivio.webtop.bol.config.OPecBridgeFetcher;
import com.evvivio.webtop.bol.config.OPecBridgeRelay;
import com.evvivio.webtop.bol.config.OVirtualAlias;
import com.evvivio.webtop.bol.config.OVirtualDomainName;
import com.evvivio.webtop.dal.DomainsDb;
import com.evvivio.webtop.dal.GroupsUsersDb;
import com.evvivio.webtop.dal.UpgradeStatementsDb;
import com.evvivio.webtop.dal.WebTopDb;
import com.evvivio.webtop.dal.config.FetchmailPollsDb;
import com.evvivio.webtop.dal.config.PecBridgeFetchersDb;
import com.evvivio.webtop.dal.config.PecBridgeRelaysDb;
import com.evvivio.webtop.dal.config.VirtualAliasesDb;
import com.evvivio.webtop.dal.config.VirtualDomainNamesDb;
import com.evvivio.webtop.service.AnnotationLine;
import com.evvivio.webtop.service.ServicesManager;
import com.evvivio.webtop.setting.SettingsManager;
import com.evvivio.webtop.util.MultipartElement;
import com.evvivio.webtop.util.MultipartIterator;
import com.evvivio.webtop.util.Utils;
import com.evvivio.webtop.webtopadmin.bol.ORunnableUpgradeStmt;
import com.sun.mail.imap.ACL;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.Rights;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * WebtopAdmin management service.
 * This is the backend end for the WebtopAdmin module provides users
 * administration, domain managment, serices config.
 * @method processListDomains Get the list of domains
 * @method processListProfiles Get the list of profiles
 * @method processGetService Get the list of services for each profile
 * @method processListServiceClasses Get the list of services
 * @method processListUsers Get the list of users
 * @method processListGroups Get the list of groups
 * @method processReloadAcls Reload acls
 */
public class WebtopAdminService extends AdminService {

    /**
     * Shared logger obtained through WebTopService. The upgrade, public image, maintenance and
     * config handlers log through it, while most older handlers print stack traces to standard
     * output or standard error instead.
     */
    public final static Logger logger = WebTopService.getLogger(WebtopAdminService.class);

    /**
     * Environment passed to initialize and null until then. The virtual alias and bridge handlers
     * use it to reach the current user profile, so that lookupResource can return localized error
     * texts.
     */
    Environment env = null;

    /**
     * Application handle taken from env in initialize. It supplies every main connection, domain
     * object, settings manager, services manager and ACL manager used below, so a handler called
     * before initialize fails on null.
     */
    WebTopApp wta;
    /**
     * Hierarchy separator of the IMAP default folder. connectCyrus sets it as a side effect, and
     * createMailbox and setAcl read it to build the path 'user' + separator + login. It keeps the
     * value of the last connect and is the null character before the first one.
     */
    char separator;
    
    /**
     * Tag whose upgrade statements are loaded. getUpgradeInfo passes it to every status count, and
     * the DB updater replies report it as info.tag.
     */
    String upgradeTag = null;
    /**
     * SQL statements of upgradeTag, kept in the order selectByTag returns them. COMMENT and
     * ANNOTATION rows are folded into the SQL statement that follows them. exec, play and skip
     * write items back at the same index, so the indexes stay stable for the cursor.
     */
    ArrayList<ORunnableUpgradeStmt> upgradeStatements = null;
    /**
     * Cursor into upgradeStatements. It is -1 before loading, otherwise the index of the next
     * pending or failed statement, or Integer.MAX_VALUE when none is left. getStatementId treats
     * both -1 and MAX_VALUE as 'no statement'.
     */
    int currentStatementIndex = -1;
    
    /**
     * Initialize a service
     */
    public void initialize(Environment env) {
        this.env = env;
        this.wta = env.getWebTopApp();
        // Loading happens here so the DB updater panel has a list before its first request. If the
        // tag lookup or the load throws, the error is only logged and upgradeStatements stays
        // null, so the upgrade handlers then fail on their first access.
        Connection con = null;
        try {
            con = wta.getMainConnection();
            // Only the most recent tag is loaded; statements of earlier tags cannot be reached
            // through processManageDbUpgrades.
            String lastTag = UpgradeStatementsDb.selectLastTag(con);
            logger.debug("{}", lastTag);
            loadUpgradeStatements(con, lastTag);
        } catch(Exception ex) {
            logger.error("Error loading upgrade statements!", ex);
        } finally {
            // The connection is closed even when loading failed. closeQuietly keeps a close error
            // from replacing the load error that was already logged.
            DbUtils.closeQuietly(con);
        }
    }

    /**
     * Left empty because each handler opens and closes its own connections within the request.
     */
    public void cleanup() {
    }

    /**
     * Empty hook: this service produces no server events.
     */
    public void updateServerEvents() {
    }

    /**
     * Replies in plain text rather than JSON: 'ReloadAcls: DONE' on success. On failure it writes
     * an error marker, two blank lines and the full stack trace into the response body.
     */
    public void processReloadAcls(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        try {
            env.getWebTopApp().getAclManager().reload();
            out.println("ReloadAcls: DONE");
        } catch (Exception exc) {

            out.println("ReloadAcls: ERROR\n\n");
            exc.printStackTrace(out);
        }

    }

    // Escapes single quotes for use inside a SQL string literal
    private static String sqlQuote(String value) {
        // Doubling every single quote lets the value sit inside a '...' SQL literal, so it's
        // becomes it''s. StringUtils.replace returns null for a null value, so a null value
        // reaches the SQL text as the word null.
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Builds the tree nodes (as JavaScript object literals) for the given
     * node path.
     */
    public String getNodes(String params, String serviceroot, String node, String user, String psw) {
        // The params value selects the tree level to build. null gives the root, 'tools' gives the
        // tool leaves, 'domains' gives one node per domain, and 'domains.<id>' gives that domain's
        // children. Any other value returns an empty string. Nodes are joined with commas and no
        // brackets are added here.
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        // s collects the comma-joined nodes. On any exception it is returned as far as it was
        // built, because the catch block only prints the error.
        String s = "";

        try {
            if (params == null) {
                // Root level. Each id is '<serviceroot>,<key>'. Domains and Tools are the only
                // non-leaf nodes, and their key suffixes 'domains' and 'tools' are the params
                // values the branches below handle.
                s = "{ id: '" + serviceroot + ",global', text: 'Global', leaf: true, panel:'WebtopAdminGlobalSettings', title:'Global Settings' }," +
                        "{ id: '" + serviceroot + ",services', text: 'Services', leaf: true, panel:'WebtopAdminServiceClasses', title:'Services' }," +
                        "{ id: '" + serviceroot + ",domains', text: 'Domains', leaf: false }," +
                        "{ id: '" + serviceroot + ",tools', text: 'Tools', leaf: false, panel:'AdminTools', title:'Tools' }";
            } else if (params.equals("tools")) {
                // Tools level: two fixed leaves. The second starts with a comma so that the two
                // form a list.
                s = s + "{id: 'webtopadmin,tools.dbupdater', text:'DB Updater', leaf: true, iconCls: 'ico-dbupdater_16', panel: 'PnlDbUpdater'}";
                s = s + ",{id: 'webtopadmin,tools.pubimages', text:'Public images', leaf: true, iconCls: 'ico-pubimages_16', panel: 'PubImagesPnl'}";
            } else if (params.equals("domains")) {
                con = wta.getMainConnection();
                stmt = con.createStatement();
                // Domains are listed by their stored "order" column. The column name is
                // double-quoted because order is an SQL keyword.
                rs = stmt.executeQuery("select * from domains order by \"order\"");

                // A comma is written before every node except the first, so the list has no
                // leading or trailing comma.
                boolean first = true;
                while (rs.next()) {
                    if (!first) {
                        s += ",";
                    }

                    // Every text value goes through Utils.jsEscape before it is placed between
                    // single quotes in the literal below.
                    String iddomain = Utils.jsEscape(rs.getString("iddomain"));
                    System.out.println("list domains: iddomain=" + iddomain);
                    String description = Utils.jsEscape(rs.getString("description"));
                    String domain = Utils.jsEscape(rs.getString("domain"));
                    String authuri = Utils.jsEscape(rs.getString("authuri"));
                    String order = Utils.jsEscape(rs.getString("order"));
                    String enabled = Utils.jsEscape(rs.getString("enabled"));
                    boolean caseSensitiveAuth = rs.getBoolean("case_sensitive_auth");
                    boolean usersManagement = rs.getBoolean("users_management");
                    boolean userAutoCreation = rs.getBoolean("user_auto_creation");
                    boolean wtAdvSecurity = rs.getBoolean("wt_adv_security");

                    String adminldap = Utils.jsEscape(rs.getString("adminldap"));
                    String passwordldap = Utils.jsEscape(rs.getString("passwordldap"));
                    // The stored LDAP password is deciphered with the 'password' key, which
                    // reverses the cipher call in processSaveDomain. Null or empty values are
                    // passed through without deciphering.
                    if ((passwordldap != null) && (!passwordldap.equals(""))) {
                        passwordldap = WebTopApp.decipher(passwordldap, "password");
                    }

                    int ix = authuri.indexOf(":");
                    String authtype = "webtop";
                    if ((ix > 0) && (authuri.startsWith("ldap") || authuri.startsWith("vfs://"))) {
                        authtype = authuri.substring(0, ix);
                        if (authuri.startsWith("ldapOther")) {
                            authtype = "ldapOther";
                        } else if (authuri.startsWith("ldapWebTop")) {
                            authtype = "ldapWebTop";
                        }
                        // Assumes '://' follows the colon. This reverses processSaveDomain, which
                        // stores authtype + '://' + authuri.
                        authuri = authuri.substring(ix + 3);
                    } else if (!authuri.equals("webtop")) {
                        authtype = "manual";
                    }

                    // Each domain node carries the domain's stored fields as extra properties,
                    // with authuri and authtype in the split form computed above. enabled becomes
                    // true only when the column holds 'T'. The three flags are written as bare
                    // true/false.
                    s += "{ id: \'webtopadmin,domains." + iddomain + "\', text: \'" + iddomain + "\', leaf: false, " +
                            "panel:\'WebtopAdminDomainSettings\', " +
                            "title:\'Domain: " + iddomain + "\', iconCls: \'iconDomain\'" +
                            ", iddomain:'" + iddomain + "'" +
                            ", description:'" + description + "'" +
                            ", domain:'" + domain + "'" +
                            ", authuri:'" + authuri + "'" +
                            ", authtype:'" + authtype + "'" +
                            ", adminldap:'" + adminldap + "'" +
                            ", passwordldap:'" + passwordldap + "'" +
                            ", order:'" + order + "'" +
                            ", enabled:" + enabled.equals("T") +
                            ", caseSensitiveAuth:" + caseSensitiveAuth +
                            ", usersManagement:" + usersManagement +
                            ", userAutoCreation:" + userAutoCreation +
                            ", wtAdvSecurity:" + wtAdvSecurity +
                            " }";

                    // Cleared after the first node, so every later node is preceded by the comma
                    // above.
                    first = false;
                }
            } else if (params.startsWith("domains.")) {
                // Domain level. params starts with 'domains.', so the first dot is at index 7 and
                // the id is everything after it: 'domains.main' gives 'main', and 'domains.a.b'
                // gives 'a.b'.
                int ix = params.indexOf(".");
                String iddomain = "";
                if (ix > 0) {
                    iddomain = params.substring(ix + 1, params.length());
                }

                // The calls below use the domain object directly. Any exception ends in the catch
                // block with the nodes built so far.
                WebTopDomain wtd = wta.getWebTopDomain(iddomain);
                AuthenticationDomain ad = wtd.getAuthenticationDomain();

                // The optional leaves each end with a comma because the Users and Profiles nodes
                // always follow. Each appears only when its matching 'main' service setting is
                // exactly 'true' (see hasConfigDomainsManagement and the three helpers after it).
                if (hasConfigDomainsManagement()) {
                    s = new StringBuilder(s)
                        .append("{ id: 'webtopadmin,").append(params).append(".vdomains', ")
                        .append("text: 'Virtual Domains', ")
                        .append("leaf: true ,")
                        .append("iddomain: '").append(Utils.jsEscape(iddomain)).append("',")
                        .append("iconCls: 'ico-vdomains_16',")
                        .append("panel: 'VirtualDomainsPnl',")
                        .append("title:'Virtual Domains: ").append(iddomain).append("'")
                        .append("},")
                        .toString();
                }

                // Virtual Aliases, PEC Bridge and Fetchmail also carry the domain's internet
                // domain as 'domain', taken from the authentication domain.
                if (hasConfigPostmapManagement()) {
                    s = new StringBuilder(s)
                        .append("{ id: 'webtopadmin,").append(params).append(".valiases', ")
                        .append("text: 'Virtual Aliases', ")
                        .append("leaf: true ,")
                        .append("iddomain: '").append(Utils.jsEscape(iddomain)).append("',")
                        .append("domain: '").append(Utils.jsEscape(wtd.getAuthenticationDomain().getDomain())).append("',")
                        .append("iconCls: 'ico-valiases_16',")
                        .append("panel: 'VirtualAliasesPnl',")
                        .append("title:'Virtual Aliases: ").append(iddomain).append("'")
                        .append("},")
                        .toString();
                }
                
                if (hasConfigPecBridgeManagement()) {
                    s = new StringBuilder(s)
                        .append("{ id: 'webtopadmin,").append(params).append(".pecbridge', ")
                        .append("text: 'PEC Bridge', ")
                        .append("leaf: true ,")
                        .append("iddomain: '").append(Utils.jsEscape(iddomain)).append("',")
                        .append("domain: '").append(Utils.jsEscape(wtd.getAuthenticationDomain().getDomain())).append("',")
                        .append("iconCls: 'ico-pecbridge_16',")
                        .append("panel: 'PecBridgePnl',")
                        .append("title:'PEC Bridge: ").append(iddomain).append("'")
                        .append("},")
                        .toString();
                }

                if (hasConfigFetchmailManagement()) {
                    s = new StringBuilder(s)
                        .append("{ id: 'webtopadmin,").append(params).append(".fetchmail', ")
                        .append("text: 'Fetchmail', ")
                        .append("leaf: true ,")
                        .append("iddomain: '").append(Utils.jsEscape(iddomain)).append("',")
                        .append("domain: '").append(Utils.jsEscape(wtd.getAuthenticationDomain().getDomain())).append("',")
                        .append("iconCls: 'ico-fetchmail_16',")
                        .append("panel: 'FetchmailPnl',")
                        .append("title:'Fetchmail: ").append(iddomain).append("'")
                        .append("},")
                        .toString();
                }

                // The Users leaf is always present. It passes the authentication domain's
                // users-management flag as a bare boolean.
                s += "{ id: 'webtopadmin," + params + ".users', " +
                        "text: 'Users', " +
                        "leaf: true ," +
                        "iddomain: '" + Utils.jsEscape(iddomain) + "'," +
                        "iconCls: 'icon-webtopadmin-users'," +
                        "panel: 'WebtopAdminUsers'," +
                        "title:'Users: " + iddomain + "'," +
                        "usersManagement: " + wtd.getAuthenticationDomain().isUsersManagementEnabled() + "" +
                        "},";
                
                // The Groups leaf is added for every domain whose auth URI is anything other than
                // exactly 'webtop'.
                if (!ad.getAuthUri().equals("webtop")) {
                    s += "{ id: 'webtopadmin," + params + ".group', " +
                            "text: 'Groups', " +
                            "leaf: true ," +
                            "iddomain: '" + Utils.jsEscape(iddomain) + "'," +
                            "iconCls: 'icon-webtopadmin-groups'," +
                            "panel: 'WebtopAdminGroups'," +
                            "title:'Groups: " + iddomain + "'" +
                            "},";
                }
                // Profiles is always the last node and the only one without a trailing comma, so
                // the domain's list ends cleanly.
                s += "{ id: 'webtopadmin," + params + ".profiles', " +
                        "text: 'Profiles', " +
                        "leaf: true ," +
                        "iddomain: '" + Utils.jsEscape(iddomain) + "'," +
                        "iconCls: 'icon-webtopadmin-profiles'," +
                        "panel: 'WebtopAdminProfiles'," +
                        "title:'Profiles: " + iddomain + "'" +
                        "}";
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            // Closes the result set, then the statement, then the connection. Each close error is
            // swallowed so the remaining closes still run.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }

        return s;
    }

    
    
    /**
     * Lists global settings when iddomain is missing or blank, otherwise that domain's own rows.
     * The reply is a JavaScript object literal with unquoted keys: { settings: [ { id, v } ... ],
     * totalCount: n }.
     */
    public void processListSettings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String iddomain = request.getParameter("iddomain");
        if (iddomain != null) {
            // A blank or whitespace-only iddomain counts as no domain, so '  ' lists the global
            // settings.
            if (iddomain.trim().length() == 0) {
                iddomain = null;
            }
        }

        String sql = null;
        if (iddomain == null) {
            // The global listing leaves out rows flagged hidden. The domain listing has no such
            // filter and shows every override row.
            sql = "select idsetting,value from settings where (hidden=false) order by idsetting";
        } else {
            sql = "select idsetting,value from domainsettings where iddomain='" + sqlQuote(iddomain) + "' order by idsetting";
        }

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String sout = "{\n  settings: [\n";

            con = wta.getMainConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            // n counts the rows written. It decides whether a separator is needed and becomes
            // totalCount.
            int n = 0;
            while (rs.next()) {
                String idsetting = Utils.jsEscape(rs.getString("idsetting"));
                String value = Utils.jsEscape(rs.getString("value"));

                if (n > 0) {
                    sout += ",\n";
                }

                // Setting ids and values are escaped, then wrapped in single quotes. Each entry
                // sits on its own line.
                sout += " { id: \'" + idsetting + "\', v: \'" + value + "\' }";
                n++;
            }

            sout += "\n]," +
                    "\n totalCount:" + n +
                    " }\n";

            // The reply is printed only after the whole result set has been read. On an SQL error
            // nothing is written and the client gets an empty body.
            out.println(sout);
        } catch (SQLException exc) {
            exc.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Upserts one setting. It tries an UPDATE and, when that matched no row, INSERTs. A blank
     * iddomain targets the global settings table, and any other value targets domainsettings,
     * keyed by domain and setting.
     */
    public void processSaveSetting(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String iddomain = request.getParameter("iddomain");
        if (iddomain != null) {
            if (iddomain.trim().length() == 0) {
                iddomain = null;
            }
        }

        String idsetting = request.getParameter("idsetting");
        String value = request.getParameter("value");
        // Both id and value go through Utils.getSQLString before they are placed inside the quoted
        // literals below.
        String sqlidsetting = Utils.getSQLString(idsetting);
        String sqlvalue = Utils.getSQLString(value);

        Connection con = null;
        Statement stmt = null;

        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();

            if (iddomain == null) {
                String sql = "update settings set value=\'" + sqlvalue + "\' where idsetting=\'" + sqlidsetting + "\'";
                int n = stmt.executeUpdate(sql);
                // n < 1 means no row existed yet. Example: saving a new key 'x' updates 0 rows, so
                // ('x', value) is inserted. Saving it again then updates 1 row.
                if (n < 1) {
                    sql = "insert into settings (idsetting,value) values(" +
                            "\'" + sqlidsetting + "\'," +
                            "\'" + sqlvalue + "\')";
                    stmt.executeUpdate(sql);
                }
            } else {
                // The domain id is only converted here, because the global branch does not use it.
                String sqliddomain = Utils.getSQLString(iddomain);
                String sql = "update domainsettings set value=\'" + sqlvalue + "\' where iddomain=\'" +
                        sqliddomain + "\' and idsetting=\'" + sqlidsetting + "\'";
                int n = stmt.executeUpdate(sql);
                if (n < 1) {
                    sql = "insert into domainsettings (iddomain,idsetting,value) values(" +
                            "\'" + sqliddomain + "\'," +
                            "\'" + sqlidsetting + "\'," +
                            "\'" + sqlvalue + "\')";
                    stmt.executeUpdate(sql);
                }
            }

            // Replies { result: true } after either the update or the insert succeeded.
            out.println("{ result: true }");
        } catch (SQLException exc) {
            // A failure replies result false with the escaped SQL error message as text.
            out.println("{ result: false, text: '" + Utils.jsEscape(exc.getMessage()) + "' }");
            exc.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Lists the ids of the non-hidden global settings that have no row in domainsettings for the
     * given domain. The reply is { settings: [ { idsetting } ... ], totalCount: n }.
     */
    public void processListNewDomainSettings(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String iddomain = request.getParameter("iddomain");
        // The NOT IN subquery drops every setting already overridden for this domain. Example:
        // global a, b and c with a domain row for b gives a and c.
        String sql = "select idsetting from settings where (hidden=false) AND idsetting not in (select idsetting from domainsettings where iddomain='" + sqlQuote(iddomain) + "') order by idsetting";

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String sout = "{\n  settings: [\n";

            con = wta.getMainConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            int n = 0;
            // The same separator pattern as the other list handlers: a comma before every entry
            // but the first.
            while (rs.next()) {
                if (n > 0) {
                    sout += ",\n";
                }
                
                String idsetting = Utils.jsEscape(rs.getString("idsetting"));
                sout += " { idsetting: \'" + idsetting + "\' }";
                n++;
            }

            sout += "\n]," +
                    "\n totalCount:" + n +
                    " }\n";

            // On an SQL error nothing is printed, as in processListSettings.
            out.println(sout);
        } catch (SQLException exc) {
            exc.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Deletes one domain-level setting row. The global settings table is not touched. The affected
     * row count is not checked, so deleting a row that does not exist still replies result true.
     */
    public void processDelSetting(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String iddomain = request.getParameter("iddomain");
        String idsetting = request.getParameter("idsetting");
        String sqlidsetting = Utils.getSQLString(idsetting);

        Connection con = null;
        Statement stmt = null;

        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();
            // Both the domain id and the setting id limit the delete, so other domains keeping the
            // same setting are unaffected.
            stmt.executeUpdate("delete from domainsettings where iddomain=\'" + sqlQuote(iddomain) + "\' and idsetting=\'" + sqlidsetting + "\'");
            out.println("{ result: true }");
        } catch (SQLException exc) {
            out.println("{ result: false, text: '" + Utils.jsEscape(exc.getMessage()) + "' }");
            exc.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Creates a domain row whose description equals its id. It has an empty internet domain, auth
     * URI 'webtop' and order 1, and the remaining columns take whatever defaults the table
     * defines.
     */
    public void processNewDomain(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String iddomain = request.getParameter("iddomain");

        Connection con = null;
        Statement stmt = null;

        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();

            // A duplicate id fails in the database and is returned as result false with the
            // database message.
            stmt.executeUpdate("insert into domains (iddomain,description,\"domain\",authuri,\"order\") values (" +
                    "\'" + sqlQuote(iddomain) + "\',\'" + sqlQuote(iddomain) + "\'," +
                    "\'\',\'webtop\',1)");

            out.println("{ result: true }");
        } catch (SQLException exc) {
            out.println("{ result: false, text: '" + Utils.jsEscape(exc.getMessage()) + "' }");
            exc.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Saves every editable field of a domain. The form's authtype is folded back into authuri. For
     * LDAP types the password is ciphered before storage, and for all other types the LDAP
     * credentials are cleared.
     */
    public void processSaveDomain(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String iddomain = request.getParameter("iddomain");
            String description = request.getParameter("description");
            String domain = request.getParameter("domain");
            String authuri = request.getParameter("authuri");
            String authtype = request.getParameter("authtype");
            String order = request.getParameter("order");
            String enabled = request.getParameter("enabled");
            String adminldap = request.getParameter("adminldap");
            String passwordldap = request.getParameter("passwordldap");
            // The four flags default to false when their parameter is absent.
            boolean usersManagement = ServletUtils.getBooleanParameter(request, "usersManagement", false);
            boolean caseSensitiveAuth = ServletUtils.getBooleanParameter(request, "caseSensitiveAuth", false);
            boolean userAutoCreation = ServletUtils.getBooleanParameter(request, "userAutoCreation", false);
            boolean wtAdvSecurity = ServletUtils.getBooleanParameter(request, "wtAdvSecurity", false);

            if ((!authtype.equals("manual")) && (!authtype.equals("webtop"))) {
                authuri = authtype + "://" + authuri;
            }

            // Every type starting with 'ldap' (ldap, ldapOther, ldapWebTop) keeps the admin DN and
            // stores the password ciphered with the 'password' key. vfs, manual and webtop blank
            // both fields.
            if (authtype.startsWith("ldap")) {
                passwordldap = WebTopApp.cipher(passwordldap, "password");
            } else {
                adminldap = "";
                passwordldap = "";
            }

            // The text fields go through Utils.getSQLString, while enabled and the LDAP fields are
            // quoted with sqlQuote.
            String sqldescription = Utils.getSQLString(description);
            String sqldomain = Utils.getSQLString(domain);
            String sqlauthuri = Utils.getSQLString(authuri);

            con = wta.getMainConnection();

            // Only the order is bound as a parameter. The four flags are written as the string
            // literals 'true' or 'false', taken from the Java boolean.
            stmt = con.prepareStatement("update domains set" +
                    " description=\'" + sqldescription + "\'," +
                    "\"domain\"=\'" + sqldomain + "\'," +
                    "authuri=\'" + sqlauthuri + "\'," +
                    "\"order\"=?," +
                    " enabled=\'" + sqlQuote(enabled) + "\'," +
                    " adminldap=\'" + sqlQuote(adminldap) + "\'," +
                    " passwordldap=\'" + sqlQuote(passwordldap) + "\'," +
                    " case_sensitive_auth=\'" + caseSensitiveAuth + "\'," +
                    " users_management=\'" + usersManagement + "\'," +
                    " user_auto_creation=\'" + userAutoCreation + "\'," +
                    " wt_adv_security=\'" + wtAdvSecurity + "\'" +
                    " where iddomain=\'" + sqlQuote(iddomain) + "\'");
            // A non-numeric order makes Integer.parseInt throw before the update runs.
            stmt.setInt(1, Integer.parseInt(order));
            stmt.executeUpdate();

            out.println("{ result: true }");
        } catch (Exception exc) {
            // Every exception is caught here, including a missing authtype (null) or a bad order,
            // so each becomes result false with its message.
            out.println("{ result: false, text: '" + Utils.jsEscape(exc.getMessage()) + "' }");
            exc.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Lists every domain's id and description, in the order the database returns them, as {
     * domains: [...], totalCount: n }. An SQL error leaves the reply empty.
     */
    public void processListDomains(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String sql = "select iddomain, description from domains";

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String sout = "{\n  domains: [\n";

            con = wta.getMainConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            // Unlike getNodes, this list carries only the id and description, with no auth or
            // order data.
            int n = 0;
            while (rs.next()) {
                if (n > 0) {
                    sout += ",\n";
                }

                String iddomain = Utils.jsEscape(rs.getString("iddomain"));
                String description = Utils.jsEscape(rs.getString("description"));

                sout += " { iddomain: \'" + iddomain + "\', description: \'" + description + "\' }";
                n++;
            }

            sout += "\n]," +
                    "\n totalCount:" + n +
                    " }\n";

            // Like the other hand-written lists, this prints a JavaScript literal with unquoted
            // keys.
            out.println(sout);
        } catch (SQLException exc) {
            exc.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Creates a user in a domain. After the login is found to be new, an LDAP domain gets a
     * directory entry plus the application's default user setup, and a webtop-auth domain gets a
     * users row filled from its default.* settings. Unless LDAP creation failed, a mailbox and a
     * spam filter follow.
     */
    public void processAddUser(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String firstname = request.getParameter("firstname");
        String secondname = request.getParameter("secondname");
        String displayname = request.getParameter("displayname");
        // The login is lower-cased before any check, so 'JDoe' and 'jdoe' are the same account. A
        // missing username or displayname parameter throws out of the method before any reply is
        // written.
        String login = request.getParameter("username").toLowerCase();
        String psw = request.getParameter("password");
        String iddomain = request.getParameter("iddomain");

        // A blank display name becomes 'first second': 'Ann' and 'Lee' give 'Ann Lee'.
        if (displayname.equals("")) {
            displayname = firstname + " " + secondname;
        }

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        // sout holds the reply. success holds either the literal 'success' or an error message
        // from addUserLdap, and it gates the mailbox step below.
        String sout = "{ result: true }";
        String success = "success";
        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();

            //Controllo che lo username non esista nel dominio
            rs = stmt.executeQuery("select login from users where iddomain=\'" + sqlQuote(iddomain) + "\' and login=\'" + sqlQuote(login) + "\'");
            // Any existing row with the same domain and login counts as taken, whatever its
            // user_type, so a group's login cannot be reused.
            boolean exists = false;
            if (rs.next()) {
                exists = true;
            }
            rs.close();

            // An existing login only produces the 'User already exists' reply. Nothing is written
            // to the database.
            if (exists) {
                out.println("{ result: false, text: '" + Utils.jsEscape("User already exists") + "' }");
            } else {
                // The password is hashed once with type 'SHA'. The same hash goes into the users
                // row for webtop auth, or into the directory with a '{SHA}' prefix.
                String passwordType = "SHA";
                String encpassword = WebTopApp.encrypt(psw, passwordType);

                WebTopDomain wtd = wta.getWebTopDomain(iddomain);
                boolean isldap = wtd.isLdap();

                // Domains that are neither LDAP nor webtop auth run neither branch. success stays
                // 'success', so only the mailbox and spam filter steps run for them.
                if (isldap) {
                    success = addUserLdap(wtd, firstname, secondname, displayname, login, encpassword);
                    if (!success.equals("success")) {
                        sout = "{ result: false, text: " + "\'" + Utils.jsEscape(success) + "\'" + " }";
                    } else {
                        // After the directory entry exists, the application's default user setup
                        // runs for this principal, using the display name.
                        Principal p = new Principal(login, wtd.getAuthenticationDomain(), displayname);
                        wta.createNewDefaultUser(p);
                    }
                } else if (wtd.isWebTopAuth()) {
                    // The domain's internet name is read to build the address login@domain.
                    // rs.next() is not checked, so a missing domain row surfaces as an SQL error
                    // and a result false reply.
                    rs = stmt.executeQuery("select domain from domains where iddomain=\'" + sqlQuote(iddomain) + "\'");
                    rs.next();
                    String domain = rs.getString("domain");
                    rs.close();

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    // Builds the creation date as year-month-day without zero padding. Calendar
                    // months start at 0, hence the +1. The value is inserted through the JDBC {d
                    // '...'} date escape.
                    String sdate = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
                    // Most columns copy the domain's default.* settings. security_level and
                    // maxmsglist are inserted without quotes, so those two settings must hold
                    // numeric text for the insert to succeed. The address fields get placeholder
                    // words, and sessionid is 'manually'.
                    String sql = "insert into users (" +
                            "iddomain,login,password,username,email,country,language,security_level,created" +
                            ",sessionid,address,zipcode,city,state,passwordtype,user_type,color,folderprefix,fontface" +
                            ",fontsize,isadmin,maildrafts,mailhost,mailport,mailprotocol,mailreceipt" +
                            ",mailsent,mailspam,mailtrash,maxmsglist,replywithoriginal,scanall" +
                            ",scancycles,scansecs,startday,theme,viewflag,webscheduleview" +
                            ") values(" +
                            "\'" + sqlQuote(iddomain) + "\',\'" + sqlQuote(login) + "\',\'" + encpassword + "\'" +
                            ",\'" + sqlQuote(displayname) + "\'," +
                            "\'" + sqlQuote(login) + "@" + domain + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.country") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.language") + "\'," +
                            "" + wta.getDomainSetting(iddomain, "default.security_level") + "," +
                            "{d \'" + sdate + "\'},\'manually\'," +
                            "\'address\'," +
                            "\'zip\'," +
                            "\'city\'," +
                            "\'ST\'," +
                            "\'" + passwordType + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.user_type") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.color") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.folderprefix") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.fontface") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.fontsize") + "\'," +

                            "\'" + wta.getDomainSetting(iddomain, "default.isadmin") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.maildrafts") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.mailhost") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.mailport") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.mailprotocol") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.mailreceipt") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.mailsent") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.mailspam") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.mailtrash") + "\'," +
                            wta.getDomainSetting(iddomain, "default.maxmsglist") + "," +
                            "\'" + wta.getDomainSetting(iddomain, "default.replywithoriginal") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.scanall") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.scancycles") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.scansecs") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.startday") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.theme") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.viewflag") + "\'," +
                            "\'" + wta.getDomainSetting(iddomain, "default.webscheduleview") + "\'" +
                            ")";

                    // The users row is written only for webtop-auth domains. LDAP users get their
                    // application record through createNewDefaultUser instead.
                    stmt.executeUpdate(sql);
                }
                // Reached for both branches, unless the directory entry could not be created.
                if (success.equals("success")) {
                    String mailbox = login;
                    AuthenticationDomain ad = wtd.getAuthenticationDomain();

                    // LDAP users' mailboxes are named login@<internet domain>, and other users'
                    // mailboxes are just the login.
                    if (isldap) {
                        mailbox += "@" + ad.getDomain();
                    }
                    // A mailbox failure replaces the reply with its message. The user created
                    // above is kept, and the spam filter is still inserted.
                    String successcreate = createCyrusUser(mailbox, ad.getIDDomain());
                    if (!successcreate.equals("success")) {
                        sout = "{ result: false, text: " + "\'" + Utils.jsEscape(successcreate) + "\'" + " }";
                    }
                    // The filter is inserted on the same connection. Its own failures never reach
                    // the reply.
                    insertSpamFilter(con, iddomain, login);
                }
                // Printed once at the end, so the reply reflects the last failing step, or {
                // result: true }.
                out.println(sout);
            }
        } catch (Exception exc) {
            out.println("{ result: false, text: '" + Utils.jsEscape(exc.getMessage()) + "' }");
            exc.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Adds filter number 1 for a new user. It has condition 'ANY', the configured spam subject as
     * subjectvalue, action 'FILE' and target folder 'Spam'. The caller's connection stays open and
     * owned by the caller. Only the statement created here is closed.
     */
    private void insertSpamFilter(Connection con, String domainId, String login) throws Exception {
        SettingsManager sm = wta.getSettingsManager();
        Statement stmt = null;
        try {
            // The subject is looked up by priority from the 'mail' service settings, so a domain
            // or user level value can apply instead of the global one.
            String subject = sm.getServiceSettingByPriority("mail", "mailfilter.spam.subject");
            
           // idfilter is always 1. The status, continue and keepcopy flags are fixed at 'E', 'N'
           // and 'N'. The from and to values are empty.
           String sql =
                "insert into mailfilters (iddomain,login,idfilter,status,continue,keepcopy," +
                    "condition,fromvalue,tovalue,subjectvalue,action,actionvalue) " +
                    "values (" +
                    
                    "\'" + sqlQuote(domainId) + "\'," +
                    "\'" + sqlQuote(login) + "\'," +
                    "1," +
                    "\'E\'," +
                    "\'N\'," +
                    "\'N\',"+
                    "\'ANY\',"+
                    "\'\'," +
                    "\'\'," +
                    "\'"+subject+"\',"+
                    "\'FILE\',"+
                    "\'Spam\'" +
                    ")";
            
            stmt = con.createStatement();
            stmt.executeUpdate(sql);
            
            
        } catch (Exception ex) {
            // Failures here are silently ignored
        } finally {
            if (stmt != null) try {
                stmt.close();
            } catch(Exception e) {} 
        }
    } 

    /**
     * Returns 'success' or a readable error string. It connects with the domain's default mail
     * host, port, protocol and admin account, creates the user's mailbox, sets ACLs and closes the
     * store in finally.
     */
    public String createCyrusUser(String login, String iddomain) {

        String success = "success";
        Store s = null;
        try {
            // All connection data comes from domain settings, so a domain without
            // default.mailadminuser and default.mailadminpassword cannot get mailboxes.
            String mailhost = wta.getDomainSetting(iddomain, "default.mailhost");
            String mailport = wta.getDomainSetting(iddomain, "default.mailport");
            String mailprotocol = wta.getDomainSetting(iddomain, "default.mailprotocol");
            String mailadminuser = wta.getDomainSetting(iddomain, "default.mailadminuser");
            String mailadminpassword = wta.getDomainSetting(iddomain, "default.mailadminpassword");

            // connectCyrus also refreshes the shared separator that createMailbox and setAcl read
            // next.
            s = connectCyrus(mailhost, mailport, mailprotocol, mailadminuser, mailadminpassword);
            if (s != null) {
                success = createMailbox(login, s);
                // ACLs are set only for a newly created mailbox. 'exist' is returned unchanged, so
                // callers such as processAddUser treat an existing mailbox as a failure with text
                // 'exist'.
                if (success.equals("success")) {
                    boolean acl = setAcl(login, s);
                    if (!acl) {
                        success = "Error setting acl";
                    } else {
                        // A second ACL call with the admin account. Its result is not checked.
                        setAcl(mailadminuser, s);
                    }
                } else {
                    // Turns the bare 'error' code into a readable message. 'exist' is passed
                    // through as is.
                    if (success.equals("error")) {
                        success = "Error creating mailbox";
                    }
                }
            } else {
                success = "Connection refused! Error in creating mailbox";
            }
        } catch (Exception ex) {
            // Any exception, including a failed close of nothing, ends with its message as the
            // result string.
            success = ex.getMessage();
            ex.printStackTrace();
        } finally {
            if (s != null) try {
                s.close();
            } catch(Exception e) {}
        }
        return success;
    }

    /**
     * Opens a JavaMail store. For example, protocol 'imap' and port '143' set
     * mail.store.protocol=imap and mail.imap.port=143. On any exception the stack trace is printed
     * and the store obtained so far is returned. It is null only when getStore itself failed.
     */
    public Store connectCyrus(String host, String port, String protocol, String user, String psw) {
        Store store = null;
        try {
            Properties props = new Properties();
            props.setProperty("mail.store.protocol", protocol);
            props.setProperty("mail." + protocol + ".port", port);

            // A new Session is built per call, without an authenticator, because the credentials
            // are passed to connect directly.
            Session session = Session.getInstance(props, null);
            store = session.getStore(protocol);
            store.connect(host, user, psw);
            Folder folder = store.getDefaultFolder();
            // Reading the default folder's separator is why the store must connect before
            // createMailbox or setAcl runs.
            separator = folder.getSeparator();

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return store;
    }

    /**
     * Adds an ACL entry for login on the folder 'user' + separator + login, with the fixed rights
     * string shown. The folder is derived from the same login that receives the rights. Returns
     * false on any exception, for example when the store is not IMAP and the cast fails.
     */
    public boolean setAcl(String login, Store store) {
        boolean success = true;
        try {
            // The cast to IMAPFolder needs an IMAP store. Other protocols throw a
            // ClassCastException, which is caught below.
            IMAPFolder folder = (IMAPFolder) store.getFolder("user" + separator + login);

            Rights r = new Rights("lrswipcda");
            ACL a = new ACL(login, r);

            folder.addACL(a);

        } catch (Exception ex) {
            success = false;
            ex.printStackTrace(System.out);
        }
        return success;
    }

    /**
     * Returns 'success' when it creates the folder, 'exist' when it is already present, and
     * 'error' on any exception. The separator must already be set by connectCyrus.
     */
    public String createMailbox(String login, Store store) {
        String success = "success";
        try {
            Folder c = store.getFolder("user" + separator + login);
            if (!c.exists()) {
                // HOLDS_FOLDERS lets the new mailbox contain subfolders.
                c.create(Folder.HOLDS_FOLDERS);
            } else {
                success = "exist";
            }
        } catch (Exception ex) {
            success = "error";
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Creates an inetOrgPerson entry at uid=<username>,<ou>,<dc> with sn, cn, givenName and
     * userPassword. Returns 'success', or the exception message when the directory refuses the
     * entry.
     */
    public String addUserLdap(WebTopDomain wtd, String firstname, String secondname, String displayname, String username, String password) {
        String success = "success";

        try {
            // The hash from processAddUser gets the '{SHA}' scheme prefix expected in userPassword
            // values.
            password = "{SHA}"+password;

            String domain = wtd.getLdapDc();
            String people = wtd.getLdapOu();
            
            DirContext dirContext = wtd.getLdapAdminDirContext();
            
            Attributes attributes = new BasicAttributes();
            Attribute objectClass = new BasicAttribute("objectClass");
            objectClass.add("inetOrgPerson");
            objectClass.add("top");
            attributes.put(objectClass);

            Attribute sn = new BasicAttribute("sn");
            Attribute cn = new BasicAttribute("cn");
            Attribute givenName = new BasicAttribute("givenName");
            Attribute userPassword = new BasicAttribute("userPassword");
            
            sn.add(secondname);
            // cn is built from the first and second name. The displayname argument is not used for
            // the entry.
            cn.add(firstname + " " + secondname);
            givenName.add(firstname);
            userPassword.add(password);
            attributes.put(sn);
            attributes.put(cn);
            attributes.put(givenName);
            attributes.put(userPassword);

            // Example: username 'jdoe', ou 'ou=people' and dc 'dc=x,dc=y' give
            // 'uid=jdoe,ou=people,dc=x,dc=y'. For a valid DN, ou and dc must already be
            // attribute=value pairs.
            String name = "uid=" + username + "," + people + "," + domain;
            dirContext.createSubcontext(name, attributes);

        } catch (Exception ex) {
            success = ex.getMessage();
        }
        return success;
    }

    /**
     * Removes the entry at the same DN that addUserLdap creates. Returns 'success' or the
     * exception message.
     */
    public String deleteUserLdap(WebTopDomain wtd, String login) {
        String success = "success";
        try {
            DirContext dirContext = wtd.getLdapAdminDirContext();
            String ou = wtd.getLdapOu();
            String domain = wtd.getLdapDc();
            dirContext.destroySubcontext("uid=" + login + "," + ou + "," + domain);
        } catch (Exception ex) {
            success = ex.getMessage();
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Deletes each listed login from a domain. For LDAP domains the directory entry goes first.
     * Then the users row and any workgroups row named after the login are deleted, and the ACL
     * manager is reloaded once after the loop.
     */
    public void processDeleteUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String[] logins = request.getParameterValues("logins");
        String iddomain = request.getParameter("iddomain");

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // The domain is resolved once and its LDAP flag is checked for every login.
            WebTopDomain wtd = wta.getWebTopDomain(iddomain);
            
            String sout = "{ result: true }";

            con = wta.getMainConnection();
            stmt = con.createStatement();

            // A missing logins parameter makes getParameterValues return null. The loop then
            // throws, and the catch reports result false.
            for (String login : logins) {
                String success = "success";
                if (wtd.isLdap()) {
                    success = deleteUserLdap(wtd, login);
                    if (!success.equals("success")) {
                        sout = "{ result: false, text: " + "\'" + Utils.jsEscape(success) + "\'" + " }";
                        // A directory failure stops the loop. Logins handled before it stay
                        // deleted, the rest are left, and the reply carries the error text.
                        break;
                    }
                }
                // Each statement runs in autocommit mode, so a later failure does not undo earlier
                // deletes. Unlike processDisableUsers, no groups_users rows are removed here.
                stmt.executeUpdate("delete from users where iddomain=\'" + sqlQuote(iddomain) + "\' and login=\'" + sqlQuote(login) + "\'");
                stmt.executeUpdate("delete from workgroups where iddomain=\'" + sqlQuote(iddomain) + "\' and groupname=\'" + sqlQuote(login) + "\'");
            }

            // The ACLs are reloaded even after the loop broke early, because the break only leaves
            // the loop.
            wta.getAclManager().reload();
            out.println(sout);
        } catch (Exception exc) {
            out.println("{ result: false, text: '" + Utils.jsEscape(exc.getMessage()) + "' }");
            exc.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Not implemented: every call throws UnsupportedOperationException.
     */
    public String getDashBoardService(String params, String serviceroot, String node, String user, String password, String save) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Inserts a new global setting. The reply is built with Gson, so it is strict JSON such as
     * {"result":true}, unlike the hand-written replies above. A duplicate id fails with the
     * database message.
     */
    public void processSaveNewSetting(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String idsettting = request.getParameter("setting");
        String value = request.getParameter("value");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean success = false;
        JsonObject sout = new JsonObject();
        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();
            // Inserts only id and value. Columns such as hidden take their table defaults.
            stmt.executeUpdate("insert into settings (idsetting,value) values (\'" + sqlQuote(idsettting) + "\',\'" + sqlQuote(value) + "\')");
            success = true;
            sout.addProperty("result", success);
            out.println(sout);
        } catch (Exception exc) {
            // On failure result stays false, and text holds the raw exception message without
            // JavaScript escaping, because Gson quotes it.
            sout.addProperty("result", success);
            sout.addProperty("text", exc.getMessage());
            out.println(sout);
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Deletes a global setting by id. Domain rows with the same id in domainsettings are left in
     * place. An unknown id still replies true.
     */
    public void processDeleteSetting(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String idsettting = request.getParameter("setting");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean success = false;
        JsonObject sout = new JsonObject();
        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();
            // rs is never assigned in this handler, so its close in finally is skipped.
            stmt.executeUpdate("delete from settings where idsetting=\'" + sqlQuote(idsettting) + "\'");
            success = true;
            sout.addProperty("result", success);
            out.println(sout);
        } catch (Exception exc) {
            sout.addProperty("result", success);
            sout.addProperty("text", exc.getMessage());
            out.println(sout);
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Process the listProfiles that return a profile's list.
     */
    public void processListProfiles(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        // Lists every profile row as { security, service, order }. The keys are unquoted, so the
        // reply is a JavaScript literal rather than strict JSON.
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        // The reply is assembled as a string and printed after finally. An exception midway
        // therefore prints the partial text without its closing ']}'.
        String sout = "{ profiles:[ ";

        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();
            // Rows come back in database order. The orderid column is sent under the key 'order'.
            rs = stmt.executeQuery("select * from profiles");
            int n = 0;
            while (rs.next()) {
                if (n > 0) {
                    sout += ",\n";
                }

                String security = rs.getString("security_level");
                String service = rs.getString("service");
                String orderid = rs.getString("orderid");

                // Each value is escaped and quoted, including the numeric security level.
                sout += "{security:\'" + Utils.jsEscape(security) + "\',";
                sout += "service:\'" + Utils.jsEscape(service) + "\',";
                sout += "order:\'" + Utils.jsEscape(orderid) + "\'";
                sout += "}";
                n++;
            }
            sout += "]}";
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
        // Printed outside the try block, so a reply is written on every path.
        out.println(sout);
    }

    /**
     * Removes the pairing of one service with one security level. Other levels keep the service.
     * The level is compared as a quoted string literal.
     */
    public void processDeleteProfile(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String servicename = request.getParameter("servicename");
        String security = request.getParameter("security");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean success = false;
        JsonObject sout = new JsonObject();
        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();
            // Both keys must match. Deleting a pair that does not exist still replies true.
            stmt.executeUpdate("delete from profiles where service=\'" + sqlQuote(servicename) + "\' and security_level=\'" + sqlQuote(security) + "\'");
            success = true;
            sout.addProperty("result", success);
            out.println(sout);
        } catch (Exception exc) {
            sout.addProperty("result", success);
            sout.addProperty("text", exc.getMessage());
            out.println(sout);
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
    * Lists the services not yet assigned to the given security level.
    **/
    public void processGetService(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String securitylevel = request.getParameter("securitylevel");
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        JsonObject sout = new JsonObject();
        JsonArray array = new JsonArray();

        try {
            con = wta.getMainConnection();
            // NOT EXISTS keeps the service classes that have no profile at this level. Example:
            // classes mail and calendar, with a level-1 profile for mail, give [calendar] for
            // level 1.
            String query = "select name from serviceclasses where not exists(select service from profiles where security_level=? and serviceclasses.name=profiles.service)";
            stmt = con.prepareStatement(query);
            // securitylevel must parse as an int. A bad or missing value is printed, and the reply
            // is {} with no servicename array.
            stmt.setInt(1, Integer.parseInt(securitylevel));
            rs = stmt.executeQuery();
            while (rs.next()) {
                JsonObject s = new JsonObject();
                String service = rs.getString("name");
                s.addProperty("service", service);
                array.add(s);
            }
            // The array is attached only after the loop completes, so a partial result is never
            // sent.
            sout.add("servicename", array);
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
        out.println(sout);
    }

    /**
     * Inserts a profile row. Security level, service name and order all go in as quoted strings.
     */
    public void processSaveNewProfile(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String security = request.getParameter("security");
        String servicename = request.getParameter("servicename");
        String order = request.getParameter("order");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean success = false;
        JsonObject sout = new JsonObject();
        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();
            // A duplicate pairing fails only if the table has a key on it. The database message is
            // then returned.
            stmt.executeUpdate("insert into profiles (security_level,service,orderid) values (\'" +
                    sqlQuote(security) + "\',\'" + sqlQuote(servicename) + "\',\'" + sqlQuote(order) + "\')");
            success = true;
            sout.addProperty("result", success);
            out.println(sout);
        } catch (Exception exc) {
            sout.addProperty("result", success);
            sout.addProperty("text", exc.getMessage());
            out.println(sout);
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Process the listUsers that return a user's list. 
     */
    public void processListUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        // Merges two sources keyed by login. For LDAP domains the directory users are read first,
        // then the domain's users rows are laid over them. Rows with user_type 'G' are groups and
        // remove their key. Any exception leaves the reply as {}.
        String iddomain = request.getParameter("iddomain");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        JsonObject sout = new JsonObject();
        JsonArray array = new JsonArray();

        try {
            // Keyed by login, so a users row can find and update the directory entry with the same
            // name.
            HashMap<String, User> users = new HashMap<String, User>();

            WebTopDomain wtd = wta.getWebTopDomain(iddomain);
            DirContext dirContext = null;
            String dc = "";
            // The search base is '<ou>,<dc>', searched over the whole subtree.
            if (wtd.isLdap()) {
                String ou = wtd.getLdapOu();

                dirContext = wtd.getLdapAdminDirContext();
                dc = wtd.getLdapDc();

                String base = ou + "," + dc;
                NamingEnumeration<SearchResult> search;
                // The default filter matches any entry that has a cn. Domains flagged isLdapAD use
                // the person-and-user objectClass filter instead.
                String filter = "cn=*";

                boolean isAD = wtd.getAuthenticationDomain().isLdapAD();
                if (isAD) {
                    filter = "(&(objectClass=person)(objectClass=user))";
                }

                SearchControls vincoli = new SearchControls();
                vincoli.setSearchScope(SearchControls.SUBTREE_SCOPE);
                search = dirContext.search(base, filter, vincoli);

                // The null check guards the loop, and hasMore drives it. Each result yields at
                // most one user.
                while (search != null && search.hasMore()) {
                    String cn = "";
                    String sn = "";
                    String givenName = "";

                    SearchResult sr = search.next();
                    // getName is relative to the base, for example 'uid=jdoe'. dn re-appends the
                    // base so the attributes can be read, and the part after the first '=' becomes
                    // the initial key.
                    String uid = sr.getName();

                    String dn = uid + "," + base;

                    // A name without '=' is skipped entirely.
                    int ix = uid.indexOf("=");
                    if (ix > 0) {
                        uid = uid.substring(ix + 1);
                        String[] nameAttribute = null;
                        // The index of each name in this array decides which variable it fills: 0
                        // cn, 1 sn, 2 givenName and, for isLdapAD domains, 3 sAMAccountName, which
                        // replaces the key.
                        if (isAD) {
                            nameAttribute = new String[]{"cn", "sn", "givenName", "sAMAccountName"};
                        } else {
                            nameAttribute = new String[]{"cn", "sn", "givenName"};
                        }
                        Attributes ar = dirContext.getAttributes(dn, nameAttribute);
                        if (ar != null) {

                            // With a multi-valued attribute every value is read in turn and the
                            // last one wins.
                            for (int i = 0; i < nameAttribute.length; i++) {
                                Attribute attr = ar.get(nameAttribute[i]);
                                if (attr != null) {
                                    Enumeration vals = attr.getAll();
                                    while (vals.hasMoreElements()) {
                                        if (i == 0) {
                                            cn = vals.nextElement().toString();
                                        }
                                        if (i == 1) {
                                            sn = vals.nextElement().toString();
                                        }
                                        if (i == 2) {
                                            givenName = vals.nextElement().toString();
                                        }
                                        if ((isAD) && (i == 3)) {
                                            uid = vals.nextElement().toString();
                                        }
                                    }
                                }
                            }
                        }
                        // Constructor order is login, username, firstname, secondname. So username
                        // is cn, firstname is givenName and secondname is sn. isadmin starts as
                        // 'N' and iswebtop as 'false'.
                        User u = new User(uid, cn, givenName, sn, "N", "false", "");
                        users.put(uid, u);
                    }
                }
            }

            con = wta.getMainConnection();
            stmt = con.createStatement();

            // Reads every users row of the domain, groups included, so that the groups can be
            // filtered out below.
            String query = "select login,username,isadmin,user_type from users where iddomain=\'" + sqlQuote(iddomain) + "\'";
            rs = stmt.executeQuery(query);
            while (rs.next()) {

                String login = rs.getString("login");
                String username = rs.getString("username");
                String isadmin = rs.getString("isadmin");
                String usertype = rs.getString("user_type");

                // Groups live in the users table with user_type 'G'. Removing by login also drops
                // a directory user of the same name.
                if (usertype.equals("G")) {
                    users.remove(login);
                } else {
                    // A directory user whose row has isadmin 'Y' gets isadmin 'true'. A plain
                    // match only sets iswebtop. Users known only from the database keep the raw
                    // column value ('Y' or 'N').
                    if (users.containsKey(login) && isadmin.equals("Y")) {
                        User u = users.get(login);
                        u.isadmin = "true";
                        u.iswebtop = "true";

                    } else if (users.containsKey(login)) {
                        User u = users.get(login);
                        u.iswebtop = "true";
                    } else if (!users.containsKey(login)) {
                        // Database-only users: the display name is split into first and second
                        // name for the panel.
                        String secondname = "";
                        String firstname = "";

                        // Splits at the first space: 'Ann Lee Smith' gives first 'Ann' and second
                        // 'Lee Smith'. A single word fills both names.
                        int ix = username.indexOf(" ");
                        if (ix > 0) {
                            firstname = username.substring(0, ix);
                            secondname = username.substring(ix + 1);
                        } else {
                            firstname = username;
                            secondname = username;
                        }

                        // Database-only users are marked iswebtop 'true' because they come from
                        // the users table.
                        User u = new User(login, username, firstname, secondname, isadmin, "true", "");
                        users.put(login, u);
                    }
                }
            }

            // HashMap iteration order is unspecified, so the users array has no particular order.
            Set<String> keySet = users.keySet();
            for (String key : keySet) {
                User value = users.get(key);
                JsonObject s = new JsonObject();
                s.addProperty("login", value.login);
                s.addProperty("username", value.username);
                s.addProperty("firstname", value.firstname);
                s.addProperty("secondname", value.secondname);
                s.addProperty("isadmin", value.isadmin);
                s.addProperty("iswebtop", value.iswebtop);
                array.add(s);
            }
            sout.add("users", array);

        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
        out.println(sout);
    }

    /**
     * Process the listGroups that return the groups of a domain.
     */
    public void processListGroups(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        // Returns the domain's groups, which are users rows with user_type 'G', as { groups: [ {
        // iddomain, login, desc } ] }. desc is the username column. On error the reply is {}.
        String iddomain = request.getParameter("iddomain");

        JsonObject sout = new JsonObject();
        JsonArray array = new JsonArray();

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();
            // iddomain is quoted with sqlQuote before it is placed in the literal.
            String query = "select login,username from users where user_type=\'G\' and iddomain=\'" + sqlQuote(iddomain) + "\'";
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                JsonObject o = new JsonObject();
                o.addProperty("iddomain", iddomain);
                o.addProperty("login", rs.getString("login"));
                o.addProperty("desc", rs.getString("username"));
                array.add(o);
            }
            sout.add("groups", array);
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        } finally {
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }

    /**
     * Process the listService that return a service's list.
     */
    public void processListServiceClasses(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        // Returns every service class with its name, class name and order, in database order,
        // under 'services'. On error the reply is {}.
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        JsonObject sout = new JsonObject();
        JsonArray array = new JsonArray();

        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();

            // The order column is read as text, so it is sent as a JSON string.
            String query = "select * from serviceclasses ";

            rs = stmt.executeQuery(query);
            while (rs.next()) {
                JsonObject s = new JsonObject();
                String service = rs.getString("name");
                String classname = rs.getString("classname");
                String order = rs.getString("order");

                s.addProperty("service", service);
                s.addProperty("classname", classname);
                s.addProperty("order", order);
                array.add(s);
            }
            sout.add("services", array);
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
        out.println(sout);
    }

    /**
     * Deletes a service class by name. Profile rows that name the service are not removed here.
     */
    public void processDeleteService(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String servicename = request.getParameter("servicename");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean success = false;
        JsonObject sout = new JsonObject();
        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();
            // A name with no matching row still replies true.
            stmt.executeUpdate("delete from serviceclasses where name=\'" + sqlQuote(servicename) + "\' ");
            success = true;
            sout.addProperty("result", success);
            out.println(sout);
        } catch (Exception exc) {
            sout.addProperty("result", success);
            sout.addProperty("text", exc.getMessage());
            out.println(sout);
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Inserts a service class with oldname equal to name. order must be numeric, or
     * Integer.parseInt throws and the reply is result false.
     */
    public void processSaveNewService(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String classname = request.getParameter("classname");
        String servicename = request.getParameter("servicename");
        String order = request.getParameter("order");
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean success = false;
        JsonObject sout = new JsonObject();
        try {
            con = wta.getMainConnection();
            // Every value is bound as a parameter. "order" is quoted because it is a keyword.
            stmt = con.prepareStatement("insert into serviceclasses (name,classname,\"order\",oldname) values (?,?,?,?)");
            stmt.setString(1, servicename);
            stmt.setString(2, classname);
            stmt.setInt(3, Integer.parseInt(order));
            stmt.setString(4, servicename);
            stmt.executeUpdate();
            success = true;
            sout.addProperty("result", success);
            out.println(sout);
        } catch (Exception exc) {
            sout.addProperty("result", success);
            sout.addProperty("text", exc.getMessage());
            out.println(sout);
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Updates the service class found by oldservice and resets oldname to the new name. Example:
     * oldservice 'mail' and servicename 'mail2' turn the 'mail' row into name 'mail2', oldname
     * 'mail2'. Profiles referring to 'mail' are not changed here.
     */
    public void processEditService(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String classname = request.getParameter("classname");
        String servicename = request.getParameter("servicename");
        String order = request.getParameter("order");
        String oldservice = request.getParameter("oldservice");
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean success = false;
        JsonObject sout = new JsonObject();
        try {
            con = wta.getMainConnection();
            stmt = con.prepareStatement("update serviceclasses set name=?,classname=?,\"order\"=?,oldname=? where name=?");
            stmt.setString(1, servicename);
            stmt.setString(2, classname);
            stmt.setInt(3, Integer.parseInt(order));
            // oldname is set to the new name as well, matching what processSaveNewService stores.
            stmt.setString(4, servicename);
            stmt.setString(5, oldservice);
            stmt.executeUpdate();
            success = true;
            sout.addProperty("result", success);
            out.println(sout);
        } catch (Exception exc) {
            sout.addProperty("result", success);
            sout.addProperty("text", exc.getMessage());
            out.println(sout);
            exc.printStackTrace(System.out);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Replaces givenName, sn and cn on uid=<login>,<ou>,<dc> in a single modifyAttributes call.
     * Returns 'success' or the exception message.
     */
    public String editUserLdap(String firstname, String secondname, String displayname, String login, String iddomain) {
        String success = "success";
        try {
            WebTopDomain wtd = wta.getWebTopDomain(iddomain);
            String ou = wtd.getLdapOu();
            String dc = wtd.getLdapDc();

            DirContext dirContext = wtd.getLdapAdminDirContext();
            // REPLACE_ATTRIBUTE overwrites all existing values of each attribute. cn becomes the
            // display name here, unlike addUserLdap, which builds cn from the two names.
            ModificationItem[] mods = new ModificationItem[3];
            Attribute a0 = new BasicAttribute("givenName", firstname);
            Attribute a1 = new BasicAttribute("sn", secondname);
            Attribute a2 = new BasicAttribute("cn", displayname);
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, a0);
            mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, a1);
            mods[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, a2);
            dirContext.modifyAttributes("uid=" + login + "," + ou + "," + dc, mods);
        } catch (Exception ex) {
            success = ex.getMessage();
            ex.printStackTrace();
        }
        return success;
    }


    /**
     * Process the listMemberOf
     */
    public void processListMemberOf(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        JsonObject sout = new JsonObject();
        JsonArray array = new JsonArray();
        
        try {
            // Both values are read before the connection is opened. An exception from either one
            // leaves the reply as {}.
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            String user = ServletUtils.getStringParameter(request, "user", true);
            
            con = wta.getMainConnection();
            // groups_users supplies the group logins for this domain and user. The outer query
            // keeps only those that are group rows (user_type 'G') of the same domain and returns
            // their username as desc.
            String sql = "SELECT users.login,users.username FROM users WHERE users.user_type='G' AND users.iddomain=? AND users.login IN (SELECT groups_users.grouplogin FROM groups_users WHERE (groups_users.iddomain=?) AND (groups_users.userlogin=?))";
            stmt = con.prepareStatement(sql);            
            StatementUtils.setString(stmt, 1, iddomain);
            StatementUtils.setString(stmt, 2, iddomain);
            StatementUtils.setString(stmt, 3, user);
            rs = stmt.executeQuery();
            while (rs.next()) {
                JsonObject o = new JsonObject();
                o.addProperty("iddomain", iddomain);
                o.addProperty("login", rs.getString("login"));
                o.addProperty("desc", rs.getString("username"));
                array.add(o);
            }
            sout.add("memberof", array);
            
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // Only the connection is closed explicitly in finally.
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }


    /**
     * Updates the directory entry first and changes the users display name only when that
     * succeeded. The reply is written in finally, so every path inside the try prints { result,
     * text }.
     */
    public void processEditUser(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String firstname = request.getParameter("firstname");
        String secondname = request.getParameter("secondname");
        String displayname = request.getParameter("displayname");
        String login = request.getParameter("username");
        String iddomain = request.getParameter("iddomain");

        // Same default as processAddUser: a blank display name becomes 'first second'. A missing
        // displayname parameter throws here, before any reply.
        if (displayname.equals("")) {
            displayname = firstname + " " + secondname;
        }

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        JsonObject sout = new JsonObject();
        boolean success = true;
        String text = "";

        try {
            // editUserLdap is called for every domain type. Its error text is what the reply shows
            // when the directory step fails.
            String edit = editUserLdap(firstname, secondname, displayname, login, iddomain);
            if (edit.equals("success")) {

                con = wta.getMainConnection();
                stmt = con.createStatement();

                // The database update is skipped when the directory edit failed, so the two stores
                // stay in step.
                stmt.executeUpdate("update users set username=\'" + sqlQuote(displayname) + "\' where login=\'" + sqlQuote(login) + "\' and iddomain=\'" + sqlQuote(iddomain) + "\'");
            } else {
                success = false;
                text = edit;
            }
        } catch (Exception ex) {
            success = false;
            text = ex.getMessage();
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
            // text is empty on success, the directory message on a directory failure, and the
            // exception message otherwise.
            sout.addProperty("result", success);
            sout.addProperty("text", text);
            out.println(sout);
        }
    }

    /**
     * Delegates to the domain's changeUserPassword with the current session, the target login, a
     * null old password and the new one. Replies { result, text }, and text is empty on success.
     */
    public void processChangePassword(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String newpassword = request.getParameter("newpassword");
        String login = request.getParameter("login");
        String iddomain = request.getParameter("iddomain");
        // The domain is looked up outside the try, so an exception from this lookup leaves the
        // method without a reply.
        WebTopDomain wtd = wta.getWebTopDomain(iddomain);
        JsonObject sout = new JsonObject();
        boolean success = false;
        String text = "";

        try {
            WebTopSession wts = WebTopSession.getInstance(request);
            wtd.changeUserPassword(wts, login, null, newpassword);
            success = true;
        } catch (Exception ex) {
            text = ex.getMessage();
            ex.printStackTrace();
        }
        sout.addProperty("result", success);
        sout.addProperty("text", text);
        out.println(sout);
    }
    
    
    /**
     * Creates a group as a users row with user_type 'G' and security level 0. The password, email
     * and address columns get fixed placeholder words. Errors are returned to the client and not
     * logged.
     */
    public void processAddGroup(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        JsonObject sout = new JsonObject();
        
        try {
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            String login = ServletUtils.getStringParameter(request, "login", true);
            String description = ServletUtils.getStringParameter(request, "desc", true);
            
            // buildPlaceholderList(15) must match the 15 column names. Adding a column means
            // raising the count and adding one bind call in the same position.
            String sql = "INSERT INTO users (iddomain,login,password,username,email,country,language,security_level,created,sessionid,address,zipcode,city,state,user_type) VALUES (" + StatementUtils.buildPlaceholderList(15) + ")";
            // Each StatementUtils setter returns the next index, so the chain below binds
            // positions 1 to 15 in column order.
            int index = 1;
            con = wta.getMainConnection();
            stmt = con.prepareStatement(sql);
            index = StatementUtils.setString(stmt, index, iddomain);
            index = StatementUtils.setString(stmt, index, login);
            index = StatementUtils.setString(stmt, index, "password");
            index = StatementUtils.setString(stmt, index, description);
            index = StatementUtils.setString(stmt, index, "email");
            index = StatementUtils.setString(stmt, index, wta.getDomainSetting(iddomain, "default.country"));
            index = StatementUtils.setString(stmt, index, wta.getDomainSetting(iddomain, "default.language"));
            // Security level 0 is fixed for groups, and the creation date is bound as today's
            // date.
            index = StatementUtils.setInt(stmt, index, 0);
            index = StatementUtils.setDate(stmt, index, new Date());
            index = StatementUtils.setString(stmt, index, "manually");
            index = StatementUtils.setString(stmt, index, "address");
            index = StatementUtils.setString(stmt, index, "zip");
            index = StatementUtils.setString(stmt, index, "city");
            index = StatementUtils.setString(stmt, index, "st");
            // 'G' is the marker that processListGroups, processListUsers and processListMemberOf
            // use to tell groups from users.
            index = StatementUtils.setString(stmt, index, "G");
            stmt.executeUpdate();
            sout.addProperty("result", true);
            
        } catch(Exception ex) {
            sout.addProperty("result", false);
            sout.addProperty("text", ex.getMessage());
        } finally {
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }
    
    
    /**
     * Changes only a group's description, stored in the username column. The login key stays the
     * same.
     */
    public void processEditGroup(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        JsonObject sout = new JsonObject();
        
        try {
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            String login = ServletUtils.getStringParameter(request, "login", true);
            String description = ServletUtils.getStringParameter(request, "desc", true);
            
            // The WHERE clause does not test user_type, so it matches any users row with that
            // domain and login.
            String sql = "UPDATE users SET username = ?"
                    + " WHERE (iddomain = ?) AND (login = ?)";
            
            int index = 1;
            con = wta.getMainConnection();
            stmt = con.prepareStatement(sql);
            index = StatementUtils.setString(stmt, index, description);
            index = StatementUtils.setString(stmt, index, iddomain);
            index = StatementUtils.setString(stmt, index, login);
            stmt.executeUpdate();
            sout.addProperty("result", true);
            
        } catch(Exception ex) {
            sout.addProperty("result", false);
            sout.addProperty("text", ex.getMessage());
        } finally {
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }
    
    
    /**
     * Deletes a group with its users row, its workgroups row and every membership in groups_users.
     */
    public void processDeleteGroup(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        PreparedStatement stmt = null;
        JsonObject sout = new JsonObject();
        
        try {
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            String login = ServletUtils.getStringParameter(request, "group", true);
            
            con = wta.getMainConnection();
            // Autocommit is turned off so the three deletes run in one transaction on this
            // connection. It is committed at the end or rolled back on any exception.
            con.setAutoCommit(false);
            
            String sql = "DELETE FROM users WHERE (iddomain = ?) AND (login = ?)";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, iddomain);
            StatementUtils.setString(stmt, 2, login);
            stmt.executeUpdate();
            // The first statement is closed before stmt is reused. The second is closed in
            // finally.
            StatementUtils.closeQuietly(stmt);
            
            sql = "DELETE FROM workgroups WHERE (iddomain = ?) AND (groupname = ?)";
            stmt = con.prepareStatement(sql);
            StatementUtils.setString(stmt, 1, iddomain);
            StatementUtils.setString(stmt, 2, login);
            stmt.executeUpdate();
            
            // The memberships are removed through the same connection, so they are part of the
            // same transaction.
            GroupsUsersDb.deleteByDomainGroupLogin(con, iddomain, login);
            
            DbUtils.commitQuietly(con);
            sout.addProperty("result", true);
            
        } catch(Exception ex) {
            // Rolls back every delete done so far before the error reply is built.
            DbUtils.rollbackQuietly(con);
            sout.addProperty("result", false);
            sout.addProperty("text", ex.getMessage());
        } finally {
            StatementUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }
    
    
    /**
     * Lists a group's members. Each membership is resolved to its users row for the display name
     * and returned under 'members'.
     */
    public void processListMembers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        JsonObject sout = new JsonObject();
        JsonArray array = new JsonArray();
        
        try {
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            String group = ServletUtils.getStringParameter(request, "group", true);
            
            con = wta.getMainConnection();
            // One user lookup per member, all on the same connection.
            ArrayList<OGroupUser> members = GroupsUsersDb.selectByDomainGroupLogin(con, iddomain, group);
            for (OGroupUser member : members) {
                OUser user = WebTopDb.selectUser(con, iddomain, member.userlogin);

                // A membership whose users row no longer exists is skipped silently.
                if (user != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("iddomain", iddomain);
                    o.addProperty("login", user.login);
                    o.addProperty("desc", user.username);                    
                    array.add(o);
                }
            }
            sout.add("members", array);
            
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }
    
    
    /**
     * Returns every user of a domain as a lookup list with id 'login@iddomain' and desc 'username
     * (id)'. Example: login 'jdoe' in 'main' gives id 'jdoe@main'.
     */
    public void processLookupUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        JsonObject sout = new JsonObject();
        JsonArray array = new JsonArray();
        
        try {
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            
            con = wta.getMainConnection();
            // What counts as a user here is decided by selectUserByDomain.
            ArrayList<OUser> members = WebTopDb.selectUserByDomain(con, iddomain);
            for (OUser member : members) {
                JsonObject o = new JsonObject();
                String id = member.login + "@" + iddomain;
                o.addProperty("id", id);
                o.addProperty("iddomain", iddomain);
                o.addProperty("login", member.login);
                o.addProperty("desc", member.username + " (" + id + ")");
                array.add(o);
            }
            sout.add("users", array);
            
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }
    
    
    public void processListAvailMembers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        JsonObject sout = new JsonObject();
        JsonArray array = new JsonArray();
        
        try {
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            String group = ServletUtils.getStringParameter(request, "group", true);
            
            con = wta.getMainConnection();
            // The candidates for a group come from selectAvailUsersForGroup. The reply has the
            // same shape as processListMembers.
            ArrayList<OUser> members = WebTopDb.selectAvailUsersForGroup(con, iddomain, group);
            for (OUser member : members) {
                JsonObject o = new JsonObject();
                o.addProperty("iddomain", iddomain);
                o.addProperty("login", member.login);
                o.addProperty("desc", member.username);                    
                array.add(o);
            }
            sout.add("members", array);
            
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }
    
    
    /**
     * Adds one user to one group in the given domain.
     */
    public void processAddMember(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        JsonObject sout = new JsonObject();
        
        try {
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            String group = ServletUtils.getStringParameter(request, "group", true);
            String user = ServletUtils.getStringParameter(request, "user", true);
            
            con = wta.getMainConnection();
            
            OGroupUser item = new OGroupUser();
            // The uid comes from the table's id generator before the insert, on the same
            // connection.
            item.uid = GroupsUsersDb.generateId(con);
            item.iddomain = iddomain;
            item.grouplogin = group;
            item.userlogin = user;
            GroupsUsersDb.insert(con, item);
            sout.addProperty("result", true);
            
        } catch(Exception ex) {
            sout.addProperty("result", false);
            sout.addProperty("text", ex.getMessage());
        } finally {
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }
    
    
    /**
     * Removes the membership of one user in one group. Other memberships of the user stay.
     */
    public void processRemoveMember(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null;
        JsonObject sout = new JsonObject();
        
        try {
            String iddomain = ServletUtils.getStringParameter(request, "iddomain", true);
            String group = ServletUtils.getStringParameter(request, "group", true);
            String user = ServletUtils.getStringParameter(request, "user", true);
            
            con = wta.getMainConnection();
            GroupsUsersDb.deleteByDomainGroupLoginUserLogin(con, iddomain, group, user);
            sout.addProperty("result", true);
            
        } catch(Exception ex) {
            sout.addProperty("result", false);
            sout.addProperty("text", ex.getMessage());
        } finally {
            DbUtils.closeQuietly(con);
        }
        out.println(sout);
    }

    /**
     * Removes only the application's records for each login: the users row, the workgroups row
     * named after it and every group membership. The directory and the mailbox are not touched, so
     * processEnableUsers can create the record again later.
     */
    public void processDisableUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String[] logins = request.getParameterValues("logins");
        String iddomain = request.getParameter("iddomain");

        Connection con = null;
        Statement stmt = null;

        try {
            con = wta.getMainConnection();
            stmt = con.createStatement();

            // Each login is handled in autocommit mode, so a failure midway keeps the logins
            // already handled deleted.
            for (String login : logins) {
                stmt.executeUpdate("delete from users where iddomain=\'" + sqlQuote(iddomain) + "\' and login=\'" + sqlQuote(login) + "\'");
                stmt.executeUpdate("delete from workgroups where iddomain=\'" + sqlQuote(iddomain) + "\' and groupname=\'" + sqlQuote(login) + "\'");
                // Clears the user's memberships in every group of the domain.
                GroupsUsersDb.deleteByDomainUserLogin(con, iddomain, login);
            }

            // The ACLs are reloaded once, after all logins are processed.
            wta.getAclManager().reload();
            out.println("{ result: true }");
        } catch (Exception exc) {
            out.println("{ result: false, text: '" + Utils.jsEscape(exc.getMessage()) + "' }");
            exc.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
        }
    }

    /**
     * Row of the merged list built by processListUsers. Every field is a String because it is
     * copied straight into the JSON reply, including flags such as 'true', 'false', 'Y' or 'N'.
     */
    class User {

        String login;
        String username;
        String firstname;
        String secondname;
        /**
         * Holds 'true' for directory users marked admin, or the raw column value for users known
         * only from the database.
         */
        String isadmin;
        /**
         * 'true' when a users row exists for the login, 'false' for directory-only entries.
         */
        String iswebtop;
        /**
         * Always set to the empty string by processListUsers and never sent in the reply.
         */
        String userPassword;

        User(String login, String username, String firstname, String secondname, String isadmin, String iswebtop, String userPassword) {
            this.login = login;
            this.username = username;
            this.firstname = firstname;
            this.secondname = secondname;
            this.isadmin = isadmin;
            this.iswebtop = iswebtop;
            this.userPassword = userPassword;
        }
    }

    /**
     * For each login with no users row in the domain, creates the application's default user
     * through createNewDefaultUser, with the login as display name. Logins that already have a row
     * are left alone. The ACLs are reloaded afterwards.
     */
    public void processEnableUsers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String[] logins = request.getParameterValues("logins");
        String iddomain = request.getParameter("iddomain");

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            con = wta.getMainConnection();

            stmt = con.createStatement();

            WebTopDomain wtd = wta.getWebTopDomain(iddomain);
            AuthenticationDomain ad = wtd.getAuthenticationDomain();

            for (String login : logins) {
                // The same statement is reused for each lookup, and each result set is closed
                // before the next query.
                rs = stmt.executeQuery("select login from users where login=\'" + sqlQuote(login) + "\' and iddomain=\'" + sqlQuote(iddomain) + "\'");
                boolean hasrec = rs.next();
                rs.close();

                // Only missing rows are created, so enabling an already enabled user does nothing.
                if (!hasrec) {
                    Principal sp = new Principal(login, ad, login);
                    wta.createNewDefaultUser(sp);
                }
            }

            // The reload covers users created in this call as well as existing ones.
            wta.getAclManager().reload();

            out.println("{ result: true }");
        } catch (Exception exc) {
            out.println("{ result: false, text: '" + Utils.jsEscape(exc.getMessage()) + "' }");
            exc.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException exc) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException exc) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException exc) {
                }
            }
        }
    }
    
    
    
    /**
     * Status counters for the SQL statements of upgradeTag, sent as the 'info' part of every DB
     * updater reply. nulls counts statements that have no status yet.
     */
    private class UpgradeInfo {
        public String tag = null;
        public int nulls = 0;
        public int errors = 0;
        public int skipped = 0;
        public int warning = 0;
        public int ok = 0;
        
        public UpgradeInfo() {
        }
    }
        
    /**
     * Runs five counts on the same connection, one each for null, ERROR, SKIPPED, WARNING and OK.
     * Only SQL-type rows of the loaded tag are counted.
     */
    private UpgradeInfo getUpgradeInfo(Connection con) throws Exception {
        UpgradeInfo info = new UpgradeInfo();
        info.tag = upgradeTag;
        // A null status argument selects the statements that have not been executed or skipped
        // yet.
        info.nulls = UpgradeStatementsDb.countByTagTypeStatus(con, upgradeTag, "SQL", null);
        info.errors = UpgradeStatementsDb.countByTagTypeStatus(con, upgradeTag, "SQL", "ERROR");
        info.skipped = UpgradeStatementsDb.countByTagTypeStatus(con, upgradeTag, "SQL", "SKIPPED");
        info.warning = UpgradeStatementsDb.countByTagTypeStatus(con, upgradeTag, "SQL", "WARNING");
        info.ok = UpgradeStatementsDb.countByTagTypeStatus(con, upgradeTag, "SQL", "OK");
        return info;
    }
    
    /**
     * Scans forward from the cursor (from 0 when the cursor is -1) and returns the first index
     * whose status is empty or ERROR, or Integer.MAX_VALUE when none remains or the cursor is
     * already at MAX_VALUE. Example: statuses [OK, OK, null, ERROR] with cursor 0 give 2.
     */
    private Integer nextUpgradeStatement() {
        int index = Integer.MAX_VALUE;
        
        if(currentStatementIndex != Integer.MAX_VALUE) {
            // Statements before the cursor are never revisited, so an ERROR earlier in the list is
            // not picked again by this scan.
            int start = currentStatementIndex < 0 ? 0 : currentStatementIndex;
            ListIterator<ORunnableUpgradeStmt> liter = upgradeStatements.listIterator(start);
            ORunnableUpgradeStmt item = null;
            int ni = -1;
            while(liter.hasNext()) {
                ni = liter.nextIndex();
                item = liter.next();
                // Stops at the first statement not yet run or failed
                if(!StringUtils.isEmpty(item.status) && !item.status.equals("ERROR")) continue;
                // ni is the index of the item just returned by next(), so it is the element's own
                // position.
                index = ni;
                break;
            }
        }
        
        logger.debug("nextUpgradeStatement {}", index);
        return index;
    }
    
    /**
     * Folds the tag's ordered rows into runnable SQL statements. A COMMENT row sets the SQL
     * comment for the next SQL row, and a later comment replaces an earlier one. An ANNOTATION row
     * adds its text and can turn on requireAdmin or ignoreErrors. Each SQL row takes and resets
     * that pending state.
     */
    private void loadUpgradeStatements(Connection con, String tag) throws Exception {
        ArrayList<OUpgradeStmt> items = UpgradeStatementsDb.selectByTag(con, tag);
        
        // The cursor and tag are reset before the loop, so a failed load does not keep the cursor
        // of the previous list.
        currentStatementIndex = -1;
        upgradeTag = tag;
        upgradeStatements = new ArrayList<>();
        // Pending state for the next SQL row. Comments and annotations after the last SQL row are
        // dropped.
        boolean ignoreErrors = false;
        boolean requireAdmin = false;
        String sqlComments = "";
        String annComments = "";
        
        for(OUpgradeStmt item : items) {
            if(item.statementType.equals("SQL")) {
                // The annotation texts are joined with spaces and trimmed: annotations 'A' and 'B'
                // give 'A B'.
                upgradeStatements.add(new ORunnableUpgradeStmt(item, requireAdmin, ignoreErrors, annComments.trim(), sqlComments));
                requireAdmin = false;
                ignoreErrors = false;
                sqlComments = "";
                annComments = "";
            } else if(item.statementType.equals("COMMENT")) {
                // Only the last COMMENT before an SQL row survives, because each one overwrites
                // sqlComments.
                sqlComments = item.statement;
            } else if(item.statementType.equals("ANNOTATION")) {
                // An annotation can set both flags, and the flags stay on until the next SQL row
                // takes them.
                if(AnnotationLine.matchesRequireAdmin(item.statement)) requireAdmin = true;
                if(AnnotationLine.matchesIgnoreErrors(item.statement)) ignoreErrors = true;
                annComments += item.statement + " ";
            }
        }
        // Puts the cursor on the first pending or failed statement, or MAX_VALUE when all are
        // done.
        currentStatementIndex = nextUpgradeStatement();
    }
    
    /**
     * With next set to true, first re-scans from the current index. If the current statement is
     * still empty or ERROR the cursor stays on it, otherwise it moves on. Returns the id at the
     * cursor, or null when the cursor is -1 or MAX_VALUE.
     */
    private Integer getStatementId(boolean next) {
        if(next) currentStatementIndex = nextUpgradeStatement();
        if(currentStatementIndex != -1 && currentStatementIndex != Integer.MAX_VALUE) {
            return upgradeStatements.get(currentStatementIndex).id;
        } else {
            return null;
        }
    }
    
    /**
     * Linear search by statement id. Returns -1 for a null or unknown id.
     */
    private int getIndexById(Integer id) {
        if(id == null) return -1;
        for(int i = 0; i<upgradeStatements.size(); i++) {
            if(upgradeStatements.get(i).id.equals(id)) return i;
        }
        return -1;
    }
    
    /**
     * Drives the DB updater panel through the crud parameter. list shows all loaded statements,
     * exec runs one, play runs from the cursor until a stop, and skip marks one as skipped. Each
     * reply carries the status counters and the id of the next pending statement. The list and the
     * cursor are instance state shared by every request to this service.
     */
    public void processManageDbUpgrades(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String crud = null;
        Connection con = null;
        ORunnableUpgradeStmt item = null;
        ServicesManager svcm = null;
        UpgradeInfo info = null;
        Integer nextId = null;
        Integer selectedId = null;
        
        try {
            crud = ServletUtils.getStringParameter(request, "crud", true);
            
            con = wta.getMainConnection();
            // A crud value other than list, exec, play or skip writes nothing at all.
            if(crud.equals("list")) {
                // list does not move the cursor. Both 'next' and the selected row are the cursor's
                // statement id.
                nextId = getStatementId(false);
                info = getUpgradeInfo(con);
                new JsonResult(upgradeStatements, upgradeStatements.size()).set("info", info).set("next", nextId).setSelected(nextId).printTo(out);
                
            } else if(crud.equals("exec")) {
                svcm = wta.getServicesManager();
                String statement = ServletUtils.getStringParameter(request, "statement", true);
                Integer id = ServletUtils.getIntParameter(request, "id", null);
                // Without an id, the statement at the cursor runs. If the cursor is -1 or
                // MAX_VALUE, the get below throws and the error reply is sent.
                int index = currentStatementIndex;
                if(id != null) {
                    // With an id, any loaded statement can be run again, including one that is
                    // already OK or skipped.
                    int indexOfId = getIndexById(id);
                    if(indexOfId == -1) throw new Exception("Merdaaaaaaaaaaa");
                    index = indexOfId;
                }
                
                item = upgradeStatements.get(index);
                // The client's text replaces the stored statement before it runs, so an edit in
                // the panel is what gets executed.
                item.statement = statement;
                // The second argument is fixed at false, so this single run does not ignore
                // errors, whatever the item's own flag says.
                svcm.executeUpgradeStatement(item, false);
                
                // Puts the executed item back at the same index, which keeps the positions the
                // cursor relies on.
                upgradeStatements.set(index, item);
                // The cursor is re-scanned after the run. The reply selects the statement that was
                // run when an id was given, otherwise the new next statement.
                nextId = getStatementId(true);
                selectedId = id != null ? id : nextId;
                info = getUpgradeInfo(con);
                new JsonResult(item).set("info", info).set("next", nextId).setSelected(selectedId).printTo(out);
                
            } else if(crud.equals("play")) {
                svcm = wta.getServicesManager();
                String statement = ServletUtils.getStringParameter(request, "statement", true);
                // Collects every statement run in this play, so that the reply lists all of them.
                ArrayList<ORunnableUpgradeStmt> executed = new ArrayList<>();
                boolean ret = false;
                
                // Runs statements until one fails or one requires admin attention
                while(currentStatementIndex != Integer.MAX_VALUE){
                    item = upgradeStatements.get(currentStatementIndex);
                    // Only the first statement of the run takes the edited text from the request.
                    // The rest run as loaded.
                    if(executed.isEmpty()) {
                        item.statement = statement;
                    }
                    // A statement that requires admin stops the run unless it is the first one, so
                    // a play started on such a statement runs it and then continues.
                    if(!executed.isEmpty() && item.requireAdmin) break;
                    // Here the item's own ignoreErrors flag is passed, unlike exec. A false return
                    // stops the loop after the failed item is recorded.
                    ret = svcm.executeUpgradeStatement(item, item.ignoreErrors);
                    upgradeStatements.set(currentStatementIndex, item);
                    executed.add(item);
                    
                    if(!ret) break;
                    // Advances the cursor only after a successful run, so a failure leaves it on
                    // the failed statement.
                    currentStatementIndex = nextUpgradeStatement();
                }
                
                // One more re-scan, so the returned next id reflects the statuses set during the
                // run.
                nextId = getStatementId(true);
                info = getUpgradeInfo(con);
                new JsonResult(executed).set("info", info).set("next", nextId).setSelected(nextId).printTo(out);
                
            } else if(crud.equals("skip")) {
                svcm = wta.getServicesManager();
                // The statement to skip is chosen the same way as for exec: the given id, or the
                // cursor when no id is sent.
                Integer id = ServletUtils.getIntParameter(request, "id", null);
                int index = currentStatementIndex;
                if(id != null) {
                    int indexOfId = getIndexById(id);
                    if(indexOfId == -1) throw new Exception("Ooooooops");
                    index = indexOfId;
                }
                item = upgradeStatements.get(index);
                // After skipUpgradeStatement the item is written back, and the cursor is
                // re-scanned below.
                svcm.skipUpgradeStatement(item);
                upgradeStatements.set(index, item);
                
                nextId = getStatementId(true);
                selectedId = id != null ? id : nextId;
                info = getUpgradeInfo(con);
                new JsonResult(item).set("info", info).set("next", nextId).setSelected(selectedId).printTo(out);
            }
            
        } catch(Exception ex) {
            logger.error("Error managing upgrade statements!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
        } finally {
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * Handles list, delete and rename of files in '<webtop.public>/main/images/', creating the
     * folder if needed. Every id and name from the request is resolved through getPublicImageFile.
     * An unknown crud value writes nothing.
     */
    public void processManagePublicImages(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        String crud = null;
        SettingsManager sm = wta.getSettingsManager();
        ArrayList<JsonHashMap> items = null;
        JsonHashMap item = null;
        
        try {
            String publicArea = sm.getSetting("webtop.public");
            // The folder is resolved before the crud value is read, so a folder that cannot be
            // created fails every action.
            File pubimgDir = getPublicImagesFolder(publicArea);
            crud = ServletUtils.getStringParameter(request, "crud", true);
            
            if (crud.equals("list")) {
                items = new ArrayList<>();
                // Each file directly in the folder becomes one item. Subfolders, if any, are
                // listed too, because no file-type test is made.
                if(pubimgDir.isDirectory() && pubimgDir.exists()) {
                    File[] files = pubimgDir.listFiles();
                    for(File file : files) {
                        item = new JsonHashMap();
                        item.put("id", file.getName());
                        item.put("name", FilenameUtils.getBaseName(file.getName()));
                        item.put("ext", FilenameUtils.getExtension(file.getName()));
                        // date is the last-modified time in seconds (milliseconds divided by
                        // 1000), and size is in bytes.
                        item.put("date", file.lastModified()/1000);
                        item.put("size", file.length());
                        items.add(item);
                    }
                }
                new JsonResult(items, items.size()).printTo(out);
                
            } else if (crud.equals("delete")) {
                String id = ServletUtils.getStringParameter(request, "id", true);
                
                // The id is the full file name, extension included, as sent by the list action.
                File file = getPublicImageFile(pubimgDir, id);
                if (!file.exists()) throw new Exception("File does not exist");
                file.delete();
                
                new JsonResult().printTo(out);
                
            } else if (crud.equals("rename")) {
                String id = ServletUtils.getStringParameter(request, "id", true);
                String newName = ServletUtils.getStringParameter(request, "name", true);
                
                File file = getPublicImageFile(pubimgDir, id);
                if (!file.exists()) throw new Exception("File does not exist");
                // The extension comes from the old file, and the new name supplies only the base.
                // Renaming 'logo.png' to 'brand' gives 'brand.png'. A file without an extension
                // takes the new name as it is.
                String ext = FilenameUtils.getExtension(file.getName());
                File destFile = getPublicImageFile(pubimgDir, StringUtils.isEmpty(ext) ? newName : newName + "." + ext);
                // Renaming onto an existing file is refused.
                if (destFile.exists()) throw new Exception("File already exist");
                
                file.renameTo(destFile);
                
                new JsonResult().printTo(out);
            }    
            
        } catch(Exception ex) {
            logger.error("Error in ManagePublicImages!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
        }
    }
    
    /**
     * Copies sourceFile into targetDir under targetFilename or, when that is taken, under the
     * first free '<base>_<n>.<ext>' name. Example: 'logo.png' and 'logo_1.png' both exist, so the
     * copy becomes 'logo_2.png'.
     */
    public void copyFileToDir(java.io.File sourceFile, java.io.File targetDir, String targetFilename) throws IOException {
        File targetFile = new File(targetDir, targetFilename);
        if (!targetFile.exists()) {
            FileUtils.copyFile(sourceFile, targetFile);
            return;
        }
        
        // The base and extension are split once, and the numbered names are built from them.
        String name = FilenameUtils.getBaseName(targetFilename);
        String ext = FilenameUtils.getExtension(targetFilename);
        
        // Appends a numeric suffix until a free file name is found
        for (int i =1; i < Integer.MAX_VALUE; ++i) {
            // Without an extension the numbered name has no trailing dot: 'readme' becomes
            // 'readme_1'.
            targetFile = new File(targetDir, StringUtils.isEmpty(ext) ? name+"_"+i : name+"_"+i+"."+ext);
            if (!targetFile.exists()) {
                FileUtils.copyFile(sourceFile, targetFile);
                return;
            }
        }
    }
    
    // The file of that name directly inside the public images folder; other names are refused
    private File getPublicImageFile(File pubimgDir, String name) throws Exception {
        File file = new File(pubimgDir, name);
        // Both paths are normalized and the folder is compared with the file's parent. Names such
        // as '../x' or 'sub/x' have a different parent and throw 'Invalid file name'.
        if (!pubimgDir.toPath().normalize().equals(file.toPath().normalize().getParent())) throw new Exception("Invalid file name");
        return file;
    }
    
    /**
     * Returns the folder if it already is a directory, otherwise tries mkdirs. synchronized, so
     * only one caller at a time runs this check-and-create on the shared instance.
     */
    private synchronized File getPublicImagesFolder(String publicArea) throws Exception {
        // Example: the public area '/srv/pub' gives '/srv/pub/main/images/'.
        File pubimgDir = new File(publicArea + "/main/images/");
        // The directory test comes first, so mkdirs is attempted only when the folder is missing.
        // A failed mkdirs leads to the exception.
        if (pubimgDir.isDirectory() && pubimgDir.exists() || pubimgDir.mkdirs()) {
            return pubimgDir;
        } else {
            throw new Exception("Public image directory does not exist");
        }
    }
    
    /**
     * Reads a multipart upload with a 64 KiB buffer (64*1024 bytes) and the configured maximum
     * size. Each part that is a file with a non-empty name is copied into the images folder under
     * a free name. The reply is success only if no part failed.
     */
    public void processUploadPublicImage(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        SettingsManager sm = wta.getSettingsManager();
        MultipartIterator miter = null;
        MultipartElement muel = null;
        
        try {
            // maxsize comes from the 'main' service setting publicimages.upload.maxsize and must
            // parse as a long, otherwise the upload fails before reading.
            long maxsize = Long.parseLong(sm.getServiceSetting("main", "publicimages.upload.maxsize"));
            String tempPath = sm.getSetting("webtop.tmp");
            String publicArea = sm.getSetting("webtop.public");
            File pubimgDir = getPublicImagesFolder(publicArea);
            
            // Parts are spooled into the webtop.tmp directory before they are copied.
            miter = new MultipartIterator(request, 64*1024, maxsize, tempPath);
            while ((muel = miter.getNextElement()) != null) {
                // Plain form fields and file parts without a name are skipped.
                if (muel.isFile() && muel.getFileName() != null && muel.getFileName().length() > 0) {
                    try {
                        copyFileToDir(muel.getFile(), pubimgDir, muel.getFileName());
                    } finally {
                        // The temporary spool file is deleted whether the copy succeeded or threw.
                        muel.getFile().delete();
                    }
                }
            }
            new JsonResult().printTo(out);
            
        } catch(Exception ex) {
            logger.error("Error in UploadFile!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
        }
    }
    
    /**
     * Streams one image straight to the response and writes no JSON. Errors are only printed,
     * leaving the response body empty.
     */
    public void processGetPublicImage(HttpServletRequest request, HttpServletResponse response) {
        SettingsManager sm = wta.getSettingsManager();
        FileInputStream fis = null;
        
        try {
            String id = ServletUtils.getStringParameter(request, "id", true);
            // The download flag defaults to false and is passed to writeFileStream with the file
            // name.
            Boolean download = ServletUtils.getBooleanParameter(request, "download", false);
            String publicArea = sm.getSetting("webtop.public");
            File pubimgDir = getPublicImagesFolder(publicArea);
            
            // The id goes through the same name check as the management actions.
            File file = getPublicImageFile(pubimgDir, id);
            // A missing or unreadable file is turned into an exception before any stream is
            // opened.
            if (!file.exists() || !file.canRead()) throw new Exception("Unable to read file: "+id);
            fis = new FileInputStream(file);
            
            ServletUtils.writeFileStream(response, id, fis, download);
            
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(fis != null) try { fis.close(); } catch(Exception ex) {}
        }
    }
    
    /**
     * Manages the extra domain names attached to a domain's internet domain. The domain row is
     * read through the main connection, and the names are read and written through the config
     * connection, with the internet domain as context.
     */
    public void processManageVirtualDomains(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection ccon = null, con =  null;
        OVirtualDomainName item = null;
        JsonHashMap js = null;
        
        try {
            // The config connection is opened for every action. For list and create a main
            // connection is opened as well, and both are closed in finally.
            ccon = getConfigConnection();
            
            String crud = ServletUtils.getStringParameter(request, "crud", true);
            if(crud.equals("list")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                // Only names whose context is this domain's internet domain are listed.
                ArrayList<OVirtualDomainName> items = VirtualDomainNamesDb.selectByContext(ccon, domain.internetDomain);
                ArrayList<JsonHashMap> jsm = new ArrayList<>();
                for (OVirtualDomainName dom : items) {
                    js = new JsonHashMap();
                    js.put("id", dom.virtualDomainNameId);
                    js.put("name", dom.virtualName);
                    jsm.add(js);
                }
                new JsonResult(jsm, jsm.size()).printTo(out);
                
            } else if(crud.equals("create")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                String virtualDomain = ServletUtils.getStringParameter(request, "virtualDomain", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                // A virtual name equal to the primary internet domain is refused.
                if (virtualDomain.equals(domain.internetDomain)) throw new Exception("Specified domain name is already used as primary");
                
                item = new OVirtualDomainName();
                // The id is generated on the config connection, the same one the insert uses.
                item.virtualDomainNameId = VirtualDomainNamesDb.generateId(ccon);
                // context and primaryName are both the internet domain, and virtualName is the new
                // name.
                item.context = domain.internetDomain;
                item.primaryName = domain.internetDomain;
                item.virtualName = virtualDomain;
                VirtualDomainNamesDb.insert(ccon, item);
                
                new JsonResult().printTo(out);
                
            } else if(crud.equals("delete")) {
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                
                // delete uses only the id and does not check which domain the name belongs to.
                VirtualDomainNamesDb.delete(ccon, id);
                new JsonResult().printTo(out);
            }
            
        } catch(Exception ex) {
            logger.error("Error in ManageVirtualDomains!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
            
        } finally {
            DbUtils.closeQuietly(ccon);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * The same list, create and delete flow as processManageVirtualDomains, for address aliases
     * kept per internet domain in the config database.
     */
    public void processManageVirtualAliases(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection ccon = null, con =  null;
        OVirtualAlias item = null;
        JsonHashMap js = null;
        
        try {
            ccon = getConfigConnection();
            
            String crud = ServletUtils.getStringParameter(request, "crud", true);
            if(crud.equals("list")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                // Aliases are selected by context, which is the domain's internet domain.
                ArrayList<OVirtualAlias> items = VirtualAliasesDb.selectByContext(ccon, domain.internetDomain);
                ArrayList<JsonHashMap> jsm = new ArrayList<>();
                for (OVirtualAlias alias : items) {
                    js = new JsonHashMap();
                    js.put("id", alias.virtualAliasId);
                    js.put("alias", alias.name);
                    js.put("aliasDomain", StringUtils.split(alias.name, "@")[1]);
                    js.put("address", alias.address);
                    js.put("addressDomain", StringUtils.split(alias.address, "@")[1]);
                    jsm.add(js);
                }
                new JsonResult(jsm, jsm.size()).printTo(out);
                
            } else if(crud.equals("create")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                String aliasLocal = ServletUtils.getStringParameter(request, "aliasLocal", true);
                String aliasDomain = ServletUtils.getStringParameter(request, "aliasDomain", true);
                String address = ServletUtils.getStringParameter(request, "address", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                // The alias is rebuilt from its local and domain parts. The checks below use the
                // full address.
                String alias = aliasLocal + "@" + aliasDomain;
                // Both alias and destination must parse as valid addresses, and the error texts
                // are localized through the current user profile.
                if(!validateEmailAddress(alias)) throw new Exception(lookupResource(env.getUserProfile(), "virtualalias.error.alias.invalid"));
                if(!validateEmailAddress(address)) throw new Exception(lookupResource(env.getUserProfile(), "virtualalias.error.destination.invalid"));
                // An alias pointing to itself is refused. The comparison is exact and
                // case-sensitive.
                if(alias.equals(address)) throw new Exception(lookupResource(env.getUserProfile(), "virtualalias.error.alias.equals"));
                
                item = new OVirtualAlias();            
                item.virtualAliasId = VirtualAliasesDb.generateId(ccon);
                item.context = domain.internetDomain;
                item.name = alias;
                item.address = address;
                VirtualAliasesDb.insert(ccon, item);

                new JsonResult().printTo(out);

            } else if(crud.equals("delete")) {
                Integer id = ServletUtils.getIntParameter(request, "id", true);

                VirtualAliasesDb.delete(ccon, id);
                new JsonResult().printTo(out);
            }
            
        } catch(Exception ex) {
            logger.error("Error in ManageVirtualAliases!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
            
        } finally {
            DbUtils.closeQuietly(ccon);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * Converts a fetcher into the map sent to the panel. id comes from fetcherId, and the stored
     * password is included as it is.
     */
    private JsonHashMap createJsFetcher(OPecBridgeFetcher item) {
        JsonHashMap js = new JsonHashMap();
        js.put("id", item.fetcherId);
        js.put("forwardAddress", item.forwardAddress);
        js.put("deleteOnForward", item.deleteOnForward);
        js.put("host", item.host);
        js.put("port", item.port);
        js.put("protocol", item.protocol);
        js.put("username", item.username);
        js.put("password", item.password);
        js.put("webtopProfileId", item.webtopProfileId);
        return js;
    }
    
    /**
     * Converts a relay into its panel map in the same way, including the password and the debug
     * flag.
     */
    private JsonHashMap createJsRelay(OPecBridgeRelay item) {
        JsonHashMap js = new JsonHashMap();
        js.put("id", item.relayId);
        js.put("matcher", item.matcher);
        js.put("host", item.host);
        js.put("port", item.port);
        js.put("protocol", item.protocol);
        js.put("username", item.username);
        js.put("password", item.password);
        js.put("debug", item.debug);
        js.put("webtopProfileId", item.webtopProfileId);
        return js;
    }
    
    /**
     * Converts a poll record into its panel map, including the remote password.
     */
    private JsonHashMap createJsPoll(OFetchmailPoll item) {
        JsonHashMap js = new JsonHashMap();
        js.put("id", item.pollId);
        js.put("host", item.host);
        js.put("port", item.port);
        js.put("protocol", item.protocol);
        js.put("ssl", item.ssl);
        js.put("remoteUser", item.remoteUser);
        js.put("remotePassword", item.remotePassword);
        js.put("localUser", item.localUser);
        return js;
    }
    
    /**
     * Returns true when InternetAddress parses the text and validate() accepts it. Only an
     * AddressException is turned into false.
     */
    private boolean validateEmailAddress(String address) {
        try {
            InternetAddress a = new InternetAddress(address);
            // validate() applies the library's stricter syntax checks on top of parsing.
            a.validate();
            return true;
        } catch(AddressException ex) {
            return false;
        }
    }
    
    private void checkAddressDomain(Connection ccon, ODomain domain, String address) throws Exception {
        // The primary domain is tested first, so the config database is queried only when that
        // test fails.
        if(StringUtils.endsWithIgnoreCase(address, domain.internetDomain)) return;
        ArrayList<String> ids = getInternetDomains(ccon, domain);
        for(String id : ids) {
            if(StringUtils.endsWithIgnoreCase(address, id)) return;
        }
        throw new Exception(lookupResource(env.getUserProfile(), "pecbridge.error.domain.notconfigured"));
    }
    
    /**
     * Returns the primary internet domain first, followed by each virtual name registered for it
     * in the config database.
     */
    private ArrayList<String> getInternetDomains(Connection ccon, ODomain domain) throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(domain.internetDomain);
        
        ArrayList<OVirtualDomainName> items = VirtualDomainNamesDb.selectByContext(ccon, domain.internetDomain);
        for(OVirtualDomainName item : items) {
            ids.add(item.virtualName);
        }
        
        return ids;
    }
    
    /**
     * Returns the domain's primary and virtual internet names as { value } items, with the primary
     * name first.
     */
    public void processListDomainNames(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con =  null;
        Connection ccon = null;
        JsonHashMap js = null;
        
        try {
            String domainId = ServletUtils.getStringParameter(request, "domainId", true);
            
            con = wta.getMainConnection();
            ODomain domain = DomainsDb.select(con, domainId);
            if (domain == null) throw new Exception("Domain not found");
            
            ccon = getConfigConnection();
            
            // The same list that checkAddressDomain matches against.
            ArrayList<String> doms = getInternetDomains(ccon, domain);
            ArrayList<JsonHashMap> jsm = new ArrayList<>();
            for (String dom : doms) {
                js = new JsonHashMap();
                js.put("value", dom);
                jsm.add(js);
            }
            new JsonResult(jsm, jsm.size()).printTo(out);
            
        } catch(Exception ex) {
            logger.error("Error in ListDomainNames!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
            
        } finally {
            DbUtils.closeQuietly(ccon);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * List, read, create, update and delete for relay records in the config database. create and
     * update also set the mail address of the profile's user to the matcher, in a transaction on
     * the main connection that is committed after the relay is written through the config
     * connection.
     */
    public void processManagePecBridgeRelays(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null, ccon = null;
        OPecBridgeRelay item = null;
        
        try {
            ccon = getConfigConnection();
            
            String crud = ServletUtils.getStringParameter(request, "crud", true);
            if(crud.equals("list")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                ArrayList<OPecBridgeRelay> items = PecBridgeRelaysDb.selectByContext(ccon, domain.internetDomain);
                ArrayList<JsonHashMap> jsm = new ArrayList<>();
                for (OPecBridgeRelay obj : items) {
                    jsm.add(createJsRelay(obj));
                }
                new JsonResult(jsm, jsm.size()).printTo(out);
                
            } else if(crud.equals("read")) {
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                
                item = PecBridgeRelaysDb.select(ccon, id);
                new JsonResult(createJsRelay(item)).printTo(out);
            
            } else if(crud.equals("create")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                String matcher = ServletUtils.getStringParameter(request, "matcher", true);
                String host = ServletUtils.getStringParameter(request, "host", true);
                Integer port = ServletUtils.getIntParameter(request, "port", true);
                String protocol = ServletUtils.getStringParameter(request, "protocol", true);
                String username = ServletUtils.getStringParameter(request, "username", null);
                String password = ServletUtils.getStringParameter(request, "password", null);
                String webtopProfileId = ServletUtils.getStringParameter(request, "webtopProfileId", true);
                // webtopProfileId is split at the first '@', and tokens[0] is the login whose
                // e-mail is updated. For example, 'jdoe@main' gives 'jdoe'.
                String[] tokens = StringUtils.split(webtopProfileId, "@", 2);
                
                // The matcher must be a valid e-mail address, because it becomes the user's mail
                // address.
                if(!validateEmailAddress(matcher)) throw new Exception(lookupResource(env.getUserProfile(), "pecbridge.relay.error.matcher.invalid"));
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                try {
                    // Autocommit is turned off only on the main connection. The relay insert uses
                    // the config connection.
                    con.setAutoCommit(false);
                    int ret = WebTopDb.updateUserEmail(con, domainId, tokens[0], matcher);
                    // Exactly one users row must change. Otherwise the email update is rolled back
                    // and the error is returned.
                    if(ret != 1) throw new Exception("User's email not updated");
                
                    item = new OPecBridgeRelay();            
                    item.relayId = PecBridgeRelaysDb.generateId(ccon);
                    item.context = domain.internetDomain;
                    item.matcher = matcher;
                    item.host = host;
                    item.port = port;
                    item.protocol = protocol;
                    item.username = username;
                    item.password = password;
                    item.debug = false;
                    item.webtopProfileId = webtopProfileId;
                    PecBridgeRelaysDb.insert(ccon, item);

                    // The main connection is committed only after the relay insert returned.
                    DbUtils.commitQuietly(con);
                    new JsonResult().printTo(out);
                    
                } catch(Exception ex1) {
                    // Rolls back the email update before the error reaches the outer handlers,
                    // which pick the reply.
                    DbUtils.rollbackQuietly(con);
                    throw ex1;
                }
                
            } else if(crud.equals("update")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                String matcher = ServletUtils.getStringParameter(request, "matcher", true);
                String host = ServletUtils.getStringParameter(request, "host", true);
                Integer port = ServletUtils.getIntParameter(request, "port", true);
                String protocol = ServletUtils.getStringParameter(request, "protocol", true);
                String username = ServletUtils.getStringParameter(request, "username", null);
                String password = ServletUtils.getStringParameter(request, "password", null);
                String webtopProfileId = ServletUtils.getStringParameter(request, "webtopProfileId", true);
                String[] tokens = StringUtils.split(webtopProfileId, "@", 2);
                
                if(!validateEmailAddress(matcher)) throw new Exception(lookupResource(env.getUserProfile(), "pecbridge.relay.error.matcher.invalid"));
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                try {
                    con.setAutoCommit(false);
                    int ret = WebTopDb.updateUserEmail(con, domainId, tokens[0], matcher);
                    if(ret != 1) throw new Exception("User's email not updated");
                
                    // update starts from the id alone and sets only the form fields. context and
                    // debug are not assigned here.
                    item = new OPecBridgeRelay(id);            
                    item.matcher = matcher;
                    item.host = host;
                    item.port = port;
                    item.protocol = protocol;
                    item.username = username;
                    item.password = password;
                    item.webtopProfileId = webtopProfileId;
                    PecBridgeRelaysDb.update(ccon, item);

                    DbUtils.commitQuietly(con);
                    new JsonResult().printTo(out);
                    
                } catch(Exception ex1) {
                    DbUtils.rollbackQuietly(con);
                    throw ex1;
                }
                
            } else if(crud.equals("delete")) {
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                
                PecBridgeRelaysDb.delete(ccon, id);
                new JsonResult().printTo(out);
            }
            
        } catch(IntegrityConstraintViolationException ex) {
            // An integrity constraint violation from the relay or user update is answered with the
            // localized duplicate-matcher message instead of the raw one.
            new JsonResult(false, lookupResource(env.getUserProfile(), "pecbridge.relay.error.matcher.dup")).printTo(out);

        } catch(Exception ex) {
            logger.error("Error in ManagePecBridgeRelays!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
            
        } finally {
            DbUtils.closeQuietly(ccon);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * List, read, create, update and delete for fetcher records in the config database. No users
     * row is changed. The forward address is built from the profile's login and the domain's
     * primary internet domain.
     */
    public void processManagePecBridgeFetchers(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null, ccon = null;
        OPecBridgeFetcher item = null;
        
        try {
            ccon = getConfigConnection();            
            
            String crud = ServletUtils.getStringParameter(request, "crud", true);
            if(crud.equals("list")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                ArrayList<OPecBridgeFetcher> items = PecBridgeFetchersDb.selectByContext(ccon, domain.internetDomain);
                ArrayList<JsonHashMap> jsm = new ArrayList<>();
                for (OPecBridgeFetcher obj : items) {
                    jsm.add(createJsFetcher(obj));
                }
                new JsonResult(jsm, jsm.size()).printTo(out);
                
            } else if(crud.equals("read")) {
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                
                item = PecBridgeFetchersDb.select(ccon, id);
                new JsonResult(createJsFetcher(item)).printTo(out);
            
            } else if(crud.equals("create")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                // deleteOnForward defaults to false when absent. The username and password are
                // optional, with null as default.
                Boolean deleteOnForward = ServletUtils.getBooleanParameter(request, "deleteOnForward", false);
                String host = ServletUtils.getStringParameter(request, "host", true);
                Integer port = ServletUtils.getIntParameter(request, "port", true);
                String protocol = ServletUtils.getStringParameter(request, "protocol", true);
                String username = ServletUtils.getStringParameter(request, "username", null);
                String password = ServletUtils.getStringParameter(request, "password", null);
                String webtopProfileId = ServletUtils.getStringParameter(request, "webtopProfileId", true);
                // Only the login part before the first '@' is kept from the profile id.
                String[] tokens = StringUtils.split(webtopProfileId, "@", 2);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                String forwardAddress = tokens[0] + "@" + domain.internetDomain;
                
                item = new OPecBridgeFetcher();            
                item.fetcherId = PecBridgeFetchersDb.generateId(ccon);
                item.context = domain.internetDomain;
                item.forwardAddress = forwardAddress;
                item.deleteOnForward = deleteOnForward;
                item.host = host;
                item.port = port;
                item.protocol = protocol;
                item.username = username;
                item.password = password;
                item.webtopProfileId = webtopProfileId;
                PecBridgeFetchersDb.insert(ccon, item);
                
                new JsonResult().printTo(out);
            
            }  else if(crud.equals("update")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                Boolean deleteOnForward = ServletUtils.getBooleanParameter(request, "deleteOnForward", false);
                String host = ServletUtils.getStringParameter(request, "host", true);
                Integer port = ServletUtils.getIntParameter(request, "port", true);
                String protocol = ServletUtils.getStringParameter(request, "protocol", true);
                String username = ServletUtils.getStringParameter(request, "username", null);
                String password = ServletUtils.getStringParameter(request, "password", null);
                String webtopProfileId = ServletUtils.getStringParameter(request, "webtopProfileId", true);
                String[] tokens = StringUtils.split(webtopProfileId, "@", 2);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                String forwardAddress = tokens[0] + "@" + domain.internetDomain;
                
                // update sets every form field but not context, which keeps whatever update does
                // with unset fields.
                item = new OPecBridgeFetcher(id);            
                item.forwardAddress = forwardAddress;
                item.deleteOnForward = deleteOnForward;
                item.host = host;
                item.port = port;
                item.protocol = protocol;
                item.username = username;
                item.password = password;
                item.webtopProfileId = webtopProfileId;
                PecBridgeFetchersDb.update(ccon, item);
                
                new JsonResult().printTo(out);
                
            } else if(crud.equals("delete")) {
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                
                PecBridgeFetchersDb.delete(ccon, id);
                new JsonResult().printTo(out);
            }
            
        } catch(IntegrityConstraintViolationException ex) {
            // A constraint violation is answered with the localized duplicate-forward-address
            // message.
            new JsonResult(false, lookupResource(env.getUserProfile(), "pecbridge.fetcher.error.forward.dup")).printTo(out);
        
        } catch(Exception ex) {
            logger.error("Error in ManagePecBridgeFetchers!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
            
        } finally {
            DbUtils.closeQuietly(ccon);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * List, read, create, update and delete for poll records kept per internet domain. ssl falls
     * back to false, and the remote user and password fall back to null when absent.
     */
    public void processManageFetchmailPolls(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        Connection con = null, ccon = null;
        OFetchmailPoll item = null;
        
        try {
            ccon = getConfigConnection();            
            
            String crud = ServletUtils.getStringParameter(request, "crud", true);
            if(crud.equals("list")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                ArrayList<OFetchmailPoll> items = FetchmailPollsDb.selectByContext(ccon, domain.internetDomain);
                ArrayList<JsonHashMap> jsm = new ArrayList<>();
                for (OFetchmailPoll obj : items) {
                    jsm.add(createJsPoll(obj));
                }
                new JsonResult(jsm, jsm.size()).printTo(out);
                
            } else if(crud.equals("read")) {
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                
                item = FetchmailPollsDb.select(ccon, id);
                new JsonResult(createJsPoll(item)).printTo(out);
            
            } else if(crud.equals("create")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                String host = ServletUtils.getStringParameter(request, "host", true);
                Integer port = ServletUtils.getIntParameter(request, "port", true);
                String protocol = ServletUtils.getStringParameter(request, "protocol", true);
                // localUser is read as given and is not tied to the domain's users here.
                Boolean ssl = ServletUtils.getBooleanParameter(request, "ssl", false);
                String remoteUser = ServletUtils.getStringParameter(request, "remoteUser", null);
                String remotePassword = ServletUtils.getStringParameter(request, "remotePassword", null);
                String localUser = ServletUtils.getStringParameter(request, "localUser", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                
                // The new id comes from the config connection's generator, and context is the
                // domain's internet domain.
                item = new OFetchmailPoll();            
                item.pollId = FetchmailPollsDb.generateId(ccon);
                item.context = domain.internetDomain;
                item.host = host;
                item.port = port;
                item.protocol = protocol;
                item.ssl = ssl;
                item.remoteUser = remoteUser;
                item.remotePassword = remotePassword;
                item.localUser = localUser;
                FetchmailPollsDb.insert(ccon, item);
                
                new JsonResult().printTo(out);
            
            }  else if(crud.equals("update")) {
                String domainId = ServletUtils.getStringParameter(request, "domainId", true);
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                String host = ServletUtils.getStringParameter(request, "host", true);
                Integer port = ServletUtils.getIntParameter(request, "port", true);
                String protocol = ServletUtils.getStringParameter(request, "protocol", true);
                Boolean ssl = ServletUtils.getBooleanParameter(request, "ssl", false);
                String remoteUser = ServletUtils.getStringParameter(request, "remoteUser", null);
                String remotePassword = ServletUtils.getStringParameter(request, "remotePassword", null);
                String localUser = ServletUtils.getStringParameter(request, "localUser", true);
                
                con = wta.getMainConnection();
                ODomain domain = DomainsDb.select(con, domainId);
                if (domain == null) throw new Exception("Domain not found");
                                
                // update assigns the form fields to a record built from the id. The domain is read
                // only to check that it exists.
                item = new OFetchmailPoll(id);            
                item.host = host;
                item.port = port;
                item.protocol = protocol;
                item.ssl = ssl;
                item.remoteUser = remoteUser;
                item.remotePassword = remotePassword;
                item.localUser = localUser;
                FetchmailPollsDb.update(ccon, item);
                
                new JsonResult().printTo(out);
                
            } else if(crud.equals("delete")) {
                Integer id = ServletUtils.getIntParameter(request, "id", true);
                
                FetchmailPollsDb.delete(ccon, id);
                new JsonResult().printTo(out);
            }
            
        } catch(Exception ex) {
            logger.error("Error in ManageFetchmailPolls!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
            
        } finally {
            DbUtils.closeQuietly(ccon);
            DbUtils.closeQuietly(con);
        }
    }
    
    /**
     * On only when the 'main' service setting config.domains.management equals exactly 'true';
     * null or any other text is off. getNodes uses it to show the Virtual Domains leaf.
     */
    private boolean hasConfigDomainsManagement() {
        SettingsManager sm = wta.getSettingsManager();
        return StringUtils.equals(sm.getServiceSetting("main", "config.domains.management"), "true");
    }
    
    /**
     * On only when config.postmap.management is exactly 'true'. It controls the Virtual Aliases
     * leaf.
     */
    private boolean hasConfigPostmapManagement() {
        SettingsManager sm = wta.getSettingsManager();
        return StringUtils.equals(sm.getServiceSetting("main", "config.postmap.management"), "true");
    }
    
    /**
     * On only when config.pecbridge.management is exactly 'true'. It controls the PEC Bridge leaf.
     */
    private boolean hasConfigPecBridgeManagement() {
        SettingsManager sm = wta.getSettingsManager();
        return StringUtils.equals(sm.getServiceSetting("main", "config.pecbridge.management"), "true");
    }
    
    /**
     * On only when config.fetchmail.management is exactly 'true'. It controls the Fetchmail leaf.
     */
    private boolean hasConfigFetchmailManagement() {
        SettingsManager sm = wta.getSettingsManager();
        return StringUtils.equals(sm.getServiceSetting("main", "config.fetchmail.management"), "true");
    }
    
    // Uses the dedicated config datasource if configured, otherwise the main connection
    private Connection getConfigConnection() throws SQLException {
        SettingsManager sm = wta.getSettingsManager();
        // An empty or missing config.datasource.url means the main database also holds the config
        // tables. Otherwise DriverManager opens a new connection on each call, and the caller must
        // close it.
        String url = sm.getServiceSetting("main", "config.datasource.url");
        
        if (StringUtils.isEmpty(url)) {
            return wta.getMainConnection();
        } else {
            return DriverManager.getConnection(url);
        }
    }
    
    /**
     * Writes the 'maintenance' setting of the 'main' service from the value parameter and replies
     * with a plain success result.
     */
    public void processSetMaintenanceFlag(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
        SettingsManager sm = null;
        Boolean value = null;
        
        try {
            sm = wta.getSettingsManager();
            // A missing value parameter counts as false, so the call then clears the flag.
            value = ServletUtils.getBooleanParameter(request, "value", false);
            
            // The Boolean is passed to setServiceSetting as it is, and any error is logged and
            // returned with its message.
            sm.setServiceSetting("main", "maintenance", value);
            
            new JsonResult().printTo(out);
            
        } catch(Exception ex) {
            logger.error("Error managing maintenance flag!", ex);
            new JsonResult(false, ex.getMessage()).printTo(out);
        }
    }
}
