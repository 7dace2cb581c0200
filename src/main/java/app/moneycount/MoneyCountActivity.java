/*
 * A fullscreen money-count dialog that shows the PriceLine items of a TypedHolder in a list
 * through MoneyCountAdapter, with a total-sum label below and OK and delete buttons handled by
 * MoneyCountClickListener. onCreate inflates the layout, wires the buttons, stores a
 * ChangeCallback built with this dialog in the holder, sets the adapter and shows the first total.
 * updateTotal needs onCreate to have run, since totalSumView is only assigned there. onStart saves
 * the window's soft-input mode and onStop puts it back, so the changed keyboard setting only
 * applies while the dialog is shown.
 */
package app.moneycount;

import app.settings3.SettingKey;

import app.core.TypedHolder;

import app.model.tse.FullscreenDialog;
import app.model.tse.UIUtility;

import callbacks.ChangeCallback;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.brideto.cashbox.model.printforms.PrintFormFactory;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.pepperm.cashbox.demo.R;

import app.files2.Utility;

public final class MoneyCountActivity extends FullscreenDialog {

	/**
	 * The adapter reads this holder's second slot as its item list, and updateTotal reads getTotal
	 * from it.
	 */
	public final TypedHolder moneyCount;

	public TextView totalSumView;

	/**
	 * Captured in onStart and written back in onStop; it stays 0 until onStart has run.
	 */
	public int savedSoftInputMode = 0;

	/**
	 * The OK button sets this to 0 just before dismissing the dialog.
	 */
	public int result = 0;

	public MoneyCountActivity(Context context, TypedHolder moneyCount) {
		super(context);
		// Without a holder, a new one from PrintFormFactory is used, so moneyCount is never null
		// after construction.
		this.moneyCount = (moneyCount != null) ? moneyCount : (TypedHolder) new PrintFormFactory(14).get();
	}

	/**
	 * Shows the total sum of the money count.
	 */
	public void updateTotal() {
		// The holder's total is rounded to two decimals and followed by the currency from the
		// settings.
		String cur = Utility.formatRounded(moneyCount.getTotal(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString();
		totalSumView.setText(cur);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_moneycount);

		ListViewWithoutScrolling listView = findViewById(R.id.moneyCountListView);
		totalSumView = findViewById(R.id.totalSum);
		ButtonWithScaledImage okBtn = findViewById(R.id.okBtn);
		ButtonWithScaledImage deleteBtn = findViewById(R.id.deleteBtn);

		okBtn.setOnClickListener(new MoneyCountClickListener(this, 0));

		deleteBtn.setOnClickListener(new MoneyCountClickListener(this, 1));

		// Any callback already in the holder's first slot is replaced by this one.
		moneyCount.first = new ChangeCallback(27, this);
		// On a small screen hideWeight is true, so no row shows a weight picker.
		listView.setAdapter(new MoneyCountAdapter(moneyCount, UIUtility.isSmallScreen(getContext())));
		updateTotal();
	}

	@Override
	public void onStart() {
		super.onStart();

		Window w = getWindow();
		if (w != null) {
			// The previous mode is read before it is overwritten, so that onStop can restore it
			// exactly.
			savedSoftInputMode = w.getAttributes().softInputMode;
			w.setSoftInputMode(19); // SOFT_INPUT_STATE_ALWAYS_HIDDEN | SOFT_INPUT_ADJUST_RESIZE
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		Window w = getWindow();
		if (w != null) {
			w.setSoftInputMode(savedSoftInputMode);
		}
	}
}
