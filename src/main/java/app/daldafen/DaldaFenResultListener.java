/*
 * Turns async results for a DaldaFenCreateActivity into step changes, dialogs and fragment
 * transactions, with kind fixed at construction to decide how onResult casts its argument. Several
 * kinds move the activity's step field and redraw it. Others build a transaction on
 * R.id.fragmentContainer and then set the forward and back buttons. Kind 0 and kind 5 both depend
 * on showOpenReceipts, and the tag "DaldaFenPrerequisitesOpenReceiptsFragment" links the fragment
 * kind 5 adds to the lookup in kind 0. Kind 2 clears sharedFlags and ends the activity.
 */
package app.daldafen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;
import app.async.ResultCallback;
import app.camera.ResultDispatcher;
import app.core.TypedHolder;
import app.files2.Message2;
import app.helper.DbUtility;
import app.receipt.DaldaFen;
import app.report.timerecords.ReceiptQuery;
import app.settings3.LicenseManager;
import app.ui.helpers.AppUtils;

public final class DaldaFenResultListener implements ResultCallback {

    public final int kind;
    public final DaldaFenCreateActivity activity;

    public DaldaFenResultListener(DaldaFenCreateActivity daldaFenCreateActivity, int i) {
        this.kind = i;
        this.activity = daldaFenCreateActivity;
    }

    @Override // app.async.ResultCallback
    public final void onResult(Object obj, boolean z) {
        int kind = this.kind;
        DaldaFenCreateActivity activity = this.activity;

        switch (kind) {
            case 0: {
                // obj is an error count, and a true z leaves the open receipts unhandled. Any
                // error also sets openReceiptsHandled to false and shows an error dialog with the
                // count in place of $1.
                int errorCount = ((Integer) obj).intValue();

                activity.openReceiptsHandled = !z;
                if (errorCount > 0) {
                    activity.openReceiptsHandled = false;
                    String string = activity.getString(R.string.txt_errorProcessingReceipts).replace("$1", Integer.toString(errorCount));
                    Message2 messageError = Message2.newError();
                    messageError.setText(string);
                    activity.showMessageDialog(messageError, 0, null);
                }
                // There are three outcomes. If the receipts were handled, the step advances. If
                // not and showOpenReceipts is set, a new ReceiptFilterTask is run for the
                // open-receipts fragment when that fragment is found, and forward stays off while
                // back stays on. In every other case step is set to 9.
                if (activity.openReceiptsHandled) {
                    activity.step = activity.getNextStepIndex();
                    activity.showCurrentStep();
                } else if (activity.showOpenReceipts) {
                    // The fragment is found by the tag that case 5 uses when it adds it, so this
                    // lookup succeeds only after case 5 has shown the fragment.
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("DaldaFenPrerequisitesOpenReceiptsFragment");
                    if (fragment instanceof OpenReceiptsPrereqFragment) {
                        OpenReceiptsPrereqFragment openReceiptsPrereqFragment = (OpenReceiptsPrereqFragment) fragment;
                        BaseAsyncTask baseAsyncTask = new ReceiptFilterTask();
                        baseAsyncTask.addCallback(new ResultDispatcher(9, openReceiptsPrereqFragment));
                        baseAsyncTask.execute();
                    }
                    activity.updateForwardButton(false);
                    activity.updateBackButton(true);
                } else {
                    activity.step = 9;
                    activity.showCurrentStep();
                }
                activity.hideProgressDialog();
                return;
            }
            case 1: {
                // The Long value is not used; the activity simply advances one step.
                Long l = (Long) obj;

                TypedHolder flags = DaldaFenCreateActivity.sharedFlags;
                activity.step = activity.getNextStepIndex();
                activity.showCurrentStep();
            } return;
            case 2: {
                Message2 message2 = (Message2) obj;

                // sharedFlags is cleared first. Warnings and errors appear as a short toast, but
                // the activity finishes either way, reporting RESULT_OK (-1).
                DaldaFenCreateActivity.sharedFlags = null;
                activity.hideProgressDialog();
                if (message2.isWarningOrError()) {
                    AppUtils.showToastShort(DbUtility.requireContext(), message2.text);
                }
                activity.setResult(-1);
                activity.finish();
            } return;
            case 3: {
                Long l2 = (Long) obj;
                TypedHolder flags = DaldaFenCreateActivity.sharedFlags;
                // Cases 3 and 4 reload the record by the returned id and hand it to the activity.
                // Case 3 redraws the current step, and case 4 starts the preview with the
                // activity's showPreview flag.
                DaldaFen daldaFen = DaldaFen.findById(l2);

                activity.setDaldaFen(daldaFen);
                activity.showCurrentStep();
            } return;
            case 4: {
                Long l3 = (Long) obj;
                TypedHolder flags = DaldaFenCreateActivity.sharedFlags;
                DaldaFen daldaFen = DaldaFen.findById(l3);

                activity.setDaldaFen(daldaFen);
                activity.startPreview(activity.showPreview);
                activity.hideProgressDialog();
            } return;
            case 5: {
                ReceiptQuery query = (ReceiptQuery) obj;
                TypedHolder flags = DaldaFenCreateActivity.sharedFlags;
                int size = query.results.size();
                // The open-receipts fragment is shown only when there is at least one result and
                // either showOpenReceipts is set, or the action is CANCEL_AND_REOPEN and the
                // licensed count is not 2. For example, 3 results with showOpenReceipts false,
                // CANCEL_AND_REOPEN and a licensed count of 1 show it. In every other case the
                // step advances.
                boolean showFragment = activity.showOpenReceipts || (activity.openReceiptsAction == OpenReceiptsAction.CANCEL_AND_REOPEN && LicenseManager.getLicensedCount() != 2);

                if (size > 0 && showFragment) {
                    Fragment openReceiptsPrereqFragment = new OpenReceiptsPrereqFragment();
                    FragmentManager manager = activity.l();
                    manager.getClass();
                    androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
                    // This tag has to match the one case 0 searches for.
                    transaction.j(R.id.fragmentContainer, openReceiptsPrereqFragment, "DaldaFenPrerequisitesOpenReceiptsFragment");
                    transaction.e();
                    activity.hideProgressDialog();
                    activity.updateBackButton(true);
                    activity.updateForwardButton(true);
                } else {
                    activity.goToNextStep();
                }
            } return;
            case 6: {
                Message2 message = (Message2) obj;

                TypedHolder flags = DaldaFenCreateActivity.sharedFlags;
                // Errors and warnings open a dialog with different DaldaFenDismissListener steps. Only a
                // clean result goes straight to completion.
                if (message.isError()) {
                    activity.showMessageDialog(message, 0, new DaldaFenDismissListener(activity, 1));
                } else if (message.isWarning()) {
                    activity.showMessageDialog(message, 0, new DaldaFenDismissListener(activity, 2));
                } else {
                    activity.showCompletion();
                }
            } return;
            default: {
                // The result is the preview text. It reaches the fragment through the
                // "DaldaFenDisplayFragment.displayText" argument.
                String str = (String) obj;

                TypedHolder flags = DaldaFenCreateActivity.sharedFlags;
                // Unlike case 5, this passes null where case 5 passes a tag. Both buttons are
                // enabled afterwards.
                DaldaFenPreviewFragment daldaFenPreviewFragment = new DaldaFenPreviewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("DaldaFenDisplayFragment.displayText", str);
                daldaFenPreviewFragment.K(bundle);
                FragmentManager manager2 = activity.l();
                manager2.getClass();
                androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager2);
                transaction.j(R.id.fragmentContainer, daldaFenPreviewFragment, null);
                transaction.e();
                activity.hideProgressDialog();
                activity.updateForwardButton(true);
                activity.updateBackButton(true);
            }
                return;
        }
    }

}
