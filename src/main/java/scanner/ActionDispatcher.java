/*
 * Serves as one callback object for many screens. The constructor stores a kind code and a target,
 * and each callback casts target to the one type it serves, so only callbacks matching the stored
 * object can run without a ClassCastException. onItemsChanged also branches on kind. The Context
 * constructor stores the shared preferences that getLastTransaction reads, the Window and View
 * constructor stores a window controller chosen by API level, and the int constructor stores the
 * GaloisField929 instance unless kind is 12.
 */
package scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;

import analytics.Sounds;
import app.accounting.rules.AccountingRuleEditDialog;
import app.cashbox.ui.FocusKeyboardRunnable;
import app.dispatch2.MultiListener;
import app.files2.Message2;
import app.galois.GaloisField929;
import app.log.AppLogger;
import app.model.tse.ItemIdListener;
import app.notification.ListCallback;
import app.product.Product;
import app.products.view.ProductCreateDialog;
import app.settings3.PaymentMethod;
import app.settings4.BasicSettingsMiscFragment;
import app.settings4.BasicSettingsMoneyFragment;
import app.settings4.PaymentMethodAdapter;
import app.sync.ServiceSyncManager;
import app.sync.SyncListener;
import app.timerecord.ScannerDialog;
import app.ui.helpers.AppUtils;

import barcode.ScanCallback;
import barcode.ScanResult;

import enums.BarcodeTypes;

import com.google.gson.Gson;
import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.services.ServiceSyncStatusActivity;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;
import com.calderex.phoneposapi.transactionapi.data.LocalTransactionHistoryItem;

import windowcontrol.ThreadState;
import windowcontrol.WindowControllerApi26;
import windowcontrol.WindowControllerApi30;
import windowcontrol.WindowControllerApi35;

import java.util.ArrayList;
import java.util.List;

public class ActionDispatcher implements ScanCallback, ListCallback, NfcTagListener, SyncListener, ItemIdListener, CodeListener {
    // tells which kind of object target holds and thereby which callbacks apply
    public final int kind;
    /**
     * Not final: the int constructor with kind 12 leaves it null.
     */
    public Object target;

    /**
     * Needs the preferences stored by the Context constructor. It reads the JSON under last_item
     * and deserializes it with Gson, or calls getResolvedItem(null) when nothing is stored.
     */
    public LocalTransactionHistoryItem getLastTransaction() {
        String value = ((android.content.SharedPreferences) target).getString("last_item", null);
        LocalTransactionHistoryItem result;
        if (value == null) {
            result = LocalTransactionHistoryItem.getResolvedItem(null);
        } else {
            Gson gson = new Gson();
            result = (LocalTransactionHistoryItem) gson.fromJson(value, LocalTransactionHistoryItem.class);
        }
        Log.d("last_tra_hi_i", "requested last transaction history item: " + result);
        return result;
    }

    public void hideKeyboard() {
        View view = (View) target;
        // A null target makes this a no-op; otherwise the keyboard is hidden using the view's
        // window token.
        if (view != null) {
            android.content.Context context = view.getContext();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            android.os.IBinder windowToken = view.getWindowToken();
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public void focusView() {
        View view = (View) target;
        if (view != null) {
            View currentFocus;
            // A view that is neither in edit mode nor a text editor does not take focus itself;
            // the view currently focused under its root is used instead.
            if (!view.isInEditMode() && !view.onCheckIsTextEditor()) {
                currentFocus = view.getRootView().findFocus();
            } else {
                view.requestFocus();
                currentFocus = view;
            }
            // With nothing focused, falls back to the root's content view.
            if (currentFocus == null) {
                currentFocus = view.getRootView().findViewById(android.R.id.content);
            }
            // The runnable is posted only while the window has focus, so it runs after the current
            // UI work finishes.
            if (currentFocus != null && currentFocus.hasWindowFocus()) {
                FocusKeyboardRunnable runnable = new FocusKeyboardRunnable(currentFocus, 1);
                currentFocus.post(runnable);
            }
        }
    }

    public ActionDispatcher(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public void onItemId(int position, long id) {
        // id is not used: position alone selects the payment method, and adapters of other types
        // are ignored.
        ListAdapter adapter = ((BasicSettingsMoneyFragment) target).paymentMethodsListView.getAdapter();
        if (adapter instanceof PaymentMethodAdapter) {
            PaymentMethodAdapter adapter2 = (PaymentMethodAdapter) adapter;
            PaymentMethod paymentMethod = (PaymentMethod) adapter2.paymentMethods.get(position);
            // Toggles the selection: with position 2 selected, tapping 2 leaves nothing selected,
            // and tapping any other position selects that one.
            if (adapter2.selectedPaymentMethod == paymentMethod) {
                adapter2.selectedPaymentMethod = null;
            } else {
                adapter2.selectedPaymentMethod = paymentMethod;
            }
            adapter2.notifyDataSetChanged();
        }
    }


    @Override
    public void onCodeScanned(String code) {
        CouponCreateActivity activity = (CouponCreateActivity) target;
        // A read-only number field ignores scans and plays no sound.
        if (!activity.numberEditText.readonly) {
            Sounds.soundPlayer.play();
            activity.numberEditText.setText(code);
            EditTextWithLabel numberEditText = activity.numberEditText;
            // Start and end both equal the text length, which places the cursor after the inserted
            // code.
            numberEditText.setSelection(numberEditText.getText().length(), activity.numberEditText.getText().length());
        }
    }

    @Override
    public void onItemsChanged(List list) {
        // Cases 4, 6 and 1 handle their own targets. Every other kind, wherever default sits in
        // the switch, treats target as the overview activity and reloads it.
        switch (this.kind) {
            case 4:
                AccountingRuleEditDialog accountingRuleEditDialog = (AccountingRuleEditDialog) target;
                // Calls writeToRule before readFromRule; case 6 follows the same save-then-load
                // order.
                accountingRuleEditDialog.writeToRule();
                accountingRuleEditDialog.readFromRule();
                break;
            default:
                DaldaFenOverviewActivity daldaFenOverviewActivity = (DaldaFenOverviewActivity) target;
                int defaultCode = DaldaFenOverviewActivity.DEFAULT_CODE;
                daldaFenOverviewActivity.loadOverview();
                break;
            case 6:
                BasicSettingsMiscFragment basicSettingsMiscFragment = (BasicSettingsMiscFragment) target;
                basicSettingsMiscFragment.saveSettings();
                basicSettingsMiscFragment.loadSettings();
                break;
            case 1:
                ProductCreateDialog productCreateDialog = (ProductCreateDialog) target;
                // The pickers are updated only when the selected tax entity's id is not -1.
                if (productCreateDialog.taxSelection.getSelectedEntity(false).getId() != -1L) {
                    productCreateDialog.updateTaxPickers();
                }
                break;
        }
    }

    public void onItemsChanged2(List list) {
    }

    @Override
    public void onBarcodeDecoded(ScanResult scanResult) {
        String str = scanResult.result.text;
        ScannerDialog scannerDialog = (ScannerDialog) target;
        AppLogger.logTagged("Speedy", "BarcodeScannerDriverCamera.decodeSingle: " + str);
        // A null text skips forwarding, but the dialog is still dismissed.
        if (str != null) {
            // Each line becomes its own code: text A, newline, B makes two onCodeScanned calls on
            // the dialog's target, which must be a CodeListener.
            String[] codes = str.split("\n");
            for (String code : codes) {
                CodeListener listener = (CodeListener) scannerDialog.target;
                listener.onCodeScanned(code);
            }
        }
        scannerDialog.dismiss();
    }

    @Override
    public void onSyncEvent(int kind) {
        ServiceSyncStatusActivity activity = (ServiceSyncStatusActivity) target;
        // The incoming kind is first mapped through BarcodeTypes.indexOf, and the switch runs on
        // that index.
        switch (BarcodeTypes.indexOf(kind)) {
            // Any unlisted index refreshes the status and shows the error icon.
            default:
                int defaultFlag = ServiceSyncStatusActivity.DEFAULT_FLAG;
                activity.updateStatus();
                activity.titleTextView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.networktraffic_error), null, null, null);
                return;
            // Indices 0 and 3 leave the title icon as it is.
            case 0:
            case 3:
                return;
            case 1:
                activity.titleTextView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.networktraffic_prepare), null, null, null);
                return;
            case 2:
                activity.titleTextView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.networktraffic_up), null, null, null);
                return;
            case 4:
                activity.titleTextView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.networktraffic_down), null, null, null);
                return;
            case 5:
                int defaultFlag2 = ServiceSyncStatusActivity.DEFAULT_FLAG;
                activity.updateStatus();

                // When the sync tracker is idle the inactive icon is shown. Otherwise a runnable
                // built with this dispatcher is posted 300 ms later, on a Handler bound to the
                // calling thread's looper.
                if (ServiceSyncManager.getTracker().isIdle()) {
                    activity.titleTextView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.networktraffic_inactive), null, null, null);
                } else {
                    Handler handler2 = new Handler();
                    androidx.fragment.app.p_2 runnable = new androidx.fragment.app.p_2(0x15, this);
                    handler2.postDelayed(runnable, 300L);
                }
                return;
        }
    }

    /**
     * The presence flag is ignored; any change refreshes the product list.
     */
    @Override
    public void onCardPresenceChanged(boolean z) {
        ProductsActivity productsActivity = (ProductsActivity) target;
        int defaultIndex = ProductsActivity.DEFAULT_INDEX;
        productsActivity.refreshList();
    }

    @Override
    public void onTagResult(Message2 message, String str) {

        boolean found;

        ProductsActivity productsActivity = (ProductsActivity) target;
        boolean warningOrError = message.isWarningOrError();

        // Warnings and errors are both shown as toasts, but only an error skips the product
        // search.
        if (warningOrError) {
            int defaultIndex = ProductsActivity.DEFAULT_INDEX;
            AppUtils.showMessageToast(productsActivity, message, 0);
        }

        found = false;

        if (!message.isError()) {
            ArrayList<Product> allProducts = (ArrayList<Product>) Product.getAll();
            // Every product matching str is selected in turn, in the order getAll returns them;
            // found records whether any product matched.
            for (Product product : allProducts) {
                if (product.matchesSearchTerm(str, true)) {
                    long productId = product.productId;
                    int defaultIndex2 = ProductsActivity.DEFAULT_INDEX;
                    productsActivity.selectProduct(productId);
                    found = true;
                }
            }
            if (!found) {
                int defaultIndex2 = ProductsActivity.DEFAULT_INDEX;
                AppUtils.showToastNoIcon(productsActivity, productsActivity.getString(R.string.lbl_notFound), 900);
            }
        }
    }

    public ActionDispatcher(int kind) {

        this.kind = kind;
        switch (kind) {
            case 12:
                break;
            default:
                this.target = GaloisField929.INSTANCE;
                break;
        }
    }


    public ActionDispatcher(Context context) {
        this.kind = 0x10;
        // The application context is used so the preferences do not hold on to a shorter-lived
        // context passed in.
        Context applicationContext = context.getApplicationContext();
        String str = "l_h_i_items";

        int mode2 = android.content.Context.MODE_PRIVATE;

        // Private preferences file l_h_i_items, the one getLastTransaction reads from.
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(str, mode2);
        this.target = sharedPreferences;
    }

    public ActionDispatcher(Window window, View view) {
        this.kind = 9;

        // One MultiListener built on view is passed to whichever controller is chosen.
        MultiListener multiListener = new MultiListener(view);
        int sdkInt = Build.VERSION.SDK_INT;
        // pick the window controller matching the running API level
        if (sdkInt >= 35) {
            this.target = new WindowControllerApi35(window, multiListener);
        } else if (sdkInt >= 30) {
            this.target = new WindowControllerApi30(window, multiListener);
        } else if (sdkInt >= 26) {
            this.target = new WindowControllerApi26(window, multiListener);
        } else {
            // Below API 26 a ThreadState wraps the window and listener; for example, API 33 gets
            // WindowControllerApi30.
            this.target = new ThreadState(window, multiListener);
        }
    }


}
