/*
 * Pairs each overall result constant with the exact string used for it on the wire. findByValue
 * goes from a string back to a constant, and value() goes from a constant to its string.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

public enum OverallResultType {

    SUCCESS ("Success"),
    FAILURE ("Failure"),
    PRINT_LAST_TICKET("PrintLastTicket"),
    DEVICE_UNAVAILABLE ("DeviceUnavailable"),
    MANAGEMENT ("Management"),
    ABORTED ("Aborted"),
    TIMED_OUT("TimedOut"),
    FORMAT_ERROR("FormatError"),
    PARSING_ERROR("ParsingError"),
    VALIDATION_ERROR("ValidationError"),
    MISSING_MANDATORY_DATA("MissingMandatoryData"),
    LOGGEDOUT("Loggedout"),
    TERMINAL_ALREADY_ACTIVATED("AlreadyActivated");

    private String value;

    OverallResultType(String value) {
        this.value = value;
    }

    public static Optional<OverallResultType> findByValue(String targetTypeString) {
        for(OverallResultType v : values()) {
            // The match is exact and case-sensitive, so "success" gives an empty Optional. The
            // stored value is the receiver of equals, so a null argument also gives empty rather
            // than throwing.
            if( v.value().equals(targetTypeString) ) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }
    public String value() {
        return value;
    }
}
