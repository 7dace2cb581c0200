package payment.driver;

import org.json.JSONObject;

/**
 * The outcome of one payment terminal operation (payment, recovery, function test), handed to a
 * ResultCallback: 1 is success; the message describes the outcome; the data is the transaction's
 * JSON (or null).
 */
public class ExecutionResult {

    public int resultCode;
    public String resultMessage;
    public JSONObject resultData;

    /** The message, "" when there is none. */
    public String getResultMessage() {
        return resultMessage == null ? "" : resultMessage;
    }
}
