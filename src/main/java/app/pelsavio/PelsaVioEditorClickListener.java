/*
 * Handles the editor's two buttons. Id 0 delegates to handleButtonClick; any other id saves the
 * display view's layout data into the customer group, cleans the database caches and closes the
 * editor.
 */
package app.pelsavio;

import android.view.View;

import app.database.DBManager;

import com.brideto.cashbox.view.pelsavio.PelsaVioEditorActivity;

public final class PelsaVioEditorClickListener implements View.OnClickListener {
    private final int actionId;
    private final PelsaVioEditorActivity activity;

    public PelsaVioEditorClickListener(PelsaVioEditorActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int actionId = this.actionId;
        PelsaVioEditorActivity activity = this.activity;
        if (actionId == 0) {
            int i = PelsaVioEditorActivity.DEFAULT_FLAG;
            activity.handleButtonClick();
        } else {
            // Saved before finish, while the display view still holds the edited layout.
            activity.customerGroup.setLayoutData(activity.displayView.getLayoutData());
            DBManager.cleanupCaches();
            activity.finish();
        }
    }
}
