/*
 * Callback for passing on an activity result's request code, result code and data.
 */
package app.model.tse;

import android.content.Intent;

public interface ActivityResultListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
