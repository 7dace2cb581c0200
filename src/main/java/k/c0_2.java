package k;

import android.content.Context;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatDialog;

/**
 * Base of the app's dialogs, on top of {@link AppCompatDialog}; FullscreenDialog builds on it.
 * A back press goes to the handlers added to its back press dispatcher; without an enabled one the
 * dialog handles it as a plain dialog does (it is cancelled).
 */
public class c0_2 extends AppCompatDialog {

    private final OnBackPressedDispatcher backPressedDispatcher = new OnBackPressedDispatcher(() -> super.onBackPressed());
    private final BackPresses backPresses = new BackPresses(backPressedDispatcher);

    public c0_2(Context context, int theme) {
        super(context, theme);
    }

    /** The back press dispatcher of this dialog, under the names the dialogs use. */
    public final BackPresses getOnBackPressedDispatcher() {
        return backPresses;
    }

    @Override
    public void onBackPressed() {
        backPressedDispatcher.onBackPressed();
    }

    /** Adds back press handlers to a dialog's dispatcher; they stay for the dialog's life. */
    public static final class BackPresses {

        private final OnBackPressedDispatcher dispatcher;

        BackPresses(OnBackPressedDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public void addCallback(OnBackPressedCallback callback) {
            dispatcher.addCallback(callback);
        }

        public void a(OnBackPressedCallback callback) {
            addCallback(callback);
        }
    }
}
