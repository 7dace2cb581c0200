/*
 * Contract for starting a scan from a given context, with the CodeListener meant to receive the
 * resulting codes.
 */
package scanner;

import android.content.Context;

public interface ScanTrigger {
    void triggerScan(Context context, CodeListener listener);
}
