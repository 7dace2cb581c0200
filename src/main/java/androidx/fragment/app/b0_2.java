package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments, on top of {@link Fragment}. A fragment overrides the short-named
 * steps: s (create), t (create the view), C (view created), y (resume), x (pause), u (view
 * destroyed) and q (activity result). Each step sets a0 to tell that it ran. c0 holds the view
 * that t made.
 */
public class b0_2 extends Fragment {

    /** Set by each lifecycle step of the fragment. */
    public boolean a0;
    /** The fragment's view, as made by t; null before and after the view's life. */
    public View c0;
    /** Set while the fragment's view is postponed in a running back navigation. */
    public boolean C;
    /** The fragment's view container, once attached. */
    public ViewGroup b0;
    /**
     * The lifecycle state: -1 while only constructed, 0 once attached, 1 once created; steps
     * that must run before the fragment is created check it.
     */
    public int e = -1;
    /** Steps queued until the fragment is attached; those that are Runnables run in order on attach. */
    public final java.util.ArrayList p0 = new java.util.ArrayList();
    /** The arguments of the fragment, as given when it was created. */
    public Bundle u;

    // --- lifecycle steps, overridden by the fragments ---

    public void s(Bundle savedInstanceState) {
        a0 = true;
    }

    public View t(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void C(View view, Bundle savedInstanceState) {
    }

    public void y() {
        a0 = true;
    }

    public void x() {
        a0 = true;
    }

    public void u() {
        a0 = true;
    }

    public void q(int requestCode, int resultCode, Intent data) {
        a0 = true;
    }

    // --- access to the host ---

    /** The context of the host; the fragment must be attached. */
    public final Context H() {
        return requireContext();
    }

    /** The host activity; the fragment must be attached. */
    public final FragmentActivity F() {
        return requireActivity();
    }

    /** The host activity, or null when not attached. */
    public final FragmentActivity e() {
        return getActivity();
    }

    /** The context of the host, or null when not attached. */
    public final Context g() {
        return getContext();
    }

    /** The arguments given to the fragment; they must be set. */
    public final Bundle G() {
        return requireArguments();
    }

    /** A resource text; the fragment must be attached. */
    public final void K(Bundle args) {
        setArguments(args);
    }

    public final String j(int resId) {
        return getString(resId);
    }

    /** True while the fragment is added to its activity. */
    public final boolean m() {
        return isAdded();
    }

    // --- the Fragment callbacks hand on to the steps ---

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        e = 0;
        for (Object step : p0) {
            if (step instanceof Runnable) {
                ((Runnable) step).run();
            }
        }
        p0.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        u = getArguments();
        e = 1;
        s(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        b0 = container;
        c0 = t(inflater, container);
        return c0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        C(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        y();
    }

    @Override
    public void onPause() {
        super.onPause();
        x();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        u();
        c0 = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        q(requestCode, resultCode, data);
    }
}
