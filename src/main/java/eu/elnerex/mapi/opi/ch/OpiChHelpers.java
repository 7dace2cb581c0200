/*
 * Static helpers for the terminal state machines in this package. They decode small integer codes
 * into names or numbers, give shortcuts for building strings and maps, and add steps to a
 * LogRequest builder: the terminal's protocol, then a response's overall result, then the type
 * before an ElkLogger sends it. Several methods only forward to another helper. The code decoders
 * reject unknown codes with throw null, which raises NullPointerException; resultName instead
 * returns a fallback string. No state is kept.
 */
package eu.elnerex.mapi.opi.ch;

import app.files2.Message2;
import app.log.AppLogger;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;
import enums.BarcodeTypes;

import java.util.HashMap;


public abstract class OpiChHelpers {

    // Maps 1..4 to -1, 0, 2, 3; any other value is rejected
    public static int orientationFromLegacy(int legacy) {
        switch (legacy) {
            case 1:
                return -1;
            case 2:
                return 0;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                // throw null raises a NullPointerException, so a legacy value such as 0 or 5 fails
                // here instead of getting a default orientation.
                throw null;
        }
    }

    /**
     * Matches exact, case-sensitive names to codes 1 to 5, e.g. "PRESET_GLOBAL" gives 3. A null
     * name throws NullPointerException before any comparison, and a lower-case "none" falls
     * through to the IllegalArgumentException below.
     */
    public static int tareTypeFromString(String tareType) {
        if (tareType == null)
            throw new NullPointerException("Name is null");

        if (tareType.equals("MANUAL_WEIGHED"))
            return 1;
        if (tareType.equals("MANUAL_USER_ENTRY"))
            return 2;
        if (tareType.equals("PRESET_GLOBAL"))
            return 3;
        if (tareType.equals("PRESET_PRODUCT"))
            return 4;
        if (tareType.equals("NONE"))
            return 5;

        throw new IllegalArgumentException("No enum constant com.brideto.commonslib.model.devices.scale.TareType." + tareType);
    }

    public static LogRequest.LogRequestBuilder addTerminalProtocol(ExternalTerminal terminal, LogRequest.LogRequestBuilder builder) {
        return builder.protocol(terminal.terminalType().toString());
    }

    /**
     * Records the response's overall result value as the action result and returns the same
     * builder; the status and startup machines chain this after the protocol step.
     */
    public static LogRequest.LogRequestBuilder addResponseResult(ServiceResponse response, LogRequest.LogRequestBuilder builder) {
        return builder.terminal_action_result(response.overallResultType().value());
    }

    /**
     * Builds the text in the caller's StringBuilder, which keeps it afterwards. An IOException
     * with message "closed" and msg ": " appends "class java.io.IOException: closed". The text is
     * logged under tag, and a new error Message2 is returned whatever the exception was.
     */
    public static Message2 failWithException(Exception exception, StringBuilder sb, String msg, String tag) {
        sb.append(exception.getClass().toString());
        sb.append(msg);
        sb.append(exception.getMessage());
        AppLogger.wtfTagged(tag, sb.toString());
        return Message2.newError();
    }

    /**
     * Puts str first, then str2, with the ints autoboxed into the raw map; if both keys are equal,
     * i2 replaces i.
     */
    public static void putTwoEntries(int i, HashMap map, String str, int i2, String str2) {
        map.put(str, i);
        map.put(str2, i2);
    }

    /**
     * Interleaves the values as str, i, str2, i2, str3, so (7, 9, "a", "-", "b") gives "a7-9b".
     */
    public static String joinWithNumbers(int i, int i2, String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(str2);
        sb.append(i2);
        sb.append(str3);
        return sb.toString();
    }

    public static String concatStrings(String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        return sb.toString();
    }

    /**
     * The caller's builder keeps both strings, and the return value is its whole content, not only
     * the two strings.
     */
    public static String appendTwoStrings(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static String appendIntAndString(StringBuilder sb, int i, String str) {
        sb.append(i);
        sb.append(str);
        return sb.toString();
    }

    /**
     * Returns the builder rather than a String, so the caller can keep appending.
     */
    public static StringBuilder concatThreeStrings(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        sb.append(str3);
        return sb;
    }

    /**
     * Stamps the log type onto the caller's builder, which keeps it, then builds the request and
     * hands it to the logger.
     */
    public static void logTerminalAction(LogRequest.LogRequestBuilder builder, LogType logType, ElkLogger logger) {
        logger.log(builder.type(logType).build());
    }

    /**
     * Forwards unchanged to addResponseResult; withTerminalInfo, logRequest, sendLog and appendAll
     * forward the same way.
     */
    public static LogRequest.LogRequestBuilder addResponse(ServiceResponse response, LogRequest.LogRequestBuilder builder) {
        return addResponseResult(response, builder);
    }

    public static LogRequest.LogRequestBuilder withTerminalInfo(ExternalTerminal terminal, LogRequest.LogRequestBuilder builder) {
        return addTerminalProtocol(terminal, builder);
    }

    public static void logRequest(LogRequest.LogRequestBuilder builder, LogType logType, ElkLogger logger) {
        logTerminalAction(builder, logType, logger);
    }

    public static void sendLog(LogRequest.LogRequestBuilder builder, LogType logType, ElkLogger logger) {
        logTerminalAction(builder, logType, logger);
    }

    public static void appendAll(StringBuilder sb, String str, String str2, String str3, String str4) {
        appendFourStrings(sb, str, str2, str3, str4);
    }

    public static void appendFourStrings(StringBuilder sb, String str, String str2, String str3, String str4) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        sb.append(str4);
    }

    /**
     * Maps 1 to 9 onto NONE through CENTER_Y in the order listed; any other value raises
     * NullPointerException.
     */
    public static String alignmentName(int i) {
        switch (i) {
            case 1:
                return "NONE";
            case 2:
                return "LEFT";
            case 3:
                return "TOP";
            case 4:
                return "RIGHT";
            case 5:
                return "BOTTOM";
            case 6:
                return "BASELINE";
            case 7:
                return "CENTER";
            case 8:
                return "CENTER_X";
            case 9:
                return "CENTER_Y";
            default:
                throw null;
        }
    }

    public static String keyboardTypeName(int i) {
        if (i == 1)
            return "NO_HARDWARE_KEYBOARD";
        if (i == 2)
            return "NUMERIC_HARDWARE_KEYBOARD";
        if (i == 3)
            return "FULL_HARDWARE_KEYBOARD";
        throw null;
    }

    public static String messageTypeName(int i) {
        if (i == 1)
            return "SUCCESS";
        if (i == 2)
            return "WARNING";
        if (i == 3)
            return "ERROR";
        throw null;
    }

    public static String orientationName(int i) {
        if (i == 1)
            return "PORTRAIT";
        if (i == 2)
            return "LANDSCAPE";
        if (i == 3)
            return "LANDSCAPE_REVERSE";
        if (i == 4)
            return "PORTRAIT_REVERSE";
        throw null;
    }

    public static String permissionName(int i) {
        if (i == 1)
            return "REQUESTED";
        if (i == 2)
            return "GRANTED";
        if (i == 3)
            return "REVOKED";
        if (i == 4)
            return "DENIED";
        throw null;
    }

    public static String lockStateName(int i) {
        if (i == 1)
            return "NOT_LOCKED";
        if (i == 2)
            return "LOCK_REQUESTED_WAIT_FOR_CALLBACK";
        if (i == 3)
            return "LOCK_GRANTED";
        if (i == 4)
            return "LOCKED_FOREIGN";
        if (i == 5)
            return "LOCK_DENIED";
        throw null;
    }

    /**
     * An unknown code such as 0 or 4 returns the four-character string "null", not a null
     * reference.
     */
    public static String resultName(int i) {
        if (i == 1)
            return "SUCCESS";
        if (i == 2)
            return "WARNING";
        if (i == 3)
            return "ERROR";
        return "null";
    }

    /**
     * Scans the codes from BarcodeTypes.values(3) and returns the first whose keyboardTypeName
     * equals name exactly; a null name or no match gives 1. Each listed code goes through
     * keyboardTypeName, which throws for anything outside 1 to 3.
     */
    public static int parseKeyboardType(String name) {
        if (name != null) {
            for (int type : BarcodeTypes.values(3))
                if (keyboardTypeName(type).equals(name))
                    return type;
        }
        return 1;
    }
}
