package viewcompat;

import android.view.View;
import android.view.WindowInsets;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import java.util.WeakHashMap;

/**
 * View helpers: one property animator per view, and the window insets listener of a view.
 */
public final class ViewHelper {
    /** The animator handed out for each view, kept while the view lives. */
    public static final WeakHashMap<View, ViewPropertyAnimatorCompat> ANIMATORS = new WeakHashMap<>();

    private ViewHelper() {
    }

    public static ViewPropertyAnimatorCompat animate(View view) {
        ViewPropertyAnimatorCompat animator = ANIMATORS.get(view);
        if (animator == null) {
            animator = ViewCompat.animate(view);
            ANIMATORS.put(view, animator);
        }
        return animator;
    }

    /** Hands the view's window insets to listener; a null listener removes it. */
    public static void setListener(View view, final v0.m_2 listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                v0.f1_2 result = listener.d(v, new v0.f1_2(insets));
                return result != null ? result.b : null;
            }
        });
    }
}
