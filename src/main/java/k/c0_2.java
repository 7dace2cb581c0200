package k;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/** Base of the app's dialogs, on top of {@link AppCompatDialog}; FullscreenDialog builds on it. */
public class c0_2 extends AppCompatDialog {

    public c0_2(Context context, int theme) {
        super(context, theme);
    }
}
