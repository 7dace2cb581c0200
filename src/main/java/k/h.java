package k;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities, on top of {@link AppCompatActivity}; BaseActivity builds on it.
 * It gives the activity's back press dispatcher under the names the screens use.
 */
public class h extends AppCompatActivity {

    /** The back press dispatcher of this activity. */
    public final OnBackPressedDispatcher getBackPressDispatcher() {
        return getOnBackPressedDispatcher();
    }

    /** Registers back press handlers with this activity, for as long as it lives. */
    public final BackPresses h() {
        return new BackPresses(this);
    }

    /** Adds back press handlers to an activity's dispatcher, bound to the activity's lifecycle. */
    public static final class BackPresses {

        private final h activity;

        BackPresses(h activity) {
            this.activity = activity;
        }

        public void a(OnBackPressedCallback callback) {
            activity.getOnBackPressedDispatcher().addCallback(activity, callback);
        }
    }
}
