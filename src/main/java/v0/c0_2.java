package v0;

import android.view.View;

/** View helpers. */
public final class c0_2 {

    private c0_2() {
    }

    /** Lets the listener handle the window insets that reach the view (null removes it). */
    public static void h(View view, m_2 listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.d(v, new f1_2(insets)).b);
        view.requestApplyInsets();
    }
}
