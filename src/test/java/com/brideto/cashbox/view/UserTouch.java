package com.brideto.cashbox.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

/**
 * What a user's finger does, for every screen's test: it reaches only a view that is shown, has a size
 * and lies inside its window (or in a view that scrolls), so a hidden or 0 px control fails the test.
 */
public final class UserTouch {

    private UserTouch() {
    }

    /** Runs what is queued and lays the view's window out again at its size (1280 x 800 before the first layout). */
    public static void idle(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = view.getRootView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1280;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /** Fails unless a user can see and reach the view. */
    public static void assertReachable(View view) {
        idle(view);
        String name = name(view);
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " is " + view.getWidth() + "x" + view.getHeight() + " px",
                view.getWidth() > 0 && view.getHeight() > 0);
        if (!scrolls(view)) {
            View root = view.getRootView();
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(name + " lies outside the window at " + at[0] + "," + at[1],
                    at[0] < root.getWidth() && at[1] < root.getHeight()
                            && at[0] + view.getWidth() > 0 && at[1] + view.getHeight() > 0);
        }
    }

    /** Clicks the view as a finger does, once it can be reached. */
    public static void click(View view) {
        assertReachable(view);
        view.performClick();
        idle(view);
    }

    /** Taps a field, types the text into it and lets the screen react. */
    public static void type(EditText field, String text) {
        assertReachable(field);
        field.requestFocus();
        field.setText(text);
        idle(field);
    }

    private static boolean scrolls(View view) {
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof AbsListView
                    || p.getClass().getName().endsWith("RecyclerView")) {
                return true;
            }
        }
        return false;
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noId) {
            return view.getClass().getSimpleName();
        }
    }
}
