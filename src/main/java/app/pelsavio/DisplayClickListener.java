/*
 * Click handler for a PelsaVioDisplayView, with kind choosing the action. Kinds 0 and 1 fetch a
 * FragmentManager from the view's activityRef and call N on the background or item selection
 * dialog with it. Any other kind calls onCancel on the view's onItemClickedListener.
 */
package app.pelsavio;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.brideto.cashbox.view.pelsavio.PelsaVioDisplayView;

public final class DisplayClickListener implements View.OnClickListener {
    public final int kind;
    public final PelsaVioDisplayView view;

    public DisplayClickListener(PelsaVioDisplayView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default: {
                // The listener is read from the view at click time, so one assigned later is still
                // used. If it is null, the click does nothing.
                final ResultCallback listener = this.view.onItemClickedListener;
                if (listener != null) {
                    listener.onCancel();
                }
            } break;

            case 0: {
                PelsaVioDisplayView displayView = this.view;
                // When activityRef.get() returns null, the click is ignored. Otherwise the result
                // is cast to FragmentManager.
                FragmentManager fragmentManager = (FragmentManager) displayView.activityRef.get();
                if (fragmentManager != null) {
                    // This tag differs from the one used in kind 1, so the two dialogs go in under
                    // separate names.
                    displayView.backgroundSelectionDialog.N(fragmentManager, "PelsaVioDisplayView.ImageSelectionDialog.Background");
                }
            } break;

            case 1: {
                PelsaVioDisplayView displayView = this.view;
                FragmentManager fragmentManager = (FragmentManager) displayView.activityRef.get();
                if (fragmentManager != null) {
                    displayView.itemSelectionDialog.N(fragmentManager, "PelsaVioDisplayView.ImageSelectionDialog.Item");
                }
            } break;
        }
    }
}
