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
            Display display = context.getDisplay();
            if (display != null) {
                return display;
            }
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
