/*
 * Handles clicks on the payment in/out detail screen, using the action value given at
 * construction. Actions 0 to 2 make the in, out and change toggles mutually exclusive and refresh
 * the view. Action 3 opens a picker for booking templates, and action 4 saves the current text,
 * amount and tax as a template. Action 5 saves the payment, but first blocks a payout larger than
 * the computed balance; any other value discards. The toggle state set by actions 0 to 2 decides
 * which template type actions 3 and 4 work on.
 */
package app.cashbox.ui;

import android.view.View;
import android.widget.ListAdapter;

import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.pepperm.cashbox.demo.R;

import app.settings3.PaymentBookingTemplate;
import app.settings3.SettingKey;
import app.notification.SelectionDialog;
import app.notification.EntitySelectionAdapter;
import app.pelsavio.DismissHandler;
import app.receipt.DaldaFen;
import app.model.tse.AlertDialog;
import app.files2.Utility;
import app.ui.helpers.AppUtils;

import java.util.ArrayList;

public final class PaymentInOutClickListener implements View.OnClickListener {
    public final int action;
    public final PosDetailPaymentInOutActivity activity;

    public PaymentInOutClickListener(PosDetailPaymentInOutActivity activity, int mode) {
        this.action = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View ignored) {
        // Template type used by action 4: 1 for payment in, 2 for payment out.
        int actionKey;
        switch (action) {
            case 0: {
                // Exactly one toggle ends up checked before the view is refreshed for the current
                // position.
                activity.paymentInToggle.setChecked(true);
                activity.paymentOutToggle.setChecked(false);
                activity.paymentChangeToggle.setChecked(false);
                activity.updateView(activity.receiptPos);
                break;
            }
            case 1: {
                activity.paymentInToggle.setChecked(false);
                activity.paymentOutToggle.setChecked(true);
                activity.paymentChangeToggle.setChecked(false);
                activity.updateView(activity.receiptPos);
                break;
            }
            case 2: {
                activity.paymentInToggle.setChecked(false);
                activity.paymentOutToggle.setChecked(false);
                activity.paymentChangeToggle.setChecked(true);
                activity.updateView(activity.receiptPos);
                break;
            }
            case 3: {
                ArrayList<PaymentBookingTemplate> templates = new ArrayList<PaymentBookingTemplate>();
                // Only the in and out directions have templates; with the change toggle on, the
                // click does nothing.
                if (activity.paymentInToggle.checked) {
                    templates.addAll(PaymentBookingTemplate.findByType(1));
                } else if (activity.paymentOutToggle.checked) {
                    templates.addAll(PaymentBookingTemplate.findByType(2));
                } else {
                    return;
                }

                SelectionDialog dialog = new SelectionDialog(activity);
                // The generic "select" prompt has its $1 replaced by the booking-template label.
                dialog.setTitle(
                        activity.getString(R.string.lbl_selectSomething)
                                .replace("$1", activity.getString(R.string.lbl_bookingTemplate))
                );

                dialog.setMultiSelect(false);
                dialog.autoSelectSingle = false;
                dialog.setListAdapter(new EntitySelectionAdapter(activity, templates));
                ListAdapter adapter = dialog.selectionListView.getAdapter();
                // The adapter is read back from the list view and type-checked before its delete
                // control is switched on.
                if (adapter instanceof EntitySelectionAdapter) {
                    ((EntitySelectionAdapter) adapter).deleteVisible = true;
                }

                // Once the dialog closes, its outcome goes to a DismissHandler created with mode
                // 13.
                dialog.setOnDismissListener(new DismissHandler(activity, dialog, 13));
                dialog.show();
                break;
            }
            case 4: {
                if (activity.paymentInToggle.checked) {
                    actionKey = 1;
                } else if (activity.paymentOutToggle.checked) {
                    actionKey = 2;
                } else {
                    return;
                }

                PaymentBookingTemplate template = null;
                String label = activity.bookingText.getText().toString();
                // Names are compared after newlines and semicolons in the entered text become
                // spaces, so "Cash;Tip" matches a template named "Cash Tip". The loop does not
                // stop early, so when several templates match, the last one wins.
                ArrayList<PaymentBookingTemplate> templates = PaymentBookingTemplate.findByType(actionKey);
                for (PaymentBookingTemplate template1 : templates) {
                    if (template1.name.equals(label.replace("\n", " ").replace(";", " "))) {
                        template = template1;
                    }
                }

                // With no match, all templates are loaded first; the new id is taken and the
                // template added while holding PaymentBookingTemplate.lock, so no other holder of
                // the lock can run between those two steps.
                if (template == null) {
                    PaymentBookingTemplate.loadAll();
                    synchronized (PaymentBookingTemplate.lock) {
                        template = new PaymentBookingTemplate(actionKey, PaymentBookingTemplate.nextId(),
                                label.replace("\n", " ").replace(";", " "));
                        PaymentBookingTemplate.templates.add(template);
                    }
                }
                // The found or newly created template gets the price and tax picker values, with
                // toggleState called after each assignment. runAllPending then runs, and a short
                // toast confirms the save.
                template.amount = activity.pricePicker.getValue(true);
                template.toggleState();
                template.percent = activity.taxPicker.getValue(true);
                template.toggleState();
                PaymentBookingTemplate.runAllPending();
                AppUtils.showToastWithDuration(activity, R.string.lbl_saved, 900);
                break;
            }
            case 5: {
                // Only payouts are checked against the balance; payments in and change go straight
                // to save.
                if (activity.paymentOutToggle.checked) {
                    DaldaFen run = DaldaFen.create(-1, true);
                    run.prepareFromPrevious();
                    // Blocks the save when the balance minus the payout, rounded to two places, is
                    // negative. For example, a balance of 50.00 and a payout of 80.00 gives
                    // -30.00, so the error dialog opens instead.
                    if (Utility.roundTo(run.balanceCalc - activity.pricePicker.getValue(false), 2) < 0) {
                        AlertDialog dialog = new AlertDialog(activity);
                        dialog.setCloseButtonVisible(false);
                        dialog.setTitle(R.string.lbl_error);
                        dialog.setCloseButtonVisible(true);
                        dialog.setNegativeButton("");
                        dialog.setPositiveButton("");
                        // $1, $2 and $3 become the balance, the payout and their difference, each
                        // with two decimals followed by the currency setting.
                        dialog.setMessage(
                                activity.getString(R.string.lbl_paymentOutNegativeWarning)
                                        .replace("$1", new StringBuilder().append(
                                                Utility.formatRounded(run.balanceCalc, 2, Utility.twoDecimalFormat)
                                        ).append(" ").append(SettingKey.CURRENCY.getStringValue()).toString())
                                        .replace("$2", new StringBuilder().append(
                                                Utility.formatRounded(activity.pricePicker.getValue(false), 2, Utility.twoDecimalFormat)
                                        ).append(" ").append(SettingKey.CURRENCY.getStringValue()).toString())
                                        .replace("$3", new StringBuilder().append(
                                                Utility.formatRounded(run.balanceCalc - activity.pricePicker.getValue(false), 2, Utility.twoDecimalFormat)
                                        ).append(" ").append(SettingKey.CURRENCY.getStringValue()).toString())
                        );
                        dialog.setMessageTextSize(18);
                        dialog.show();
                        // Leaves the switch here, so save is not reached.
                        break;
                    }
                }
                activity.save();
                break;
            }
            // Any action value above 5 discards the edits.
            default: {
                activity.discard();
                break;
            }
        }
    }
}
