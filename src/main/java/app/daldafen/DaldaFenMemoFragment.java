/*
 * Memo-text step of the closing-run creation screen. t inflates fragment_closing_run_step_memotext
 * and finds the input, and C then wires the input and fills it, so t must run first; u sets a0 and
 * drops the reference.
 */
package app.daldafen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.dialogs.ActivityTextWatcher;

public class DaldaFenMemoFragment extends androidx.fragment.app.b0_2
{
    public EditText memoTextInput;

    @Override
    public final void C(View view, Bundle savedInstanceState)
    {
        // The watcher is attached before setText, so it also sees the prefilled text.
        memoTextInput.addTextChangedListener(new ActivityTextWatcher(19, this));
        // Prefilled from the "DaldaFenMemoFragment.displayText" entry, or empty when that entry
        // is absent.
        memoTextInput.setText(G().getString("DaldaFenMemoFragment.displayText", ""));
    }

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container)
    {
        View innerView = inflater.inflate(com.pepperm.cashbox.demo.R.layout.fragment_closing_run_step_memotext, container, false);
        memoTextInput = innerView.findViewById(com.pepperm.cashbox.demo.R.id.memoTextInput);

        return innerView;
    }

    @Override
    public final void u()
    {
        a0 = true;
        memoTextInput = null;
    }

}
