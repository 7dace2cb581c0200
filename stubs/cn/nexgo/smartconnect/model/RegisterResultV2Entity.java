/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.model;

public class RegisterResultV2Entity {
    private Error error;

    public Error getError() { return error; }

    public static class Error {
        private Integer errorCode;
        private String exception;

        public Integer getErrorCode() { return errorCode; }
        public String getException() { return exception; }
    }
}
