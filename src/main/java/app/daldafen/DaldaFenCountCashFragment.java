/*
 * Shows the cash-count step for one DaldaFen record: the calculated balance, the set balance the
 * user types, and the difference between them. t inflates the layout and keeps the three labelled
 * fields and the count button. C loads the record by the id stored under
 * "DaldaFenStepCountCashFragment.closingID", fills the fields, applies the permission and license
 * checks and ends with updateDiffField. u drops the view references. updateDiffField reads both
 * daldaFen and diffField, so it works only after C has set the record and before u clears the
 * field.
 */
package app.daldafen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import app.dialogs.ActivityTextWatcher;
import app.files2.Utility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.model.tse.UIUtility;
import app.receipt.DaldaFen;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.softwareupdate.DialogClickListener;

public class DaldaFenCountCashFragment extends androidx.fragment.app.b0_2 {
    public EditTextWithLabel calcField;
    public EditTextWithLabel setField;
    public EditTextWithLabel diffField;
    public ButtonWithScaledImage countButton;
    public DaldaFen daldaFen;

    @Override // androidx.fragment.app.Fragment
    public final View t(LayoutInflater inflater, ViewGroup viewGroup) {
        View viewInflate = inflater.inflate(R.layout.fragment_closing_run_step_countcash, viewGroup, false);
        this.calcField = (EditTextWithLabel) viewInflate.findViewById(R.id.balanceCalc);
        this.setField = (EditTextWithLabel) viewInflate.findViewById(R.id.balanceSet);
        this.diffField = (EditTextWithLabel) viewInflate.findViewById(R.id.balanceDiff);
        this.countButton = (ButtonWithScaledImage) viewInflate.findViewById(R.id.moneyCountBtn);
        return viewInflate;
    }

    @Override // androidx.fragment.app.Fragment
    public final void C(View view, Bundle bundle) {
        // -1 is the fallback id when nothing is stored under the key.
        this.daldaFen = DaldaFen.findById(G().getLong("DaldaFenStepCountCashFragment.closingID", -1));
        this.setField.setSuffixText(this.daldaFen.getCurrency());
        this.setField.setMinimumHeight(0);
        this.countButton.setOnClickListener(new DialogClickListener(6, this));
        // Balances are shown rounded to two decimal places, with the record's currency as suffix.
        this.calcField.setText(Utility.formatRounded(this.daldaFen.getBalanceCalc(), 2, Utility.twoDecimalFormat));
        this.calcField.setSuffixText(this.daldaFen.getCurrency());
        // The calculated balance and the difference are shown or hidden together, and only the
        // VIEW_CALCULATED_BALANCE permission decides which.
        if (User.currentUser().hasPermission(PermissionKey.VIEW_CALCULATED_BALANCE, PermissionAction.ALLOWED)) {
            this.calcField.setVisibility(View.VISIBLE);
            this.diffField.setVisibility(View.VISIBLE);
        } else {
            this.calcField.setVisibility(View.GONE);
            this.diffField.setVisibility(View.GONE);
        }
        // The count button is visible only when the licensed count is exactly 2 and the license
        // version is at least VERSION_3_6. In every other case it is GONE.
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
            this.countButton.setVisibility(View.VISIBLE);
        } else {
            this.countButton.setVisibility(View.GONE);
        }
        this.setField.setTextWatcher(new ActivityTextWatcher(18, this));
        // A stored set balance of zero or less shows as an empty field rather than as 0.00, so the
        // user starts typing into a blank field.
        if (this.daldaFen.getBalanceSet() > 0.0d) {
            this.setField.setText(Utility.formatRounded(this.daldaFen.getBalanceSet(), 2, Utility.twoDecimalFormat));
        } else {
            this.setField.setText("");
        }
        // The set balance can no longer be edited once the record has a receipt cart attached.
        this.setField.setIsReadonly(this.daldaFen.getReceiptCart() != null);
        updateDiffField();
    }

    @Override // androidx.fragment.app.Fragment
    public final void u() {
        this.a0 = true;
        this.calcField = null;
        this.setField = null;
        this.diffField = null;
        this.countButton = null;
    }

    /**
     * Writes the record's difference with two decimals and the currency suffix, then colors it. A
     * negative value, for example -3.20, gets the theme's controlTextColorHighlight color, while 0
     * or any positive value gets green.
     */
    public final void updateDiffField() {
        this.diffField.setText(Utility.formatRounded(this.daldaFen.getDifference(), 2, Utility.twoDecimalFormat));
        this.diffField.setSuffixText(this.daldaFen.getCurrency());
        if (this.daldaFen.getDifference() < 0.0d) {
            this.diffField.setTextColor(UIUtility.getThemeColor(H(), R.attr.controlTextColorHighlight));
        } else {
            this.diffField.setTextColor(UIUtility.getColorSafe(H(), R.color.ppm_green_normal));
        }
    }
}
