/*
 * Shows a detail card for one customer, whose id comes from the intent extra "customerId", and
 * closes at once when no customer loads for that id. Each optional field (number, credit, memo,
 * address, contact) is hidden with GONE when it is empty or zero; otherwise it is filled in and
 * made visible.
 */
package com.brideto.cashbox.view.pelsavio;

import app.pelsavio.ViewActionListener;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import aavax.xml.stream.a_2;

import app.customer.Customer;
import app.customer.CustomerGroup;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.notification.ThemedActivity;
import app.receipt.Balance;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public class CustomerInfoActivity extends ThemedActivity {
	/**
	 * Balance the credit is compared against; a credit equal to it hides the credit line.
	 */
	public static final int EMPTY_VALUE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that it is already true while the inherited setup runs.
		useLocalTheme = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_info);

		final ImageView customerImageView = findViewById(R.id.customerImageView);
		final TextView customerNumberTextView = findViewById(R.id.customerNumberTextView);
		final TextView customerNameTextView = findViewById(R.id.customerNameTextView);
		final TextView customerGroupTextView = findViewById(R.id.customerGroupTextView);
		final TextView creditTextView = findViewById(R.id.customerCreditTextView);
		final TextView memoTextView = findViewById(R.id.memoTextView);
		final TextView addressTextView = findViewById(R.id.addressTextView);
		final TextView contactTextView = findViewById(R.id.contactTextView);
		final ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

		// load the customer given in the intent
		final Customer customer = Customer.getById(getIntent().getLongExtra("customerId", -1));

		// A missing extra gives -1, so both a failed lookup and an absent id end the activity
		// before any view is filled.
		if (customer == null || customer.customerId == -1) {
			finish();
		} else {

			// The image is loaded at 100 x 100 only when a path is stored; otherwise the layout's
			// default image stays.
			if (!customer.imagePath.isEmpty()) {
				customerImageView.setImageBitmap(ImageHelper.loadImage(this, customer.imagePath, 100, 100, true));
			}
			if (customer.customerNumber.isEmpty()) {
				customerNumberTextView.setVisibility(View.GONE);
			} else {
				customerNumberTextView.setText(customer.customerNumber);
				customerNumberTextView.setVisibility(View.VISIBLE);
			}
			customerNameTextView.setText(customer.getDisplayName());
			// The group lookup result is used directly, without a null check.
			customerGroupTextView.setText(CustomerGroup.getById(customer.groupId).getText());

			double credit = Balance.findByCustomer(customer.customerId, false).totalValue();
			// Utility.compareDoubles is used instead of == so that a balance which only rounds to
			// zero also counts as no credit.
			if (Utility.compareDoubles(credit, EMPTY_VALUE) == 0) {
				creditTextView.setVisibility(View.GONE);
			} else {
				// The builder already holds the localized label followed by ": ", and it is handed
				// on so the formatted amount is written after that prefix.
				StringBuilder builder = new StringBuilder()
						.append(getString(R.string.lbl_credit)).append(": ");
				creditTextView.setText(a_2.e(credit, 2, Utility.twoDecimalFormat, builder));
				creditTextView.setVisibility(View.VISIBLE);
			}
			if (customer.memoText.isEmpty()) {
				memoTextView.setVisibility(View.GONE);
			} else {
				memoTextView.setText(customer.memoText);
				memoTextView.setVisibility(View.VISIBLE);
			}
			String address = customer.getFullAddress();
			if (address.isEmpty()) {
				addressTextView.setVisibility(View.GONE);
			} else {
				addressTextView.setText(address);
				addressTextView.setVisibility(View.VISIBLE);
			}
			String contact = customer.getContactInfo();
			if (contact.isEmpty()) {
				contactTextView.setVisibility(View.GONE);
			} else {
				contactTextView.setText(contact);
				contactTextView.setVisibility(View.VISIBLE);
			}


			closeBtn.setOnClickListener(new ViewActionListener(0, this));
		}
	}

}
