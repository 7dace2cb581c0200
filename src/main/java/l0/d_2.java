package l0;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/** The display a context shows on. */
public final class d_2 {

    private d_2() {
    }

    public static Display b(Context context) {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Display display = context.getDisplay();
                if (display != null) {
                    return display;
                }
            } catch (UnsupportedOperationException noDisplay) {
                // a context not associated with a display: the window manager's default one
            }
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
