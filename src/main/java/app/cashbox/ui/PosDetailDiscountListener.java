/*
 * Handles edits to one receipt position on the product detail screen. Selecting a discount applies
 * it once; two methods add or remove variant text; a button opens coupon creation; value changes
 * save the fields again and refresh the quantity labels and weighing. Each callback reads
 * activity.receiptPosState, so its position and product must be set before these run. Variant
 * changes sync linked variants only when no error message comes back.
 */
package app.cashbox.ui;

import android.content.Intent;
import android.view.View;

import app.cashbox.data.Discount;
import app.files2.Message2;
import app.log.AppLogger;
import app.model.tse.ValueChangeListener;
import app.notification.SelectionCallback;
import app.product.ProductVariant;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;
import app.receipt.position.ReceiptPositionProcedures;
import app.selection.DiscountSelectionListener;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.pepperm.cashbox.demo.R;

import java.util.regex.Matcher;

public final class PosDetailDiscountListener implements DiscountSelectionListener, SelectionCallback, ValueChangeListener {
	public final PosDetailProductActivity activity;

	public PosDetailDiscountListener(PosDetailProductActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDiscountIdSelected(Object discountIdSelected) {
		// An id of -1 carries no discount and is ignored.
		if (((Long) discountIdSelected).longValue() != -1) {
			final PosReceiptItem state = activity.receiptPosState;
			// Edited fields are saved first, so applyDiscount and the refresh work on the current
			// values.
			activity.saveEditedFields(state);
			ReceiptPosition position = state.position;
			ReceiptPositionDiscount discount = ReceiptPositionDiscount.find(position.receiptId, position.receiptPosId, (Long) discountIdSelected);
			// A discount counts as already present only when it is found, not deleted and has a
			// real id; for example, a deleted earlier entry for the same id lets it be applied
			// again.
			if (discount.isDeleted() || discount.discountId == -1) {
				Discount selectedDiscount = Discount.getById((Long) discountIdSelected);
				ReceiptPositionProcedures.applyDiscount(position, selectedDiscount, true);
				activity.refreshFieldViews(state);
				activity.updateWeighingProduct(state);
				return;
			}
			// Reached only when the discount is already active on the position.
			AppUtils.showToastWithDuration(activity, R.string.txt_discountCannotAddTwice, 900);
		}
	}

	public void updateVariantPosition(final PosReceiptItem state, final ProductVariant productVariant) {
		Message2 result;
		ReceiptPosition position = state.position;
		// Counted variant entries are used only for exempt variants with a licensed count of 2 or
		// 3 and a license version of at least 3.4; otherwise the variant name is appended once.
		int licensedCount = LicenseManager.getLicensedCount();
		boolean incByVariantSupported = (licensedCount == 2 || licensedCount == 3) &&
				 LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);
		if ( ! productVariant.exempt || ! incByVariantSupported) {
			// A variant that is already present leaves the text unchanged and yields
			// Message2.frozenInstance.
			if (ReceiptPositionProcedures.containsVariant(position, productVariant)) {
				result = Message2.frozenInstance;
			}
			else {
				String text = ReceiptPositionProcedures.getVariantSourceText(position, productVariant);
				// Example: source text "Pizza" with variant "Cheese" gives "Pizza Cheese" before
				// normalizeText.
				text += " " + productVariant.getName();
				text = ReceiptPositionProcedures.normalizeText(text);
				result = ReceiptPositionProcedures.setVariantText(position, productVariant, text);
			}
		}
		else {
			String variantName;
			String vName = productVariant.getName();
			String glue;
			//in case variant name starts with a line feed
			if (vName.startsWith("\n")) {
				variantName = productVariant.getName().substring(1);
				// The leading line feed moves into the glue, so counted entries start on a new
				// line.
				glue = "\n";
			}
			else {
				variantName = productVariant.getName();
				glue = " ";
			}
			Matcher variantMatcher = ReceiptPositionProcedures.createVariantPattern(productVariant)
					.matcher(ReceiptPositionProcedures.getVariantSourceText(position, productVariant));
			// Null means the variant is not yet in the text, and the else branch appends a "1x
			// <name>" entry.
			Integer numOccurrences = ReceiptPositionProcedures.parseBookedVariantAmount(variantMatcher);
			if (numOccurrences != null) {
				try {
					// Example: a booked count of 2 becomes 3, and the match is replaced by glue +
					// "3x " + name + " ".
					int newCount = numOccurrences.intValue() + 1;
					StringBuffer sb = new StringBuffer();
					// newCount is 0 only when the parsed count was -1; the match is then replaced
					// by capture groups of the variant pattern and not by a count entry.
					if (newCount == 0) {
						variantMatcher.appendReplacement(sb, "$" + (productVariant.exempt ? "1$3" : "1$2"));
					}
					else {
						variantMatcher.appendReplacement(sb, glue + newCount + "x " + variantName + " ");
					}
					// appendTail copies the text after the replaced match unchanged.
					variantMatcher.appendTail(sb);
					String newText = ReceiptPositionProcedures.normalizeText(sb.toString());
					result = ReceiptPositionProcedures.setVariantText(position, productVariant, newText);
				}
				catch (Exception e) {
					AppLogger.wtfException("Procedure_ReceiptPositionVariantUpdate.addOrIncreaseVariant: Error replacing variant text.", e);
					result = Message2.newError();
				}
			}
			else {
				String text = ReceiptPositionProcedures.getVariantSourceText(position, productVariant);
				text += glue + "1x " + variantName + " ";
				text = ReceiptPositionProcedures.normalizeText(text);
				result = ReceiptPositionProcedures.setVariantText(position, productVariant, text);
			}
		}
		// An error is shown as a toast and the linked-variant update is skipped.
		if (result.isError()) {
			AppUtils.showMessageToast(activity, result, 0);
		}
		else {
			ReceiptPositionProcedures.updateLinkedVariants(state.position, productVariant, state.product.getVariants());
		}
	}

	/**
	 * Removes or reduces the given variant on the position, passing the variant's visible flag,
	 * then syncs linked variants unless an error came back.
	 */
	public void applyDiscountPosition(final PosReceiptItem state, final ProductVariant productVariant) {
		Message2 result = ReceiptPositionProcedures.removeOrReduceVariant(state.position, productVariant, false, productVariant.visible);
		if (result.isError()) {
			AppUtils.showMessageToast(activity, result, 0);
		}
		else {
			ReceiptPositionProcedures.updateLinkedVariants(state.position, productVariant, state.product.getVariants());
		}
	}

	@Override
	public void onButtonSelected(SelectionButtonWithLabel selectionButtonWithLabel) {
		Intent newVar = new Intent(activity, CouponCreateActivity.class);
		// The result comes back to the activity with request code 99999123.
		activity.startActivityForResult(newVar, 99999123);
	}

	@Override
	public void onValueChanged(View view, double amount) {
		// The changed amount is not used directly; the fields are saved again from the views
		// before labels and weighing are refreshed.
		PosReceiptItem state = activity.receiptPosState;
		activity.saveEditedFields(state);
		activity.updateQuantityLabels(state, false);
		activity.updateWeighingProduct(state);
	}
}
