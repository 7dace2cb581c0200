package androidx.fragment.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's dialog fragments, on top of {@link DialogFragment}. Like b0_2, a dialog
 * overrides the short-named steps: s (create), t (create the view), C (view created), A (start),
 * M (create the dialog) and z (save state). s may set w0 (the style) and x0 (the theme), which
 * apply once it has run.
 */
public class t_2 extends DialogFragment {

    /** The dialog style (DialogFragment.STYLE_*), as s sets it. */
    public int w0 = STYLE_NORMAL;
    /** The dialog theme, 0 for the default, as s sets it. */
    public int x0 = 0;

    // --- steps, overridden by the dialogs ---

    public void s(Bundle savedInstanceState) {
    }

    public View t(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void C(View view, Bundle savedInstanceState) {
    }

    public void A() {
    }

    public Dialog M() {
        return super.onCreateDialog(null);
    }

    public void z(Bundle outState) {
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

    /** The arguments given to the fragment; they must be set. */
    public final Bundle G() {
        return requireArguments();
    }

    /** Sets the arguments the dialog reads when it is created. */
    public final void K(Bundle args) {
        setArguments(args);
    }

    /** Shows the dialog, added to the fragment manager under the tag. */
    public final void N(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    /** Dismisses the dialog; allowStateLoss lets it happen after the state was saved. */
    public final void L(boolean allowStateLoss, boolean fromOnDismiss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    // --- the DialogFragment callbacks hand on to the steps ---

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s(savedInstanceState);
        setStyle(w0, x0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return t(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        C(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        A();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return M();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        z(outState);
    }
}
