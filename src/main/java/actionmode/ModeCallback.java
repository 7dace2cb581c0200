package actionmode;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

/**
 * Receives the life cycle of a support action mode that wraps an app's framework callback.
 */
public interface ModeCallback {
    boolean prepareActionMode(ActionMode mode, Menu menu);

    void destroyActionMode(ActionMode mode);
}
