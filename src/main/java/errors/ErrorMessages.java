package errors;

import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;

/**
 * Error results for failures inside the app (not the user's doing).
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /** Logs logText under the tag and returns an error whose text is the given resource string. */
    public static Message2 createRuntimeRequest(int textResId, String tag, String logText) {
        AppLogger.errorTagged(tag, logText);
        Message2 message = Message2.newError();
        message.setText(DbUtility.resolveResourceString(DbUtility.resources, textResId));
        return message;
    }
}
