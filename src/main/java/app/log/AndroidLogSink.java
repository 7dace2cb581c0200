/*
 * Writes each log call to Android's system log. The Log method is chosen from the value
 * BarcodeTypes.ordinal returns for the priority: 0 is info, 1 debug, 2 warning, 3 error, and
 * anything else wtf. A given throwable is passed along so its stack trace is logged. AppLogger
 * registers this sink when it finds no sinks registered.
 */
package app.log;

import android.util.Log;

import java.util.Objects;

import enums.BarcodeTypes;

public final class AndroidLogSink implements LogSink {
    @Override // app.log.LogSink
    public final void log(int i, String str, String str2, Throwable th) {
        switch (BarcodeTypes.ordinal(i)) {
            case 0:
                if (th == null) {
                    Log.i(str, str2);
                    return;
                } else {
                    Log.i(str, str2, th);
                    return;
                }
            case 1:
                if (th == null) {
                    Log.d(str, str2);
                    return;
                } else {
                    Log.d(str, str2, th);
                    return;
                }
            case 2:
                if (th == null) {
                    Log.w(str, str2);
                    return;
                } else {
                    Log.w(str, str2, th);
                    return;
                }
            case 3:
                if (th == null) {
                    Log.e(str, str2);
                    return;
                } else {
                    Log.e(str, str2, th);
                    return;
                }
            default:
                if (th == null) {
                    Log.wtf(str, str2);
                    return;
                } else {
                    Log.wtf(str, str2, th);
                    return;
                }
        }
    }

    /**
     * There is nothing to release, so close does nothing.
     */
    @Override // app.log.LogSink
    public final void close() {
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // All instances are equal and share one hash, so any instance matches another in
        // equals-based lookups such as list removal.
        if (this == obj) {
            return true;
        }
        return obj != null && AndroidLogSink.class == obj.getClass();
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Objects.hash(AndroidLogSink.class);
    }
}
