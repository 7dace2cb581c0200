/*
 * Focus handler for one row of the tip list. On any focus change, gained or lost, it highlights
 * this row's labels, resets the labels of the previously selected row to the normal color, and
 * stores this row, its labels and its tip option in the shared TipListAdapter as the current
 * selection. It then shows the gross amount plus the selected tip as the amount given.
 */
package app.cashbox.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Sounds;
import app.model.tse.UIUtility;
import app.settings3.BookingValues;
import com.brideto.cashbox.view.main.TipActivity;
import com.pepperm.cashbox.demo.R;

public final class TipFieldFocusListener implements View.OnFocusChangeListener {
	public final TextView tipLabel;

	public final TextView nameLabel;

	public final TextView favoriteView;

	public final RelativeLayout row;
	public final TipListAdapter holder;

	public TipFieldFocusListener(TipListAdapter holder, TextView nameLabel, TextView tipLabel, TextView favoriteLabel, RelativeLayout row) {
		this.holder = holder;
		this.nameLabel = nameLabel;
		this.tipLabel = tipLabel;
		this.favoriteView = favoriteLabel;
		this.row = row;
	}

	@Override
	public void onFocusChange(View view, boolean arg1) {
		TipListAdapter self3 = this.holder;
		final TipActivity activity = (TipActivity) self3.context;
		// Only gaining focus plays the sound; everything below also runs when focus is lost.
		if (arg1) {
			Sounds.soundPlayer.playSuccess();
		}
		this.nameLabel.setTextColor(UIUtility.getThemeColor(activity, R.attr.controlTextColorHighlight));
		this.tipLabel.setTextColor(UIUtility.getThemeColor(activity, R.attr.controlTextColorHighlight));
		this.favoriteView.setTextColor(UIUtility.getThemeColor(activity, R.attr.controlTextColorHighlight));
		if (self3.selectedView != null) {
			// The previous row is reset only when it is a different row, so refocusing the same
			// row keeps its highlight.
			if (self3.selectedView != this.row) {
				self3.percentView.setTextColor(UIUtility.getThemeColor(activity, R.attr.controlTextColor));
				self3.realTipView.setTextColor(UIUtility.getThemeColor(activity, R.attr.controlTextColor));
				self3.favoriteView.setTextColor(UIUtility.getThemeColor(activity, R.attr.controlTextColor));
			}
		}
		self3.selectedView = this.row;
		self3.percentView = this.nameLabel;
		self3.realTipView = this.tipLabel;
		self3.favoriteView = this.favoriteView;
		// The row's tag must hold its Integer index into items; that index picks the BookingValues
		// used for the tip amount.
		self3.selectedTip = (BookingValues) self3.items.get((Integer) row.getTag());
		double tipAmount = self3.getSelectedTipAmount();
		TipActivity tipActivity = self3.listener.activity;
		// show the base amount plus the newly selected tip
		tipActivity.updateAmountGiven(tipActivity.grossAmount + tipAmount);
	}

}
