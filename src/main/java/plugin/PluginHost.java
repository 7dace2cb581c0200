/*
 * Fullscreen dialog that adds nothing beyond a constructor handing the context to
 * FullscreenDialog.
 */
package plugin;

import android.content.Context;

import app.model.tse.FullscreenDialog;

public final class PluginHost extends FullscreenDialog {
    public PluginHost(Context context) {
        super(context);
    }
}
