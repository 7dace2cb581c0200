package ui.xml.stream;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates layout resources with the context of a view that is already on screen.
 */
public final class ViewInflater {

    private ViewInflater() {
    }

    /**
     * Inflates layoutRes with the context of contextView; root supplies the layout parameters and
     * takes the new view only when attachToRoot is true.
     */
    public static View inflate(View contextView, int layoutRes, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(contextView.getContext()).inflate(layoutRes, root, attachToRoot);
    }
}
