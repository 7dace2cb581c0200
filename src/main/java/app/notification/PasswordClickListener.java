/*
 * Click handler for a PasswordActivity: kind 0 shows the password hint as an info toast, and any
 * other kind cancels the activity.
 */
package app.notification;

import android.view.View;

import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.general.PasswordActivity;
import com.pepperm.cashbox.demo.R;

public final class PasswordClickListener implements View.OnClickListener {
    public final int kind;
    public final PasswordActivity activity;

    public PasswordClickListener(PasswordActivity paramPasswordActivity, int paramInt) {
        this.kind = paramInt;
        this.activity = paramPasswordActivity;
    }

    @Override
    public void onClick(View paramView) {
        PasswordActivity passwordActivity = activity;
        switch (kind) {
            default:
                passwordActivity.cancel();
                return;
            case 0:
                break;
        }
        // The hint is a string resource id from the launching intent's "pwhint" extra; without
        // that extra the id 0 is looked up, which is no valid resource.
        AppUtils.showToastMessage(passwordActivity, R.drawable.info, passwordActivity.getString(R.string.lbl_password), passwordActivity.getString(passwordActivity.getIntent().getIntExtra("pwhint", 0)), 0, false);
    }
}
