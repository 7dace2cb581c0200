package core.shared.commons.util;

import app.helper.DbUtility;

/**
 * The outcome of an operation: success, warning or error, with a message for the user. A new
 * result counts as failed until it is marked otherwise.
 */
public final class OperationResult {
    public static final int SUCCESS = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    public int type;
    public String message = "";

    public static OperationResult create() {
        OperationResult result = new OperationResult();
        result.type = ERROR;
        return result;
    }

    public boolean isSuccess() {
        return type == SUCCESS;
    }

    public boolean isWarning() {
        return type == WARNING;
    }

    public boolean isError() {
        return type == ERROR;
    }

    /** True when the result is not a plain success: a warning, or an error. */
    public boolean hasWarning() {
        return type != SUCCESS;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    public void setMessage(int resourceId) {
        setMessage(DbUtility.resolveResourceString(DbUtility.resources, resourceId));
    }

    @Override
    public String toString() {
        return (type == SUCCESS ? "SUCCESS" : type == WARNING ? "WARNING" : "ERROR") + ": " + message;
    }
}
