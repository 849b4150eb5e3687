package com.evvivio.webtop.bol;

import java.util.Date;

/**
 * A row of the upgrade_statements table.
 */
public class OUpgradeStmt {
    public Integer id;
    public String tag;
    public Integer sequenceNo;
    /** "SQL", "COMMENT" or "ANNOTATION" */
    public String statementType;
    public String statement;
    /** null until run, then "OK", "WARNING", "ERROR" or "SKIPPED" */
    public String status;
    public Date runTimestamp;
    public String runMessage;
}
