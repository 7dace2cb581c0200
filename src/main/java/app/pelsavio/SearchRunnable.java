/*
 * Runnable that calls performSearch on the activity's search field each time it runs.
 */
package app.pelsavio;

import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;

public final class SearchRunnable implements Runnable {
    public final PelsaVioActivity activity;
    public SearchRunnable(PelsaVioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.searchEditText.performSearch();
    }
}
