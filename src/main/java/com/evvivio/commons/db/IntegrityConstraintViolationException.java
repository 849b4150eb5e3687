package com.evvivio.commons.db;

import java.sql.SQLException;

/** Raised when a statement breaks an integrity constraint (SQLState class 23). */
public class IntegrityConstraintViolationException extends SQLException {

    public IntegrityConstraintViolationException(SQLException cause) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
