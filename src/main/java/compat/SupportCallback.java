package compat;

import androidx.appcompat.view.ActionMode;

/**
 * The activity told about the support action modes it starts and finishes.
 */
public interface SupportCallback {
    void onSupportActionModeFinished(ActionMode mode);
}
