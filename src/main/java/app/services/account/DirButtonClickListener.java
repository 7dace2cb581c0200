/*
 * Handles a click on a ServicesSyncDirButton by first refreshing the button's direction text and
 * then passing the same click on to the listener the button holds.
 */
package app.services.account;

import android.view.View;

import com.brideto.cashbox.view.services.ServicesSyncDirButton;

public final class DirButtonClickListener implements View.OnClickListener {
    public final ServicesSyncDirButton button;
    public final int action;

    public DirButtonClickListener(ServicesSyncDirButton button, int action) {
        this.action = action;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                this.button.updateDirectionText();
                // The listener is read from the button at click time, so one set after this object
                // was built is still reached; when it is null the click simply ends after the text
                // update.
                View.OnClickListener listener = this.button.onClickListener;
                if (listener != null) {
                    listener.onClick(view);
                }
                return;
            }
            default: {
                this.button.updateDirectionText();
                View.OnClickListener listener = this.button.onClickListener;
                if (listener != null) {
                    listener.onClick(view);
                }
                return;
            }
        }
    }

}
