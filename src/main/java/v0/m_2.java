package v0;

import android.view.View;

/** Told the window insets of a view; returns the insets to hand on to the view. */
public interface m_2 {

    f1_2 d(View view, f1_2 insets);
}
