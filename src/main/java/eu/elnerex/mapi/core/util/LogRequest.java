/*
 * Holds one log entry's transaction and terminal-action fields and renders them as a run of
 * JSON-style "name": "value", pairs. Instances come from the nested builder, whose unset fields
 * stay null and are left out of the output. toString first calls appendFailureReason, which writes
 * a failure-reason pair when a result is not success, reads abort flags held in static fields of
 * ElkLogger, calls ElkLogger.resetAbort(), and rewrites that result to "failure". It then reflects
 * over every declared field, so a field added to the class appears in the output with no other
 * change.
 */
package eu.elnerex.mapi.core.util;

import eu.elnerex.mapi.core.requests.ResultState;

import java.lang.reflect.Field;
import java.util.Locale;

import text.util.StringUtils;

public class LogRequest {

    /**
     * Field names are written verbatim as output keys by toString, so renaming a field changes the
     * logged key.
     */
    private String transaction_type;
    private String terminal_action_type;
    private String transaction_result;
    private String terminal_action_result;
    private String protocol;
    private String stackTrace;
    /**
     * Selects which result appendFailureReason reports, and its lowercased toString() forms the
     * prefix of the failure-reason key.
     */
    private LogType type;
    private LogStatus terminal_action_status;
    private LogStatus transaction_status;
    private String message;
    private String exception_request_type;

    /**
     * Arguments are positional and mostly String, so swapping two of them still compiles but logs
     * each value under the wrong key; build() passes them in exactly this order.
     */
    public LogRequest(String transaction_type, String terminal_action_type, String transaction_result, String terminal_action_result, String protocol, String stackTrace, LogType type, LogStatus terminal_action_status, LogStatus transaction_status, String message, String exception_request_type) {
        this.transaction_type = transaction_type;
        this.terminal_action_type = terminal_action_type;
        this.transaction_result = transaction_result;
        this.terminal_action_result = terminal_action_result;
        this.protocol = protocol;
        this.stackTrace = stackTrace;
        this.type = type;
        this.terminal_action_status = terminal_action_status;
        this.transaction_status = transaction_status;
        this.message = message;
        this.exception_request_type = exception_request_type;
    }

    public String getException_request_type() {
        return exception_request_type;
    }

    public String getMessage() {
        return message;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getTerminal_action_result() {
        return terminal_action_result;
    }

    public LogStatus getTerminal_action_status() {
        return terminal_action_status;
    }

    public String getTerminal_action_type() {
        return terminal_action_type;
    }

    public String getTransaction_result() {
        return transaction_result;
    }

    public LogStatus getTransaction_status() {
        return transaction_status;
    }

    public String getTransaction_type() {
        return transaction_type;
    }

    public LogType getType() {
        return type;
    }

    @Override
    public String toString() {

        // appendFailureReason must run before the field loop, so that it sees the original result
        // and the loop then logs the rewritten "failure" value.
        StringBuilder builder = new StringBuilder();
        appendFailureReason(builder);
        // getDeclaredFields returns only this class's own fields, in an order the Java platform
        // does not specify, so consumers cannot rely on key order. The output has no enclosing
        // braces and ends with a trailing comma; for example, a message of "Card Read" with every
        // other field null gives "message": "card read",.
        Field[] declaredFields = this.getClass().getDeclaredFields();
        for (Field declaredField : declaredFields) {
            try {
                // Fields with null value should not be logged
                Object fieldContent = declaredField.get(this);
                if (fieldContent == null) {
                    continue;
                }
                String fieldValue = fieldContent.toString();
                // Empty strings are skipped as well, so an empty message produces no key at all.
                if (StringUtils.isNotEmpty(fieldValue)) {
                    // A value such as {"A":1} is written as "name":{"a":1}, which makes it a
                    // nested object whose own keys are also lowercased.
                    if (fieldValue.startsWith("{") && fieldValue.endsWith("}")) {
                        // values in braces are appended unquoted and in lowercase
                        builder.append("\"");
                        builder.append(declaredField.getName());
                        builder.append("\":");
                        builder.append(fieldValue.toLowerCase(Locale.ROOT));
                        builder.append(",");
                    } else if ("stackTrace".equals(declaredField.getName())) {
                        // the stack trace is logged as is, without any case conversion
                        builder.append("\"");
                        builder.append(declaredField.getName());
                        builder.append("\": \"");
                        builder.append(fieldValue);
                        builder.append("\",");
                    } else {
                        // Every other value is quoted and lowercased, enums included, so a
                        // LogStatus appears as its lowercased toString().
                        builder.append("\"");
                        builder.append(declaredField.getName());
                        builder.append("\": \"");
                        builder.append(fieldValue.toLowerCase(Locale.ROOT));
                        builder.append("\",");
                    }
                }
            } catch (IllegalAccessException e) {
            }
        }
        return builder.toString();
    }

    /**
     * Fires when either result is non-empty and is not "success" in any letter case. Because &&
     * binds tighter than ||, each result is checked as its own pair, so one failing result is
     * enough even when the other is success.
     */
    private void appendFailureReason(StringBuilder builder) {
        if (StringUtils.isNotEmpty(this.transaction_result) && !"success".equalsIgnoreCase(this.transaction_result) ||
                (StringUtils.isNotEmpty(this.terminal_action_result) && !"success".equalsIgnoreCase(this.terminal_action_result))) {
            // The reason comes from the field that matches type, not necessarily the one that
            // failed: any type other than TRANSACTION reports terminal_action_result.
            String failureReason = LogType.TRANSACTION.equals(type) ? this.transaction_result.toLowerCase(Locale.ROOT) : this.terminal_action_result.toLowerCase(Locale.ROOT);
            // For example, if type prints as TRANSACTION and transaction_result is "Declined",
            // this writes "transaction_failure_reason": "declined" and leaves the closing quote
            // for later.
            builder.append("\"").append(this.type.toString().toLowerCase(Locale.ROOT)).append("_failure_reason\": \"")
                    .append(failureReason);
            // An aborted reason gets two suffixes from ElkLogger's static flags. For example,
            // abortOnNewConnection true with abortByMerchant false appends " on new connection by
            // customer".
            if (ResultState.ABORTED.toString().equalsIgnoreCase(failureReason)) {
                String abortStringAddition = ElkLogger.abortOnNewConnection ? " on new connection" : " on same connection";
                builder.append(abortStringAddition);
                abortStringAddition = ElkLogger.abortByMerchant ? " by merchant" : " by customer";
                builder.append(abortStringAddition);
            }
            builder.append("\",");
            // The chosen result is overwritten with "failure" so the field loop logs that value.
            // Because this changes the object, a second toString call would report "failure"
            // itself as the reason.
            if (LogType.TRANSACTION.equals(type)) {
                this.transaction_result = "failure";
            } else {
                this.terminal_action_result = "failure";
            }
            // Called only when a failure pair was written, and only after both abort flags have
            // been read.
            ElkLogger.resetAbort();
        }
    }

    /**
     * Entry point for building instances; any field not set on the builder stays null and is
     * omitted by toString.
     */
    public static LogRequestBuilder builder() {
        return new LogRequestBuilder();
    }

    public static class LogRequestBuilder {
        private String transaction_type;
        private String terminal_action_type;
        private String transaction_result;
        private String terminal_action_result;
        private String protocol;
        private String stackTrace;
        private LogType type;
        private LogStatus terminal_action_status;
        private LogStatus transaction_status;
        private String message;
        private String exception_request_type;

        public LogRequestBuilder() {
        }

        /**
         * Each call creates a new LogRequest from the builder's current values. The builder can be
         * reused, and later setter calls do not change instances already built.
         */
        public LogRequest build() {
            return new LogRequest(transaction_type, terminal_action_type, transaction_result, terminal_action_result,
                    protocol, stackTrace, type, terminal_action_status, transaction_status, message,
                    exception_request_type);
        }

        /**
         * Setters store the value without checks and return this for chaining; setting the same
         * field twice keeps the last value.
         */
        public LogRequestBuilder exception_request_type(String exception_request_type) {
            this.exception_request_type = exception_request_type;
            return this;
        }

        public LogRequestBuilder message(String message) {
            this.message = message;
            return this;
        }

        public LogRequestBuilder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public LogRequestBuilder stackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
            return this;
        }

        public LogRequestBuilder terminal_action_result(String terminal_action_result) {
            this.terminal_action_result = terminal_action_result;
            return this;
        }

        public LogRequestBuilder terminal_action_status(LogStatus terminal_action_status) {
            this.terminal_action_status = terminal_action_status;
            return this;
        }

        public LogRequestBuilder terminal_action_type(String terminal_action_type) {
            this.terminal_action_type = terminal_action_type;
            return this;
        }

        /**
         * Debug text only: it lists every builder field including nulls, unlike
         * LogRequest.toString, and applies no lowercasing.
         */
        @Override
        public String toString() {
            // @formatter:off
            return "LogRequest.LogRequestBuilder("
                    + "transaction_type=" + this.transaction_type
                    + ", terminal_action_type=" + this.terminal_action_type
                    + ", transaction_result=" + this.transaction_result
                    + ", terminal_action_result="
                    + this.terminal_action_result
                    + ", protocol=" + this.protocol
                    + ", stackTrace=" + this.stackTrace
                    + ", type=" + this.type
                    + ", terminal_action_status=" + this.terminal_action_status
                    + ", transaction_status=" + this.transaction_status
                    + ", message=" + this.message
                    + ", exception_request_type=" + this.exception_request_type
                    + ")";
            // @formatter:on
        }

        public LogRequestBuilder transaction_result(String transaction_result) {
            this.transaction_result = transaction_result;
            return this;
        }

        public LogRequestBuilder transaction_status(LogStatus transaction_status) {
            this.transaction_status = transaction_status;
            return this;
        }

        public LogRequestBuilder transaction_type(String transaction_type) {
            this.transaction_type = transaction_type;
            return this;
        }

        public LogRequestBuilder type(LogType type) {
            this.type = type;
            return this;
        }
    }
}
