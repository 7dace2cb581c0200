package com.calderex.phoneposapi.personalisationapi.constants;

public enum PersonalisationFailureReason {
    GARNOMEX_IS_OUTDATED, // this application version does not support the backend anymore
    EMAIL_SENDING_FAILED, // email could not be sent
    SMS_SENDING_FAILED, // SMS could not be sent
    EMAIL_VERIFICATION_TIMEOUT_SERVER, // email verification is slow or crashed
    @Deprecated(forRemoval = true)
    TID_ALREADY_PERSONALIZED, // Credentials are okay, but the device is also okay (It has been personalized already), start normal operation
    @Deprecated(forRemoval = true)
    CLIENT_DOES_NOT_EXIST, // Could not find the customer -> abort, need to revalidate credentials
    INVALID_CREDENTIALS, // User provided invalid credentials in GarnoMex or from another system
    BATTERY_TOO_LOW, // Aborted the setup, instructed user to charge device, requires re-entered credentials
    INVALID_CREDENTIAL_FORMAT, // credentials are structurally invalid (e.g. too long/short)
    TERMINAL_CONNECTION_FAILURE, // technical problems with the terminal
    CANCELLED_BY_USER, // process cancelled by the user
    PROCESS_WAS_TERMINATED, // process was terminated internally
    GARNOMEX_ALREADY_PERSONALISED, // When PAPI is called without forcing a personalisation(e.g. client starts up after device got restored), save this as an error, the user needs to make a concious decision
    GARNOMEX_PERSONALISATION_IN_PROGRESS, // should not occur on API level
    UNKNOWN, // status code not mapped to a specific reason
    ;

    private String statusCode;

    /**
     * Status 102 wins over errorCode, which may then be null. Every other result is ignored, and
     * errorCode alone picks the reason.
     */
    public static PersonalisationFailureReason from(int result, String errorCode) {
        if(result == TerminalState.STATUS_APP_IS_OUTDATED.status) {
            var appOutdated = GARNOMEX_IS_OUTDATED;
            appOutdated.setStatusCode(errorCode);
            return appOutdated;
        }
        // A null code returns UNKNOWN without setting a status code.
        if(errorCode == null) return UNKNOWN;
        var res = switch (errorCode) {
            case "0117" -> INVALID_CREDENTIAL_FORMAT;
            case "0511" -> EMAIL_SENDING_FAILED;
            case "0512" -> EMAIL_VERIFICATION_TIMEOUT_SERVER;
            case "0614" -> INVALID_CREDENTIALS;
            case "2310" -> BATTERY_TOO_LOW;
            case "2314" -> CANCELLED_BY_USER;
            case "2316" -> GARNOMEX_ALREADY_PERSONALISED;
            default -> UNKNOWN;
        };
        // Constants are shared singletons, so the code stored here is seen through every reference
        // to that constant until the next call. For example, from(1, "9999") gives UNKNOWN with
        // getStatusCode() "9999".
        res.setStatusCode(errorCode);
        return res;
    }

    private void setStatusCode(String statusCode){
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // Prints only the status code, not the constant name, for example "statusCode= 0614" or
        // "statusCode= null".
        return "statusCode= " + statusCode;
    }
}
