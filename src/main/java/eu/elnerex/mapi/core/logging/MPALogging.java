package eu.elnerex.mapi.core.logging;

import android.util.Log;

/**
 * Debug log of the payment API: writes its messages to the Android log under the tag "MPA".
 */
public final class MPALogging {
    private static final String TAG = "MPA";

    private MPALogging() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(String message, Throwable throwable) {
        Log.d(TAG, String.valueOf(message), throwable);
    }
}
