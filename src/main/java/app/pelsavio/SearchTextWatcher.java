/*
 * Debounces typing in the PelsaVioActivity search field. Each change records non-empty text as
 * pendingCustomerNumber and reposts the activity's searchRunnable 200 ms later, so the search runs
 * only after typing pauses.
 */
package app.pelsavio;

import android.text.Editable;
import android.text.TextWatcher;

import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final PelsaVioActivity activity;

    public SearchTextWatcher(PelsaVioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable editable) {
        PelsaVioActivity activity = this.activity;
        TaskDispatcher searchRunnable = activity.searchRunnable;
        // Clearing the field leaves pendingCustomerNumber at its last non-empty value.
        if (activity.searchEditText.getText().length() > 0) {
            activity.pendingCustomerNumber = activity.searchEditText.getText().toString();
        }

        // Removing before posting cancels a run still waiting from an earlier keystroke. For
        // example, keystrokes at 0, 100 and 250 ms lead to a single run at 450 ms.
        activity.searchEditText.removeCallbacks(searchRunnable);
        activity.searchEditText.postDelayed(searchRunnable, 200L);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }
}
