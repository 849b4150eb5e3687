package com.evvivio.webtop.webtopadmin.bol;

import com.evvivio.webtop.bol.OUpgradeStmt;

/**
 * An SQL upgrade statement together with what the annotation and comment
 * statements before it say about it.
 */
public class ORunnableUpgradeStmt extends OUpgradeStmt {
    /** An admin must check this statement before it runs */
    public boolean requireAdmin;
    /** A failure of this statement is only a warning */
    public boolean ignoreErrors;
    public String annotationComments;
    public String sqlComments;
    
    public ORunnableUpgradeStmt(OUpgradeStmt item, boolean requireAdmin, boolean ignoreErrors, String annotationComments, String sqlComments) {
        id = item.id;
        tag = item.tag;
        sequenceNo = item.sequenceNo;
        statementType = item.statementType;
        statement = item.statement;
        status = item.status;
        runTimestamp = item.runTimestamp;
        runMessage = item.runMessage;
        this.requireAdmin = requireAdmin;
        this.ignoreErrors = ignoreErrors;
        this.annotationComments = annotationComments;
        this.sqlComments = sqlComments;
    }
}
