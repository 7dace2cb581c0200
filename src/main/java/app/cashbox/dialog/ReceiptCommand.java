/*
 * Implements one command class whose integer action id, fixed at construction, picks the branch
 * taken in execute, executeWithArg, onActivityResult, isSupported and getAvailability. Most
 * branches call begin, work on the receipt from getReceipt, and end with finish or abort. Branches
 * that need user input start an activity for result with this object as listener, and
 * onActivityResult resumes the same action by switching on actionId and then on the request code.
 * Payment runs confirmPrint, then checkVouchersPrinted, then openCashPayment, and a dialog can
 * pause the flow between these steps. The static helpers findOpenReceipt and
 * isPaymentMethodAllowed are used by the receipt-creation and cash-payment branches.
 */
package app.cashbox.dialog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brideto.cashbox.controller.commands.Command_ReceiptSendActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.cashbox.view.discounts.DiscountSelectionActivity;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.PrinterSelectionActivity;
import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceActivity;
import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceAutoActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cashbox.ui.CommandListAdapter;
import app.cashbox.ui.SecondaryCommandListAdapter;
import app.cashbox.data.Discount;
import app.cashbox.data.Printer2;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.pelsavio.DialogDismissHandler;
import app.pelsavio.DismissHandler;
import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files2.Message2;
import app.group.FilterPredicate;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.notification.DismissListener;
import app.notification.MultiModeDialog;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.receipts.DigitalReceiptDriverManager;
import app.receipts.DigitalReceiptService;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import app.ui.payment.ActivityResultListener;
import payment.driver.PaymentProvider;

/**
 * getAvailability returns 0 when the action may run now and 1 otherwise; execute for actions 10
 * and 11 stops on any value other than 0.
 */
public class ReceiptCommand extends ActionCommand {
    /**
     * Chooses the branch in every switch of this class; it is final, so one object keeps one
     * action for its lifetime, and running another action means building another instance, as
     * action 1 does with 17.
     */
    public final int actionId;

    /**
     * The id alone decides behaviour; context and receipt are supplied afterwards through
     * setContext and setReceipt, as action 1 shows when it builds its parking command.
     */
    public ReceiptCommand(int id) {
        this.actionId = id;
    }

    /**
     * Returns an open, empty, non-closing receipt of type 0 to reuse, preferring one for the given
     * customer and, for a real customer, falling back to one without a customer; returns null when
     * none fits, and the callers in action 15 then create a new receipt.
     */
    public static Receipt findOpenReceipt(long customerId) {
        List<Receipt> openReceipts = new ArrayList<>();
        // With licensed feature 3, security handling mode 2 and a logged-in user, the candidates
        // are not all open receipts but only the newest receipt that user changed inside the
        // configured number range.
        if (LicenseManager.hasLicensedFeature(3) && SettingKey.SECURITY_HANDLING.getIntValue() == 2 && User.currentUser() != null) {
            // with user login only the last receipt of the current user within the number range is considered
            final User user = User.currentUser();
            DBManager.cleanupCaches();
            final String[] columns = {"ReceiptID"};
            // Example: a range of 1000 to 1999 and user 7 give ReceiptID>=1000 AND ReceiptID<=1999
            // AND ChangedUserID=7 AND ReceiptStatusID<> followed by the deleted status as
            // StringBuilder appends it.
            final StringBuilder builder = new StringBuilder("ReceiptID>=");
            builder.append(SettingKey.NUMBER_RANGE_MIN_ID.getIntValue()).append(" AND ReceiptID<=");
            builder.append(SettingKey.NUMBER_RANGE_MAX_ID.getIntValue()).append(" AND ChangedUserID=");
            final String selection = builder.append(user.userId).append(" AND ReceiptStatusID<>").append(ReceiptStatus.DELETED).toString();
            // Sorting by ReceiptID descending with the limit "1" yields at most one row, the
            // highest matching id.
            final Cursor cursor = CashboxDbHelper.getDatabase(false).query("Receipts", columns, selection, null, null, null, "ReceiptID DESC", "1");
            // An empty result or a NULL column gives -1, and Receipt.getById(-1) is still added,
            // so this path always puts exactly one entry in the list; the loops below test its
            // receiptId like any other entry.
            final long lastReceiptId = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1L;
            cursor.close();
            openReceipts.add(Receipt.getById(lastReceiptId));
        } else {
            // Without that login mode, every open receipt returned by getOpenReceipts is a
            // candidate.
            openReceipts = Receipt.getOpenReceipts();
        }

        // First pass: an exact customer match that is open, of type 0, has no positions and is not
        // in closing. Example: for customer 42, an empty open receipt of customer 42 wins even
        // when an empty receipt without customer comes earlier in the list.
        for (Receipt r : openReceipts) {
            if (r.receiptId != -1L && r.receiptType == 0 && r.status == ReceiptStatus.OPEN && r.customerId == customerId && r.posCount == 0 && !r.closingStatus) {
                return r;
            }
        }

        // Second pass only for a real customer: reuse an empty open receipt with customer -1. For
        // customerId -1 the first pass already searched for exactly those receipts, so repeating
        // it would find nothing new.
        if (customerId != -1L) {
            for (Receipt r : openReceipts) {
                if (r.receiptId != -1L && r.receiptType == 0 && r.status == ReceiptStatus.OPEN && r.customerId == -1L && r.posCount == 0 && !r.closingStatus) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * A customer with id -1, or one whose payment-method list is empty, may use any method;
     * otherwise the method must be in the list. Example: a non-empty list without CASH rejects
     * CASH, which makes openCashPayment show its not-allowed toast.
     */
    public static boolean isPaymentMethodAllowed(Customer customer, PaymentMethod paymentMethod) {
        if (customer.customerId != -1L) {
            List<PaymentMethod> methodList = customer.getPaymentMethodList();
            if (!methodList.isEmpty()) {
                return methodList.contains(paymentMethod);
            }
        }
        return true;
    }

    /**
     * Creates a fresh receipt with createNewReceipt(-1) before MainActivity starts the split view,
     * then ends the command; any other host is only logged.
     */
    public void splitReceipt() {
        if (this.contextActivity != null && this.contextActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity)this.contextActivity;
            this.createNewReceipt(-1L);
            activity.startReceiptSplit(true, true);
            this.finish();
        } else {
            AppLogger.errorTagged("Speedy", "Command_ReceiptSplit.receiptSplit: contextActivity is not MainActivity!");
        }
    }

    /**
     * Runs the actions that take an argument; execute forwards actions 1, 13, 17, 18 and 25 here
     * with TRUE, FALSE, TRUE, null and null, and ids without a case go to the superclass. What the
     * argument means differs per action, as noted at each case.
     */
    @Override
    public void executeWithArg(Object object) {
        switch (this.actionId) {
            case 1: {
                // Action 1 first parks the current receipt through a separate action-17 command
                // given FALSE, so no parked message appears, and only then begins its own run.
                final ReceiptCommand cmdParkReceipt = new ReceiptCommand(17);
                cmdParkReceipt.setContext(this.contextActivity, null);
                cmdParkReceipt.setReceipt(this.getReceipt());
                cmdParkReceipt.executeWithArg(Boolean.FALSE);

                this.begin();
                // Any argument that is not a Boolean, null included, counts as true, so the
                // password may be asked.
                final boolean confirm2 = object instanceof Boolean ? ((Boolean)object).booleanValue() : true;
                DBManager.cleanupCaches();

                // The statistics password is asked only when confirmation is wanted, some license
                // is present, security handling is mode 1 and the stored password is not empty;
                // the answer comes back to onActivityResult as request code 1, which then opens
                // the same screen as below.
                if (confirm2 && LicenseManager.getLicensedCount() != 0 && SettingKey.SECURITY_HANDLING.getIntValue() == 1) {
                    final SettingKey pw = SettingKey.STATISTICS_PASSWORD;
                    if (!pw.getStringValue().isEmpty()) {
                        final Intent requestPW = new Intent(this.contextActivity, PasswordActivity.class);
                        requestPW.putExtra("message", R.string.txt_passwordStatistics);
                        requestPW.putExtra("pwcompare", pw.getStringValue());
                        requestPW.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
                        requestPW.putExtra("allowExit", true);
                        requestPW.putExtra("pwEncode", true);
                        this.contextActivity.setActivityResultListener(this);
                        this.contextActivity.startActivityForResult(requestPW, 1);
                        return;
                    }
                }

                // Without a password step DaldaFenCreateActivity starts at once as request code 0;
                // onActivityResult for action 1 ends the command on any result other than an
                // accepted request 1.
                final Intent intent = new Intent(this.contextActivity, DaldaFenCreateActivity.class);
                this.contextActivity.setActivityResultListener(this);
                this.contextActivity.startActivityForResult(intent, 0);
                return;
            }
            case 13: {
                // The argument must be a non-null Boolean here, since it is cast and unboxed
                // directly; true picks ReceiptDisplayInvoiceAutoActivity and false the plain
                // invoice display.
                final boolean autoInvoice = (Boolean)object;
                this.begin();
                final Intent intent;
                if (autoInvoice) {
                    intent = new Intent(this.contextActivity, ReceiptDisplayInvoiceAutoActivity.class);
                } else {
                    intent = new Intent(this.contextActivity, ReceiptDisplayInvoiceActivity.class);
                }
                intent.putExtra("receiptID", this.getReceipt().receiptId);
                this.contextActivity.startActivity(intent);
                this.finish();
                return;
            }
            case 17: {
                // Non-Boolean arguments count as true; action 1 passes FALSE to park without the
                // message.
                final boolean showParkedMessage = object instanceof Boolean ? ((Boolean)object).booleanValue() : true;
                this.begin();
                // The receipt is read once before createNewReceipt runs, so auto payment, the
                // voucher print and the receipt number in the message all refer to the receipt
                // being parked.
                final Receipt receipt = this.getReceipt();
                // With voucher printing enabled, vouchers print first; a print error only shows a
                // toast and parking continues.
                if (SettingKey.ENABLE_VOUCHER_PRINT.getBooleanValue()) {
                    PrintManager2.printVouchers("req_ui", receipt, true);
                    if (PrintManager2.lastStatus.isError()) {
                        AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                    }
                }
                receipt.applyAutoPayment();
                DBManager.cleanupCaches();
                this.createNewReceipt(-1L);
                if (showParkedMessage) {
                    final Message2 message = Message2.createInfo();
                    message.setText(DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_receiptParked).replace("$1", receipt.getReceiptNumber()));
                    AppUtils.showMessageToast(this.contextActivity, message, 900);
                }
                this.finish();
                return;
            }
            case 18: {
                // null means false and any other argument must be a Boolean; the flag goes to
                // startInvoicePrint together with whether the receipt is still open.
                final boolean printInvoice = object != null ? ((Boolean)object).booleanValue() : false;
                this.begin();
                final Receipt c = this.getReceipt();
                if (c.receiptId != -1L) {
                    final boolean isOpen = c.status == ReceiptStatus.OPEN;
                    PrintManager2.startInvoicePrint(this.contextActivity, c, isOpen, printInvoice);
                    if (PrintManager2.lastStatus.isError()) {
                        AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                    }
                    this.finish();
                }
                return;
            }
            case 25: {
                // null means false; the flag travels to Command_ReceiptSendActivity as
                // printAddonText along with the receipt id.
                final boolean printAddonText = object != null ? ((Boolean)object).booleanValue() : false;
                this.begin();
                final long receiptId = this.getReceipt().receiptId;
                if (receiptId != -1L) {
                    final Intent sendIntent = new Intent(this.contextActivity, Command_ReceiptSendActivity.class);
                    sendIntent.putExtra("receiptID", receiptId);
                    sendIntent.putExtra("printAddonText", printAddonText);
                    this.contextActivity.startActivity(sendIntent);
                    this.finish();
                }
                return;
            }
            default:
                super.executeWithArg(object);
                return;
        }
    }

    /**
     * Runs each action by id; actions 1, 13, 17, 18 and 25 delegate to executeWithArg, action 6
     * does nothing, and ids without a case toggle the receipt's tax mode.
     */
    @Override
    public void execute() {
        switch (this.actionId) {
            case 0: {
                this.begin();
                // The hosting activity is closed before the command finishes.
                this.contextActivity.finish();
                this.finish();
                break;
            }
            case 1: {
                this.executeWithArg(Boolean.TRUE);
                break;
            }

            case 2: {
                this.begin();
                final Intent intent = new Intent(this.contextActivity, MainActivity.class);
                // MainActivity is started with the exitApp extra; this branch neither finishes the
                // command nor closes the current activity itself.
                intent.putExtra("exitApp", true);
                this.contextActivity.startActivity(intent);
                break;
            }

            case 3: {
                // Actions 3 and 4 run the same steps and differ only in the flag passed to
                // User.setLocked: print pending vouchers if enabled, clear caches, release the
                // receipt, set the flag, then show LockscreenActivity.
                final Receipt c = this.getReceipt();
                if (SettingKey.ENABLE_VOUCHER_PRINT.getBooleanValue()) {
                    PrintManager2.printVouchers("req_ui", c, true);
                    if (PrintManager2.lastStatus.isError()) {
                        AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                    }
                }

                // Caches are cleared and the receipt released before the lock screen opens; begin
                // is called only after these steps.
                DBManager.cleanupCaches();
                c.release();
                User.setLocked(true);

                this.begin();

                Intent intent1 = new Intent(this.contextActivity, LockscreenActivity.class);
                this.contextActivity.startActivity(intent1);
                this.finish();
                break;
            }

            case 4: {
                final Receipt c = this.getReceipt();
                if (SettingKey.ENABLE_VOUCHER_PRINT.getBooleanValue()) {
                    PrintManager2.printVouchers("req_ui", c, true);
                    if (PrintManager2.lastStatus.isError()) {
                        AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                    }
                }

                DBManager.cleanupCaches();
                c.release();

                // Unlike action 3, the lock flag is set to false before the same lock screen
                // opens.
                User.setLocked(false);

                this.begin();

                Intent intent2 = new Intent(this.contextActivity, LockscreenActivity.class);
                this.contextActivity.startActivity(intent2);
                this.finish();
                break;
            }

            case 5: {
                this.begin();
                if (this.contextActivity instanceof MainActivity) {
                    final MainActivity activity3 = (MainActivity)this.contextActivity;
                    // The more-commands grid gets nine tenths of the configured receipt width,
                    // truncated to int; a width of 405 gives 364.5 and so 364.
                    activity3.commandListMoreGrid.setColumnWidth((int)(SettingKey.RECEIPT_WIDTH.getIntValue() * 9.0 / 10.0));
                    String stringListPartOne = SettingKey.COMMAND_LIST1.getStringValue();
                    // The names in COMMAND_LIST1, and with license count 2 from version 3.4 also
                    // those in COMMAND_LIST2 and COMMAND_LIST3, are joined with semicolons; every
                    // command named there is left out of this menu.
                    if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
                        stringListPartOne = stringListPartOne + ";" + SettingKey.COMMAND_LIST2.getStringValue() + ";" + SettingKey.COMMAND_LIST3.getStringValue();
                    }
                    // Any adapter already on the grid must be a SecondaryCommandListAdapter. The
                    // filtered list is built only while the grid has no adapter; later runs reuse
                    // it and just refresh which commands are visible.
                    CommandListAdapter subAdapter = (SecondaryCommandListAdapter)activity3.commandListMoreGrid.getAdapter();
                    if (subAdapter == null) {
                        subAdapter = new SecondaryCommandListAdapter(activity3, activity3.commandListener, null, true);
                        final ArrayList<Command2> subList = subAdapter.commands;
                        // Example: "A;B" splits into A and B; a command is listed only when its
                        // enum name is not among them and its showInMenu flag is set. The list is
                        // cleared first so it holds only the filtered commands.
                        final List<String> partListPartOne = new ArrayList<>(Arrays.asList(stringListPartOne.split(";")));
                        subList.clear();
                        for (final Command2 cmd : Command2.values()) {
                            if (!partListPartOne.contains(cmd.name()) && cmd.showInMenu) {
                                subList.add(cmd);
                            }
                        }

                        activity3.commandListMoreGrid.setAdapter(subAdapter);
                    }
                    // Visibility follows the receipt shown in MainActivity's receipt view, not
                    // this command's receipt.
                    subAdapter.updateVisibleCommands(activity3.receiptView.getReceipt());
                    // The background is made visible before the box plays the enter animation.
                    final Animation expandAnimation = AnimationUtils.loadAnimation(activity3, R.anim.commandlist_enter_animation);
                    activity3.commandListMoreBackground.setVisibility(View.VISIBLE);
                    activity3.commandListMoreBox.startAnimation(expandAnimation);
                } else {
                    AppLogger.errorTagged("Speedy", "Command_OpenMenu.execute: wrong context!");
                }
                this.finish();
                break;
            }

            case 6:
                break;

            case 7: {
                this.begin();
                final Receipt receipt = this.getReceipt();
                if (receipt.receiptId == -1L) {
                    return;
                }

                Context context = this.contextActivity;
                // Invoice printers are looked up for the receipt's payment method, and only those
                // with invoice printing enabled count as choices.
                final ArrayList<Printer2> availablePrinters = PrintManager2.getInvoicePrinters(receipt.getPaymentMethod(false));
                final ArrayList<Printer2> selectablePrinters = new ArrayList<>();
                for (final Printer2 printer : availablePrinters) {
                    if (printer.invoicePrintEnabled) {
                        selectablePrinters.add(printer);
                    }
                }

                // With zero or one enabled printer the add-on text prints directly on that list,
                // which may be empty. Example: three printers of which two are enabled go to the
                // branch below.
                if (selectablePrinters.size() <= 1) {
                    PrintManager2.printAddonText(receipt, selectablePrinters);
                } else {
                    // Several choices open PrinterSelectionActivity for add-on text without
                    // invoice, but only with license count 2 from version 3.5; otherwise the
                    // add-on text goes to every available printer, including those with invoice
                    // printing disabled.
                    if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)) {
                        final Intent intent3 = new Intent(context, PrinterSelectionActivity.class);
                        intent3.putExtra("receiptID", receipt.receiptId);
                        intent3.putExtra("printInvoice", false);
                        intent3.putExtra("printAddonText", true);
                        context.startActivity(intent3);
                    } else {
                        PrintManager2.printAddonText(receipt, availablePrinters);
                    }
                }

                // The last printer status is checked after either branch and only produces a
                // toast.
                if (PrintManager2.lastStatus.isError()) {
                    AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                }
                this.finish();
                break;
            }

            case 8: {
                this.begin();
                DBManager.cleanupCaches();
                final Receipt receipt = this.getReceipt();
                if (receipt.receiptId != -1L && receipt.isEditable(true)) {
                    // A receipt without a reference receipt enters payment with amount given reset
                    // to 0.0; a receipt with a reference keeps its amount.
                    if (receipt.referenceReceiptId == -1L) {
                        receipt.setAmountGiven(0.0);
                    }

                    // The merge question is skipped while both the receipt view and the split view
                    // of MainActivity are selected.
                    boolean splitViewSelected = false;
                    if (this.contextActivity instanceof MainActivity) {
                        final MainActivity activity = (MainActivity)this.contextActivity;
                        if (activity.receiptView.selected && activity.receiptSplitView.selected) {
                            splitViewSelected = true;
                        }
                    }

                    // The merge question appears only with license count 2 from version 4.3,
                    // customer handling mode 4, no split selection, a customer on the receipt and
                    // more than one receipt for that customer; its dismiss listener receives the
                    // receipt and the id list, and this branch returns without reaching
                    // confirmPrint.
                    if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_3) && SettingKey.CUSTOMER_HANDLING.getIntValue() == 4 && !splitViewSelected) {
                        final long customerId = receipt.customerId;
                        if (customerId != -1L) {
                            final List<Long> receiptIds = Receipt.getIdsByCustomer(customerId);

                            if (receiptIds.size() > 1) {
                                // $1 counts the customer's other receipts and $2 is the customer's
                                // display name; with three ids the text shows 2.
                                final String message = this.contextActivity.getString(R.string.txt_receiptMergeByCustomerInfo).replace("$1", Integer.toString(receiptIds.size() - 1)).replace("$2", Customer.getById(receipt.customerId).getDisplayName());
                                final AlertDialog dlg = new AlertDialog(this.contextActivity);
                                dlg.setPositiveButtonResource(R.string.lbl_yes);
                                dlg.setNegativeButtonResource(R.string.lbl_no);
                                dlg.setMessage(message);
                                dlg.setOnDismissListener(new DismissListener(4, this, receipt, receiptIds, dlg));
                                dlg.show();

                                return;
                            }
                        }
                    }

                    // Otherwise payment goes on with confirmPrint, which may stop at a dialog
                    // before the cash screen opens.
                    confirmPrint(receipt);
                } else {
                    this.abort();
                }
                break;
            }

            case 9: {
                this.begin();
                final Receipt receipt = this.getReceipt();
                if (receipt.receiptId == -1L) {
                    return;
                }

                // The copy's memo is cleared and each position's voucher and deposit-voucher
                // printed quantities are set to 0.0, so the copy counts as not yet printed.
                final Receipt copy = receipt.createCopy("req_ui", false);
                copy.setMemoText("");
                for (final ReceiptPosition p2 : copy.getPositions()) {
                    p2.setVoucherPrintedQuantity(0.0);
                    p2.setDepositVoucherPrintedQuantity(0.0);
                }
                DBManager.cleanupCaches();

                // From here on the command works on the copy; the toast still shows the original
                // receipt's number, and silentMode suppresses it.
                this.setReceipt(copy);

                if (!this.silentMode) {
                    AppUtils.showToastNoIcon(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptCopied).replace("$1", receipt.getReceiptNumber()), 2500);
                }

                this.finish();
                break;
            }

            case 10: {
                this.begin();
                // Availability is checked again after begin; any value other than 0 ends the run.
                if (this.getAvailability() != 0) {
                    this.finish();
                    return;
                }
                long customerId = this.getReceipt().customerId;

                // The receipt-edit password is asked only when the receipt already has a customer,
                // some license is present, security handling is mode 1 and the password is set;
                // payloadLong carries the customer id through PasswordActivity so onActivityResult
                // can open the selection with it.
                if (customerId != -1L && LicenseManager.getLicensedCount() != 0 && SettingKey.SECURITY_HANDLING.getIntValue() == 1) {
                    final SettingKey pw = SettingKey.RECEIPTEDIT_PASSWORD;
                    if (pw.getStringValue().length() > 0) {
                        final Intent requestPW = new Intent(this.contextActivity, PasswordActivity.class);
                        requestPW.putExtra("message", R.string.txt_passwordReceiptCustomerChange);
                        requestPW.putExtra("pwcompare", pw.getStringValue());
                        requestPW.putExtra("payloadLong", customerId);
                        requestPW.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
                        requestPW.putExtra("allowExit", true);
                        requestPW.putExtra("pwEncode", true);
                        this.contextActivity.setActivityResultListener(this);
                        this.contextActivity.startActivityForResult(requestPW, 1);
                        return;
                    }
                }

                // PelsaVioActivity opens in selection mode 2 with the current customer id, and its
                // answer returns as request code 2.
                final Intent selectionIntent = new Intent(this.contextActivity, PelsaVioActivity.class);
                selectionIntent.putExtra("customerID", customerId);
                selectionIntent.putExtra("selectionMode", 2);
                this.contextActivity.setActivityResultListener(this);
                this.contextActivity.startActivityForResult(selectionIntent, 2);
                break;
            }

            case 11: {
                this.begin();
                if (this.getAvailability() != 0) {
                    this.finish();
                    return;
                }

                // The same password rule as action 10 applies, but without requiring a customer on
                // the receipt; after an accepted password onActivityResult performs the removal.
                if (LicenseManager.getLicensedCount() != 0 && SettingKey.SECURITY_HANDLING.getIntValue() == 1) {
                    final SettingKey pw = SettingKey.RECEIPTEDIT_PASSWORD;
                    if (pw.getStringValue().length() > 0) {
                        final Intent requestPW = new Intent(this.contextActivity, PasswordActivity.class);
                        requestPW.putExtra("message", R.string.txt_passwordReceiptCustomerRemove);
                        requestPW.putExtra("pwcompare", pw.getStringValue());
                        requestPW.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
                        requestPW.putExtra("allowExit", true);
                        requestPW.putExtra("pwEncode", true);
                        this.contextActivity.setActivityResultListener(this);
                        this.contextActivity.startActivityForResult(requestPW, 1);
                        return;
                    }
                }

                // Customer id -1 is the value every branch here tests for a receipt without a
                // customer.
                getReceipt().setCustomerId(-1L);
                AppUtils.showToastWithDuration(this.contextActivity, R.string.txt_receiptCustomerRemoveSuccess, 900);
                this.finish();
                break;
            }

            case 12: {
                this.begin();
                final Receipt receipt = this.getReceipt();

                if (receipt.receiptId == -1L) {
                    this.finish();
                    return;
                }
                if (!receipt.isEditable(true)) {
                    this.finish();
                    return;
                }

                // A customer discount id of -2 blocks discount selection; -1 defers to the
                // customer's group, whose discount id of -2 blocks it as well. Example: customer
                // -1 with group -2 gives the not-allowed toast, while a customer discount id of 5
                // never does, whatever the group.
                final long discountIdForCustomer = Customer.getById(receipt.customerId).discountId;
                if (discountIdForCustomer == -2L || (discountIdForCustomer == -1L && CustomerGroup.getById(Customer.getById(receipt.customerId).groupId).discountId == -2L)) {
                    AppUtils.showToastShort(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_discountNotAllowedCustomer));
                    this.finish();
                    return;
                }

                // Discount usage 8 matches the flag getAvailability counts through
                // Discount.countWithFlags(8); the chosen discount returns to onActivityResult,
                // which for this action does not check request code 99999.
                final Intent discountDialogIntent = new Intent(this.contextActivity, DiscountSelectionActivity.class);
                discountDialogIntent.putExtra("discountUsage", 8);
                this.contextActivity.setActivityResultListener(this);
                this.contextActivity.startActivityForResult(discountDialogIntent, 99999);
                break;
            }

            case 13: {
                this.executeWithArg(Boolean.FALSE);
                break;
            }

            case 14: {
                this.begin();
                long lastId;
                // Picks the last receipt id: a user in User.users with list permission ALL gets
                // their latest receipt over any date, one with only TODAY gets today's latest,
                // others get a not-allowed toast; a user not in User.users falls back to the last
                // open receipt. Action 19 repeats this choice to print instead of display.
                final User currentUser = User.currentUser();
                if (User.users.contains(currentUser)) {
                    if (currentUser.hasPermission(PermissionKey.RECEIPT_LIST, PermissionAction.ALL)) {
                        lastId = Receipt.getLastIdForUser(currentUser, null);
                    } else {
                        if (!currentUser.hasPermission(PermissionKey.RECEIPT_LIST, PermissionAction.TODAY)) {
                            AppUtils.showToastWithDuration(this.contextActivity, R.string.lbl_notAllowed, 900);
                            this.finish();
                            return;
                        }
                        lastId = Receipt.getLastIdForUser(currentUser, DateIntervalEnum.TODAY);
                    }
                } else {
                    lastId = Receipt.getLastOpenId();
                }

                // An id of -1 means no receipt was found and ends the run with a toast.
                if (lastId == -1L) {
                    AppUtils.showToastWithDuration(this.contextActivity, R.string.lbl_receiptsNone, 900);
                    this.finish();
                    return;
                }
                final Intent receiptDisplayIntent = new Intent(this.contextActivity, ReceiptDisplayInvoiceActivity.class);

                receiptDisplayIntent.putExtra("receiptID", lastId);
                this.contextActivity.startActivity(receiptDisplayIntent);
                this.finish();
                return;
            }

            case 15: {
                // With a license key present but not licensed, only the license status text is
                // shown and begin is never called.
                if (LicenseManager.hasLicenseKey() && !LicenseManager.isLicensed()) {
                    AppUtils.showToastShort(this.contextActivity, LicenseManager.licenseStatus.text);
                } else {
                    this.begin();
                    if (this.contextActivity != null) {
                        if (SettingKey.ENABLE_VOUCHER_PRINT.getBooleanValue()) {
                            PrintManager2.printVouchers("req_ui", this.getReceipt(), true);
                            if (PrintManager2.lastStatus.isError()) {
                                AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                            }
                        }

                        // Pending vouchers print and auto payment is applied to the outgoing
                        // receipt before another one takes its place.
                        if (this.getReceipt() != null) {
                            this.getReceipt().applyAutoPayment();
                        }

                        Customer defaultCustomer;
                        // The default customer is the first cached customer accepted by
                        // FilterPredicate(27), read while holding Customer.cacheLock; without a
                        // match it is Customer.EMPTY.
                        synchronized (Customer.cacheLock) {
                            defaultCustomer = (Customer) Customer.cache.values().stream().filter(new FilterPredicate(27)).findFirst().orElse(Customer.EMPTY);
                        }

                        // If the split box shows a receipt with an id, the next receipt follows
                        // it: an empty open receipt of the same customer is reused or a new one
                        // created, and it takes over that customer and tax mode.
                        ReceiptDisplay receiptDisplay = this.contextActivity.findViewById(R.id.receiptSplitBox);
                        Receipt existingReceipt;
                        Receipt newReceipt;

                        if (receiptDisplay != null && receiptDisplay.getReceipt().receiptId != -1L) {
                            existingReceipt = receiptDisplay.getReceipt();
                            newReceipt = findOpenReceipt(existingReceipt.customerId);
                            if (newReceipt == null) {
                                newReceipt = Receipt.create(0, "req_ui");
                            }

                            newReceipt.setCustomerId(existingReceipt.customerId);
                            newReceipt.setTaxMode(existingReceipt.taxMode);
                            this.setReceipt(newReceipt);
                        } else {
                            // Otherwise, with some license, a default customer id of -1 and
                            // customer handling 2, 3 or 4, the customer selection opens in mode 1
                            // and no receipt is set here; in every other case an empty open
                            // receipt of the default customer is reused or created.
                            if (LicenseManager.getLicensedCount() != 0 && defaultCustomer.customerId == -1L && (SettingKey.CUSTOMER_HANDLING.getIntValue() == 2 || SettingKey.CUSTOMER_HANDLING.getIntValue() == 3 || SettingKey.CUSTOMER_HANDLING.getIntValue() == 4)) {
                                final Intent selectionIntent = new Intent(this.contextActivity, PelsaVioActivity.class);
                                selectionIntent.putExtra("customerID", -1L);
                                selectionIntent.putExtra("selectionMode", 1);
                                this.contextActivity.startActivity(selectionIntent);
                            } else {
                                existingReceipt = findOpenReceipt(defaultCustomer.customerId);
                                if (existingReceipt == null) {
                                    existingReceipt = Receipt.create(0, "req_ui");
                                }
                                this.setReceipt(existingReceipt);
                            }
                        }
                        this.finish();
                    }
                }
                break;
            }

            case 16: {
                this.begin();
                // Builds a receipt with no customer and one type-3 position of quantity 1.0,
                // labelled with the null-receipt text and priced 0.0, then tries to set it to
                // PAYED_READONLY.
                final Receipt specialReceipt = Receipt.create(0, "req_ui");
                specialReceipt.setCustomerId(-1L);
                final ReceiptPosition specialPos = specialReceipt.createPosition(this.contextActivity, User.currentUser(), 3, -1L, 1.0, null, false);
                ReceiptPositionProcedures.setPositionText(specialPos, DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptNull), false);
                ReceiptPositionProcedures.setSalesPrice(specialPos, 0.0, 0.0);
                Message2 m = specialReceipt.setStatus(ReceiptStatus.PAYED_READONLY);
                // If that status change fails the receipt is cancelled and the message shown;
                // otherwise the default printer for its payment method, when there is one, opens
                // the drawer before the invoice prints.
                if (m.isError()) {
                    specialReceipt.cancel();
                    AppUtils.showToastShort(this.contextActivity, m.text);
                } else {
                    final Printer2 p = PrintManager2.findDefaultPrinter(specialReceipt.getPaymentMethod(false));
                    if (p != null) {
                        p.getPrinterDriver().kickoutDrawer(p);
                    }
                    PrintManager2.startInvoicePrint(this.contextActivity, specialReceipt, false, false);
                    if (PrintManager2.lastStatus.isError()) {
                        AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                    }
                    AppUtils.showToastNoIcon(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_receiptCreated).replace("$1", specialReceipt.getReceiptNumber()), 900);
                }
                // Both branches clear caches and release the special receipt; it is never set on
                // this command, so getReceipt is unaffected.
                DBManager.cleanupCaches();
                specialReceipt.release();
                this.finish();
                break;
            }

            case 17: {
                this.executeWithArg(Boolean.TRUE);
                break;
            }

            case 18: {
                this.executeWithArg(null);
                break;
            }

            case 19: {
                this.begin();
                long lastId;
                final User user = User.currentUser();
                if (User.users.contains(user)) {
                    if (user.hasPermission(PermissionKey.RECEIPT_LIST, PermissionAction.ALL)) {
                        lastId = Receipt.getLastIdForUser(user, null);
                    } else {
                        if (!user.hasPermission(PermissionKey.RECEIPT_LIST, PermissionAction.TODAY)) {
                            AppUtils.showToastWithDuration(this.contextActivity, R.string.lbl_notAllowed, 900);
                            this.finish();
                            return;
                        }
                        lastId = Receipt.getLastIdForUser(user, DateIntervalEnum.TODAY);
                    }
                } else {
                    lastId = Receipt.getLastOpenId();
                }

                if (lastId == -1L) {
                    AppUtils.showToastWithDuration(this.contextActivity, R.string.lbl_receiptsNone, 900);
                    this.finish();
                    return;
                }
                final Receipt receiptToPrint = Receipt.getById(lastId);
                if (receiptToPrint.receiptId == -1L) {
                    AppUtils.showToastWithDuration(this.contextActivity, R.string.lbl_receiptsNone, 900);
                    this.finish();
                    return;
                }
                PrintManager2.startInvoicePrint(this.contextActivity, receiptToPrint, false, false);
                if (PrintManager2.lastStatus.isError()) {
                    AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                } else {
                    AppUtils.showToastWithDuration(this.contextActivity, R.string.lbl_printed, 900);
                }
                this.finish();
                break;
            }

            case 20: {
                this.begin();
                final Receipt receipt = this.getReceipt();
                if (receipt.receiptId == -1L) {
                    this.finish();
                    return;
                }
                // A receipt that is no longer editable and whose deposit is covered has nothing
                // left to print, so only a toast appears.
                if (!receipt.isEditable(true) && receipt.isDepositCovered()) {
                    AppUtils.showToast(this.contextActivity, R.string.txt_receiptPrintNothing);
                    this.finish();
                    return;
                }

                PrintManager2.printVouchers("req_ui", receipt, true);
                if (PrintManager2.lastStatus.isError()) {
                    AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                }
                // With auto park enabled, the shared RECEIPT_PARK command then runs on this
                // receipt and receives this command's callbacks, so they are told about the park
                // as well.
                if (SettingKey.ENABLE_RECEIPT_AUTOPARK.getBooleanValue()) {
                    final ActionCommand cmd = Command2.RECEIPT_PARK.command;
                    cmd.setContext(this.contextActivity, null);
                    for (final CommandCallback b1 : this.callbacks) {
                        cmd.addCallback(b1);
                    }
                    cmd.setReceipt(this.getReceipt());
                    cmd.execute();
                }
                this.finish();
                return;
            }

            case 21: {
                this.begin();
                if (this.getReceipt().receiptId != -1L) {
                    final Intent receiptProtocolIntent = new Intent(this.contextActivity, ProtocolActivity.class);
                    // The protocol screen receives entity type 101 and the receipt id as entity
                    // id.
                    receiptProtocolIntent.putExtra("entityTypeID", 101);
                    receiptProtocolIntent.putExtra("entityID", this.getReceipt().receiptId);
                    this.contextActivity.startActivity(receiptProtocolIntent);
                    this.finish();
                }
                break;
            }
            case 22: {
                this.begin();
                final Receipt c = this.getReceipt();
                if (c.receiptId == -1L) {
                    return;
                }
                // The payment provider is derived from the receipt's transaction data; one that
                // forbids reopening ends with a toast that mentions cancel or refund when the
                // provider allows either.
                final PaymentProvider providerType = PaymentProvider.fromTransactionData(c.getPaymentTransactionData());
                if (!providerType.allowsReopen()) {
                    if (providerType.cancelAllowed || providerType.refundAllowed) {
                        AppUtils.showToastShort(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_receiptReopenNotAllowedForPaymentMethodButCancelPossible).replace("$1", providerType.getDisplayName()));
                    } else {
                        AppUtils.showToastShort(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_receiptReopenNotAllowedForPaymentMethod).replace("$1", providerType.getDisplayName()));
                    }
                    this.finish();
                } else if (c.closingStatus || c.status != ReceiptStatus.PAYED_READONLY || c.getDeviceStatus("req_ui") != 3 || c.setStatus(ReceiptStatus.OPEN).isError()) {
                    final AlertDialog dialog = new AlertDialog(this.contextActivity);
                    dialog.setMessageResource(R.string.txt_receiptReopenWarning);
                    dialog.setPositiveButtonResource(R.string.lbl_OK);
                    dialog.setNegativeButtonResource(R.string.lbl_cancel);
                    dialog.setOnDismissListener(new DialogDismissHandler(this, dialog, c, 3));
                    dialog.show();
                } else {
                    // After reopening, the digital receipt is marked as cancelled and a UI refresh
                    // is requested.
                    DigitalReceiptService.instance.markReceiptAsCanceled(c);
                    c.requestUiUpdate(true);
                    AppUtils.showToastNoIcon(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_receiptReopened).replace("$1", c.getReceiptNumber()), 900);
                    this.finish();
                }
                break;
            }

            case 23: {
                this.begin();
                // Actions 23 and 24 both print pending vouchers when enabled and open the receipt
                // list with creation allowed; action 24 also limits the list to open receipts.
                if (SettingKey.ENABLE_VOUCHER_PRINT.getBooleanValue()) {
                    PrintManager2.printVouchers("req_ui", this.getReceipt(), true);
                    if (PrintManager2.lastStatus.isError()) {
                        AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                    }
                }

                final Intent receiptsSelectionIntent = new Intent(this.contextActivity, ReceiptsSelectionActivity.class);
                receiptsSelectionIntent.putExtra("allowReceiptCreation", true);
                this.contextActivity.startActivity(receiptsSelectionIntent);
                this.finish();
                return;
            }

            case 24: {
                this.begin();
                if (SettingKey.ENABLE_VOUCHER_PRINT.getBooleanValue()) {
                    PrintManager2.printVouchers("req_ui", this.getReceipt(), true);
                    if (PrintManager2.lastStatus.isError()) {
                        AppUtils.showToastShort(this.contextActivity, PrintManager2.lastStatus.text);
                    }
                }

                final Intent receiptsSelectionOpenIntent = new Intent(this.contextActivity, ReceiptsSelectionActivity.class);
                receiptsSelectionOpenIntent.putExtra("openReceiptsOnly", true);
                receiptsSelectionOpenIntent.putExtra("allowReceiptCreation", true);
                this.contextActivity.startActivity(receiptsSelectionOpenIntent);
                this.finish();
                return;
            }

            case 25: {
                this.executeWithArg(null);
                break;
            }

            case 26: {
                this.begin();
                final Receipt digitalReceipt = this.getReceipt();
                if (digitalReceipt.receiptId != -1L) {
                    // MultiModeDialog mode 0 shows the digital receipt; the command finishes right
                    // after the call without waiting for the dialog.
                    new MultiModeDialog(this.contextActivity, 0).showDigitalReceipt(digitalReceipt, null);
                }
                this.finish();
                return;
            }

            case 27: {
                this.begin();
                final Receipt receipt = this.getReceipt();
                if (receipt.receiptId == -1L) {
                    return;
                }
                // Split needs a stored, editable receipt; the password result goes to an
                // ActivityResultListener built with 1 and this, not to onActivityResult.
                if (!receipt.isEditable(true)) {
                    return;
                }

                if (LicenseManager.getLicensedCount() != 0 && SettingKey.SECURITY_HANDLING.getIntValue() == 1) {
                    final SettingKey pw = SettingKey.RECEIPTEDIT_PASSWORD;
                    if (pw.getStringValue().length() > 0) {
                        final Intent requestPW = new Intent(this.contextActivity, PasswordActivity.class);
                        requestPW.putExtra("message", R.string.txt_passwordReceiptCancel);
                        requestPW.putExtra("pwcompare", pw.getStringValue());
                        requestPW.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
                        requestPW.putExtra("allowExit", true);
                        requestPW.putExtra("pwEncode", true);
                        this.contextActivity.setActivityResultListener(new ActivityResultListener(1, this));
                        this.contextActivity.startActivityForResult(requestPW, 1);
                        return;
                    }
                }

                this.splitReceipt();
                break;
            }

            case 28: {
                this.begin();
                // The command stays begun while the dialog is open; this branch returns without
                // finishing.
                final ConfigurableDialog arg = new ConfigurableDialog(this.contextActivity, this.getReceipt());
                arg.show();
                arg.setOnDismissListener(new com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener(5, this));
                return;
            }

            default: {
                // Tax mode toggles: 1 becomes 2 with the second alternative label, and any other
                // value becomes 1 with the first. Example: 2 and 0 both turn into 1.
                this.begin();
                final Receipt receipt = this.getReceipt();
                if (receipt.taxMode == 1) {
                    receipt.setTaxMode(2);
                    AppUtils.showToastNoIcon(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_taxPercentage) + "\n\n" + SettingKey.TAX_ALTERNATIVE_LABEL2.getStringValue(), 900);
                } else {
                    receipt.setTaxMode(1);
                    AppUtils.showToastNoIcon(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_taxPercentage) + "\n\n" + SettingKey.TAX_ALTERNATIVE_LABEL1.getStringValue(), 900);
                }
                this.finish();
                break;
            }
        }
    }

    /**
     * Continues the action that started an activity for result; resultCode -1 is
     * Activity.RESULT_OK. Action ids without a case ignore results.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (this.actionId) {
            case 1:
                // An accepted password, request 1, opens DaldaFenCreateActivity as request 0 with
                // this as listener again; the result of that screen, or a declined password, ends
                // the command.
                if (requestCode == 1 && resultCode == -1) {
                    final Intent statisticsIntent = new Intent(this.contextActivity, DaldaFenCreateActivity.class);
                    this.contextActivity.setActivityResultListener(this);
                    this.contextActivity.startActivityForResult(statisticsIntent, 0);
                    return;
                }
                this.finish();
                return;

            case 8: {
                // Only the CashActivity result with request code 1 counts. After payment with auto
                // park after payment enabled, createNewReceipt replaces the paid receipt; the
                // command ends with abort in either case.
                if (requestCode != 1) {
                    return;
                }
                if (resultCode == -1) {
                    final SettingKey se = SettingKey.ENABLE_RECEIPT_AUTO_PARK_AFTER_PAYMENT;
                    if (se.getBooleanValue()) {
                        this.createNewReceipt(-1L);
                    }
                    DBManager.cleanupCaches();
                }
                this.abort();
                return;
            }
            case 10:
                // Request 2 carries the chosen customer: an id above 0 is set on the receipt, and
                // a non-empty customer number is stored as well; a missing id reads as 0 and
                // changes nothing.
                if (requestCode != 1) {
                    if (requestCode == 2 && resultCode == -1) {
                        final long newCustomerId = intent.getLongExtra("customerID", 0L);
                        final String newCustomerNumber = intent.getStringExtra("customerNumber");
                        if (newCustomerId > 0L) {
                            final Receipt receipt = this.getReceipt();
                            receipt.setCustomerId(newCustomerId);

                            if (newCustomerNumber != null && newCustomerNumber.length() > 0) {
                                receipt.setCustomerNumber(newCustomerNumber);
                            }
                            DBManager.cleanupCaches();
                        }
                    }
                } else {
                    // Request 1 is the password step: on success the customer selection opens, as
                    // request 2, with the id carried in payloadLong.
                    if (resultCode == -1) {
                        final Intent selectionIntent = new Intent(this.contextActivity, PelsaVioActivity.class);
                        selectionIntent.putExtra("customerID", intent.getLongExtra("payloadLong", 0L));
                        selectionIntent.putExtra("selectionMode", 2);
                        this.contextActivity.setActivityResultListener(this);
                        this.contextActivity.startActivityForResult(selectionIntent, 2);
                    }
                }
                this.finish();
                return;

            case 11: {
                // The customer is removed only after an accepted password, with the same toast as
                // the direct path in execute.
                if (requestCode == 1 && resultCode == -1) {
                    getReceipt().setCustomerId(-1L);
                    AppUtils.showToastWithDuration(this.contextActivity, R.string.txt_receiptCustomerRemoveSuccess, 900);
                }
                this.finish();
                return;

            }

            case 12: {
                // Any accepted result applies the chosen discount to each position through
                // addDiscountIfActive; a missing discountID reads as -1.
                if (resultCode == -1) {
                    final long discountId = intent.getLongExtra("discountID", -1L);
                    final Receipt receipt = this.getReceipt();
                    final Discount d = Discount.getById(discountId);

                    for (final ReceiptPosition p : receipt.getPositions()) {
                        ReceiptPositionProcedures.addDiscountIfActive(p, d);
                    }
                }
                this.finish();
                return;
            }
        }
    }

    /**
     * Checks per action whether license type, licensed features and version allow it; ids 0, 2, 3,
     * 6, 8, 17, 22, 23, 24 and any without a case use the superclass answer.
     */
    @Override
    public boolean isSupported() {
        switch (this.actionId) {
            case 1: {
                final int licenseType = LicenseManager.getLicensedCount();
                // Action 1 needs license count 2 or 3 and at least version 4.1.
                return (licenseType == 3 || licenseType == 2) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_1);
            }

            case 4:
                // Action 4 depends only on licensed feature 3, the same feature its availability
                // check requires.
                return LicenseManager.hasLicensedFeature(3);

            case 5: {
                return LicenseManager.getLicensedCount() != 3;
            }

            case 7: {
                final int licenseType2 = LicenseManager.getLicensedCount();
                return licenseType2 == 1 || licenseType2 == 3 || licenseType2 == 2;
            }

            case 9:
                // Actions 9 and 25 are excluded for license count 3 and otherwise need licensed
                // feature 1.
                return LicenseManager.getLicensedCount() == 3 ? false : LicenseManager.hasLicensedFeature(1);

            case 10: {
                return LicenseManager.hasLicensedFeature(1) || LicenseManager.hasLicensedFeature(2);
            }

            case 11:
                return LicenseManager.hasLicensedFeature(1) || LicenseManager.hasLicensedFeature(2);

            case 12:
                return LicenseManager.hasLicensedFeature(1) || LicenseManager.hasLicensedFeature(2);

            case 13:
                return LicenseManager.getLicensedCount() == 2;

            case 14: {
                final int licenseType = LicenseManager.getLicensedCount();
                final boolean versionSufficient = LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0);
                return licenseType == 2 && versionSufficient;
            }

            case 16:
                return LicenseManager.getLicensedCount() == 2;

            case 15:
                return true;

            case 18: {
                final int licenseType = LicenseManager.getLicensedCount();
                return licenseType == 1 || licenseType == 3 || licenseType == 2;
            }

            case 19: {
                final int licenseType = LicenseManager.getLicensedCount();
                final boolean versionSufficient = LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0);
                return licenseType == 2 && versionSufficient;
            }

            case 20: {
                final int licenseType = LicenseManager.getLicensedCount();
                // License count 3 excludes action 20; count 0 allows it only without feature 2.
                // Example: count 0 with feature 2 gives false, count 1 gives true.
                return licenseType != 3 && (licenseType != 0 || !LicenseManager.hasLicensedFeature(2));
            }

            case 21: {
                if (LicenseManager.getLicensedCount() != 3) {
                    if (LicenseManager.hasLicensedFeature(1) || LicenseManager.hasLicensedFeature(2)) {
                        return true;
                    }
                }
                return false;
            }

            case 25:
                return LicenseManager.getLicensedCount() == 3 ? false : LicenseManager.hasLicensedFeature(1);

            case 26:
                return DigitalReceiptDriverManager.isDriverAvailable();

            case 27: {
                final int licensedCount = LicenseManager.getLicensedCount();
                return licensedCount == 2 || licensedCount == 3;
            }

            case 28: {
                // Needs feature 3 or a version below 3.6, and never license count 3.
                return (LicenseManager.hasLicensedFeature(3) || !LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) && LicenseManager.getLicensedCount() != 3;
            }

            case 29:
                // The tax toggle needs license count 2 and an alternative tax handling setting
                // other than 0.
                return LicenseManager.getLicensedCount() == 2 && SettingKey.TAX_ALTERNATIVE_HANDLING.getIntValue() != 0;
        }

        return super.isSupported();
    }

    /**
     * Returns 0 when the action can run now and 1 when not; whenever state is 1 every case returns
     * 1, and action 6 always returns 1.
     */
    @Override
    public int getAvailability() {
        switch (this.actionId) {
            case 0:
                return this.state != 1 ? 0 : 1;

            case 1:
                // Action 1 needs some license and either the closing-run permission or today's
                // statistics permission.
                return this.state != 1 && LicenseManager.getLicensedCount() > 0
                        && (User.currentUser().hasPermission(PermissionKey.CLOSING_RUN, PermissionAction.ALLOWED) || User.currentUser().hasPermission(PermissionKey.STATISTICS, PermissionAction.TODAY)) ? 0 : 1;

            case 2:
                return this.state != 1 && User.currentUser().hasPermission(PermissionKey.EXIT_APP, PermissionAction.ALLOWED) ? 0 : 1;

            case 3: {
                int availability = 1;
                if (this.state != 1) {
                    final int securityMode = SettingKey.SECURITY_HANDLING.getIntValue();
                    // Security mode 1 needs a non-empty lock password and feature 1 or 2; mode 2
                    // needs feature 3; any other mode leaves the action unavailable.
                    if (securityMode != 1 ? securityMode == 2 && LicenseManager.hasLicensedFeature(3)
                            : SettingKey.LOCK_PASSWORD.getStringValue().length() != 0 && (LicenseManager.hasLicensedFeature(1) || LicenseManager.hasLicensedFeature(2))) {
                        availability = 0;
                    }
                }
                return availability;
            }

            case 4:
                // Action 4 additionally needs security mode 2 and quick user switching enabled.
                return this.state != 1 && SettingKey.SECURITY_HANDLING.getIntValue() == 2 && LicenseManager.hasLicensedFeature(3) && SettingKey.QUICK_USER_SWITCH.getBooleanValue() ? 0 : 1;

            case 5:
                return this.state != 1 && User.currentUser().hasPermission(PermissionKey.SHOW_ADDMENU, PermissionAction.ALLOWED) ? 0 : 1;

            case 6:
                return 1;

            case 7: {
                int availability = 1;
                if (this.state != 1 && SettingKey.ADDON_TEXT.getStringValue().length() != 0) {
                    final int licenseType = LicenseManager.getLicensedCount();
                    // && binds tighter than ||: license count 3 qualifies alone, count 2 only from
                    // version 3.4, and the print permission is required in both cases.
                    if ((licenseType == 3 || licenseType == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4))
                            && User.currentUser().hasPermission(PermissionKey.RECEIPT_PRINT, PermissionAction.ALLOWED)) {
                        final Receipt receipt = this.getReceipt();
                        if (receipt.receiptId != -1L && receipt.receiptType == 0) {
                            availability = 0;
                        }
                    }
                }
                return availability;
            }

            case 8: {
                int availability = 1;
                if (this.state != 1 && User.currentUser().hasPermission(PermissionKey.RECEIPT_PAY, PermissionAction.ALLOWED)) {
                    final Receipt receipt = this.getReceipt();
                    if (receipt.receiptId != -1L) {
                        final int receiptType = receipt.receiptType;
                        // Payment is offered for editable receipts of type 0 or 2.
                        if ((receiptType == 0 || receiptType == 2) && receipt.isEditable(true)) {
                            availability = 0;
                        }
                    }
                }
                return availability;
            }

            case 9: {
                int availability = 1;
                if (this.state != 1) {
                    final Receipt receipt = this.getReceipt();
                    if (receipt.receiptId != -1L) {
                        final User user = User.currentUser();
                        // Copying needs the copy permission, and an open type-0 receipt may be
                        // copied only when the user may also park.
                        if (user.hasPermission(PermissionKey.RECEIPT_COPY, PermissionAction.ALLOWED)
                                && (receipt.receiptId == -1L || receipt.status != ReceiptStatus.OPEN || receipt.receiptType != 0 || User.currentUser().hasPermission(PermissionKey.RECEIPT_PARK, PermissionAction.ALLOWED))) {
                            availability = 0;
                        }
                    }
                }
                return availability;
            }

            case 10: {
                int availability = 1;
                if (this.state != 1 && LicenseManager.getLicensedCount() != 0) {
                    final Receipt receipt = this.getReceipt();
                    final long receiptId = receipt.receiptId;
                    // The customer can be changed on an editable type-0 receipt whenever customer
                    // handling is not 0.
                    if (receiptId != -1L && receiptId != -1L && receipt.isEditable(true) && receipt.receiptType == 0 && SettingKey.CUSTOMER_HANDLING.getIntValue() != 0) {
                        availability = 0;
                    }
                }
                return availability;
            }

            case 11: {
                int availability = 1;
                if (this.state != 1 && LicenseManager.getLicensedCount() != 0) {
                    final Receipt receipt = this.getReceipt();
                    if (receipt.receiptId != -1L && receipt.isEditable(true) && receipt.receiptType == 0) {
                        final int customerHandling = SettingKey.CUSTOMER_HANDLING.getIntValue();
                        // Removal is offered only for customer handling other than 2, 3 and 4, the
                        // modes in which action 15 may open the customer selection when creating a
                        // receipt.
                        if (customerHandling != 2 && customerHandling != 3 && customerHandling != 4) {
                            availability = 0;
                        }
                    }
                }
                return availability;
            }

            case 12: {
                int availability = 1;
                if (this.state != 1) {
                    final Receipt receipt = this.getReceipt();
                    // Discount selection also requires at least one discount with flag 8, the
                    // usage the selection activity opens with.
                    if (receipt.receiptId != -1L && User.currentUser().hasPermission(PermissionKey.RECEIPT_DISCOUNT, PermissionAction.ALLOWED) && Discount.countWithFlags(8) != 0 && receipt.isEditable(true)
                            && receipt.receiptType == 0) {
                        availability = 0;
                    }
                }
                return availability;
            }

            case 13:
                return this.state != 1 && User.currentUser().hasPermission(PermissionKey.RECEIPT_PRINT, PermissionAction.ALLOWED) && this.getReceipt().receiptId != -1L ? 0 : 1;

            case 14: {
                int availability = 1;
                if (this.state != 1) {
                    final User user = User.currentUser();
                    if (user.hasPermission(PermissionKey.RECEIPT_PRINT, PermissionAction.ALLOWED) && user.hasPermission(PermissionKey.RECEIPT_LIST, PermissionAction.TODAY)) {
                        availability = 0;
                    }
                }
                return availability;
            }

            case 15: {
                int availability = 1;
                if (this.state != 1 && User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.CREATE)) {
                    final Receipt receipt = this.getReceipt();
                    // A new receipt may be started when the current one has id -1, is not open, is
                    // not of type 0, or when the user may park it.
                    if (receipt.receiptId == -1L || receipt.status != ReceiptStatus.OPEN || receipt.receiptType != 0 || User.currentUser().hasPermission(PermissionKey.RECEIPT_PARK, PermissionAction.ALLOWED)) {
                        availability = 0;
                    }
                }
                return availability;
            }

            case 16:
                return this.state != 1 && LicenseManager.getLicensedCount() == 2 && User.currentUser().hasPermission(PermissionKey.RECEIPT_NULL, PermissionAction.ALLOWED) ? 0 : 1;

            case 17:
                // Parking needs a stored receipt and the park permission.
                return this.state != 1 && this.getReceipt().receiptId != -1L && User.currentUser().hasPermission(PermissionKey.RECEIPT_PARK, PermissionAction.ALLOWED) ? 0 : 1;

            case 18:
                return this.state != 1 && User.currentUser().hasPermission(PermissionKey.RECEIPT_PRINT, PermissionAction.ALLOWED) && this.getReceipt().receiptId != -1L ? 0 : 1;

            case 19: {
                int availability = 1;
                if (this.state != 1) {
                    final User user = User.currentUser();
                    if (user.hasPermission(PermissionKey.RECEIPT_PRINT, PermissionAction.ALLOWED) && user.hasPermission(PermissionKey.RECEIPT_LIST, PermissionAction.TODAY)) {
                        availability = 0;
                    }
                }
                return availability;
            }

            case 20: {
                int availability = 1;
                if (this.state != 1) {
                    final Receipt receipt = this.getReceipt();
                    if (receipt.receiptId != -1L && receipt.receiptType == 0 && receipt.isEditable(true) && !SettingKey.ENABLE_VOUCHER_PRINT.getBooleanValue()) {
                        boolean voucherPrinterActive = false;
                        // Any active printer with voucher, voucher-copy or deposit-voucher
                        // printing enabled counts; the loop visits all printers even after finding
                        // one.
                        for (final Printer2 printer : Printer2.listActivePrinters()) {
                            if (!printer.voucherPrintEnabled && !printer.voucherCopyPrintEnabled && !printer.depositVoucherPrintEnabled) {
                                continue;
                            }
                            voucherPrinterActive = true;
                        }
                        if (voucherPrinterActive) {
                            final int ordinal = receipt.status.ordinal();
                            // Status ordinal 1 qualifies outright, ordinal 2 only while the
                            // deposit is not covered.
                            if (ordinal == 1 || ordinal == 2 && !receipt.isDepositCovered()) {
                                availability = 0;
                            }
                        }
                    }
                }
                return availability;
            }

            case 21:
                // The protocol view needs a stored receipt, some license and the protocol
                // permission.
                return this.state != 1 && this.getReceipt().receiptId != -1L && LicenseManager.getLicensedCount() != 0 && User.currentUser().hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED) ? 0 : 1;

            case 22: {
                int availability = 1;
                if (this.state != 1) {
                    // Without the reopen permission each availability query for this action shows
                    // a toast, not only running it.
                    if (!User.currentUser().hasPermission(PermissionKey.RECEIPT_REOPEN, PermissionAction.ALLOWED)) {
                        AppUtils.showToastNoIcon(this.contextActivity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_noPermissionFor).replace("$1", DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptReopen)), 2500);
                    } else {
                        final Receipt receipt = this.getReceipt();
                        if (receipt.receiptId != -1L && receipt.status == ReceiptStatus.PAYED_READONLY) {
                            availability = 0;
                        }
                    }
                }
                return availability;
            }

            case 23:
                // A user id of -1 skips the list permission check.
                return this.state != 1 && (User.currentUser().userId == -1L || User.currentUser().hasPermission(PermissionKey.RECEIPT_LIST, PermissionAction.TODAY)) ? 0 : 1;

            case 24:
                return this.state != 1 ? 0 : 1;

            case 25:
                // Sending needs license count 2 from version 3.4, print permission and a stored
                // receipt.
                return this.state != 1 && LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)
                        && User.currentUser().hasPermission(PermissionKey.RECEIPT_PRINT, PermissionAction.ALLOWED) && this.getReceipt().receiptId != -1L ? 0 : 1;

            case 26: {
                int availability = 1;
                if (this.state != 1) {
                    final Receipt receipt = this.getReceipt();
                    // A digital receipt needs a stored type-0 receipt with a non-empty receipt
                    // UUID.
                    if (receipt.receiptId != -1L && !receipt.receiptUuid.isEmpty() && receipt.receiptType == 0) {
                        availability = 0;
                    }
                }
                return availability;
            }

            case 27: {
                int availability = 1;
                if (this.state != 1 && User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.CHANGE)) {
                    final Receipt receipt = this.getReceipt();
                    if (receipt.receiptId != -1L && receipt.receiptType == 0 && receipt.isEditable(true)) {
                        availability = 0;
                    }
                }
                return availability;
            }

            case 28:
                // Receipt options need change and options permissions and a user id other than -1.
                return this.state != 1 && User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.CHANGE) && User.currentUser().hasPermission(PermissionKey.RECEIPT_OPTIONS, PermissionAction.ALLOWED)
                        && User.currentUser().userId != -1L ? 0 : 1;

            // Ids without a case, the tax toggle among them, need change permission and a stored,
            // editable type-0 receipt.
            default: {
                int availability = 1;
                if (this.state != 1 && User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.CHANGE)) {
                    final Receipt receipt = this.getReceipt();
                    if (receipt.receiptId != -1L && receipt.receiptType == 0 && receipt.isEditable(true)) {
                        availability = 0;
                    }
                }
                return availability;
            }
        }
    }

    /**
     * With tax alternative handling 3, a MultiModeDialog in mode 1 carrying the receipt as payload
     * comes first and its DismissHandler gets the receipt; otherwise the voucher check runs at
     * once.
     */
    public void confirmPrint(final Receipt receipt) {
        if (AppUtils.getTaxAlternativeHandling() == 3) {
            final MultiModeDialog dialog = new MultiModeDialog(this.contextActivity, 1);
            dialog.payload = receipt;
            dialog.setOnDismissListener(new DismissHandler(this, receipt, 10));
            dialog.show();
            return;
        }
        checkVouchersPrinted(receipt);
    }

    public void checkVouchersPrinted(final Receipt receipt) {
        // When voucher printing is enabled the printers are not scanned, so the flag stays false
        // and the cash screen opens directly.
        final boolean isPrinterPrinting = SettingKey.ENABLE_VOUCHER_PRINT.getBooleanValue();
        boolean voucherPrinter = false;
        if (!isPrinterPrinting) {
            final List<Printer2> printerList = Printer2.listActivePrinters();
            for (final Printer2 p : printerList) {
                // Only the voucher and voucher-copy flags count here; deposit-voucher printing
                // alone does not raise the question.
                if (p.voucherPrintEnabled || p.voucherCopyPrintEnabled) {
                    voucherPrinter = true;
                }
            }
        }
        // No voucher printer, or a receipt whose deposit is covered, goes straight to cash
        // payment; otherwise a dialog offers to print vouchers or continue, and its dismiss
        // handler gets the receipt and the dialog.
        if (!voucherPrinter || receipt.isDepositCovered()) {
            openCashPayment(receipt);
            return;
        }
        final AlertDialog dlg = new AlertDialog(this.contextActivity);
        dlg.setPositiveButtonResource(R.string.lbl_receiptPrintVoucher);
        dlg.setNegativeButtonResource(R.string.lbl_continue);
        dlg.setMessageResource(R.string.txt_receiptNotAllPrinted);
        dlg.setOnDismissListener(new app.timerecord.DismissHandler(4, this, receipt, dlg));
        dlg.show();
    }

    public void openCashPayment(final Receipt receipt) {
        // The setting disables auto cash payment, so its inverse is what CashActivity receives as
        // autoperformCashPayment.
        boolean autoperformCashPayment = SettingKey.DISABLE_AUTO_CASH_PAYMENT.getBooleanValue();
        autoperformCashPayment = !autoperformCashPayment;
        final Customer cust = Customer.getById(receipt.customerId);
        // The customer's payment methods are checked only when cash payment is to be performed
        // automatically; a rejection shows the not-allowed toast and returns without opening
        // CashActivity.
        if (autoperformCashPayment && !isPaymentMethodAllowed(cust, PaymentMethod.CASH)) {
            final String s = cust.getLabel() + "\n" + this.contextActivity.getString(R.string.lbl_paymentMethod) + " '" + this.contextActivity.getString(R.string.lbl_paymentMethodCash) + "'\n\n" + this.contextActivity.getString(R.string.lbl_notAllowed) + "!";
            AppUtils.showToastNoIcon(this.contextActivity, s, 2500);
            return;
        }
        final Intent intentCash = new Intent(this.contextActivity, CashActivity.class);
        intentCash.putExtra("receiptID", receipt.receiptId);
        intentCash.putExtra("autoperformCashPayment", autoperformCashPayment);
        // Request code 1 with this as listener routes the result to the action-8 case of
        // onActivityResult.
        this.contextActivity.setActivityResultListener(this);
        this.contextActivity.startActivityForResult(intentCash, 1);
    }

    /** Shows the receipt on the main screen and ends the command. */
    public final void openReceipt(final Receipt receipt) {
        // A host other than MainActivity cannot select the receipt, yet the command still
        // finishes.
        if (this.contextActivity instanceof MainActivity) {
            ((MainActivity) this.contextActivity).selectReceipt(receipt.receiptId);
        }
        this.finish();
    }

    /** The receipt settings dialog of action 28 closed: the run started there ends now. */
    public final void onDialogDismissed() {
        finish();
    }
}
