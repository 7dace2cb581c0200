/*
 * Shows a full-screen editor for one external order's confirmation, where staff pick a new status
 * or shift the confirmed time and then save. onCreate fills the fixed customer, order and
 * requested-time sections once from formState. bindState redraws the editable parts after every
 * change; OrderActionListener calls it after each button press. Saving first locks the
 * ReceiptConfirmation through LockManager, while a wait dialog is shown. Only when the lock is
 * held does it compare the edited values with the stored ones and call the order provider. onStart
 * and onStop pair up the one-second tick, the fade animation and the lockObserver registration.
 */
package app.externalorder2;

import app.pelsavio.CallbackDispatcher;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.p_2;

import app.externalorder.OrderStatus;

import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.DialogTitleTextView;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.drivers.DispatchConsumer;
import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;

import app.dispatch.ResourceTints;

import app.model.tse.SimpleAlertDialog;
import app.model.tse.AlertDialog;
import app.model.tse.FullscreenDialog;

import java.util.Locale;
import java.util.Objects;

import app.lock.LockManager;

import app.sync.ServiceSyncManager;

import app.receipt.position.BookingResultConsumer;

import app.settings3.EntityType;

import app.receipt.Receipt;
import app.receipt.ReceiptConfirmation;

import app.customer.Customer;
import app.externalorder.ExternalOrderData;
import app.externalorder.OrderProvider;

import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import app.text.TextHelper;

public final class ExternalOrderEditDialog extends FullscreenDialog {
    /**
     * All view fields stay null until onCreate runs findViewById, so bindState and updateTimeLeft
     * must not be called before onCreate.
     */
    public EditTextWithLabel confirmedDateTimeField;
    public ButtonWithScaledImage decreaseTimeButton;
    public EditTextWithLabel requestedDateTimeField;
    public ButtonWithScaledImage increaseTimeButton;
    public TextView timeLeftView;
    public ButtonWithScaledImage saveButton;
    public DialogTitleTextView titleView;
    public TextView orderInfoView;
    public TextView autoConfirmLabel;
    /**
     * Set while a save waits for its lock, so cancelling the wait dialog revokes the lock request.
     * It is reset in the lock-acquired branch of trySaveChanges and by the wait dialog's dismiss
     * listener.
     */
    public boolean cancelActionPending = false;
    public ToggleButtonWithScaledImage confirmedButton;
    /**
     * Null until the save button is first clicked; each save click replaces it with a new dialog.
     */
    public SimpleAlertDialog waitDialog = null;
    public TextView currentTimeView;
    /**
     * Registered with ServiceSyncManager in onStart and again by trySaveChanges, and removed in
     * onStop.
     */
    public final CallbackDispatcher lockObserver;
    public ToggleButtonWithScaledImage pickedUpButton;
    public TextView errorMessageView;
    public TextView customerInfoView;
    public ToggleButtonWithScaledImage deliveredButton;
    public ToggleButtonWithScaledImage readyButton;
    public ToggleButtonWithScaledImage canceledButton;
    public ToggleButtonWithScaledImage preparingButton;
    /**
     * Holds the order being edited, built from the tenant id. The casts in this class read field a
     * as the Receipt, b as the ExternalOrderData, c as the ReceiptConfirmation and d as the
     * OrderProvider. OrderActionListener writes the chosen status into e.
     */
    public final ResourceTints formState;
    /**
     * Posted on currentTimeView in onStart and removed in onStop.
     */
    public final p_2 tickRunnable = new p_2(5, this);
    public ToggleButtonWithScaledImage deliveringButton;
    public View circleView;

    /** Shows only the time for today, otherwise day, month and time. */
    public static String formatDateTime(time.DateTime dateTime) {
        time.DateTime now = SystemClock2.getCurrentTime();
        // The short form needs both a matching day of year and an equal n() value; a matching day
        // of year alone still falls through to the day-month-time pattern.
        if (dateTime.i.dayOfYear().get(dateTime.e) == now.i.dayOfYear().get(now.e) && dateTime.n() == now.n()) {
            return dateTime.j(Utility.timeMinutes);
        }
        return dateTime.j(Utility.dotDayMonthTime);
    }

    public ExternalOrderEditDialog(MainActivity context, long tenantId) {
        super(context);
        this.formState = new ResourceTints(tenantId);
        this.lockObserver = new CallbackDispatcher(7, this);
    }

    /**
     * Must be called after waitDialog is shown: the lock-acquired branch reads waitDialog to
     * detach its button listeners.
     */
    public final void trySaveChanges() {
        // Registers lockObserver before the lock is requested.
        ServiceSyncManager.addListener(getOwnerActivity2(), lockObserver);
        cancelActionPending = true;
        // Every outcome of the lock-acquired branch ends in this consumer: directly with an error
        // or success Message2, or through the BookingResultConsumer passed to the provider.
        DispatchConsumer resultConsumer = new DispatchConsumer(2, this);
        ResourceTints state = formState;
        ReceiptConfirmation confirmation = (ReceiptConfirmation) state.c;
        long confirmationId = confirmation.id;
        // The "req_ui" key and the RECEIPT_CONFIRMATION type given to getLockStatus must match
        // this request, or the status read back will not describe it.
        LockManager.requestLockFor("req_ui", confirmation, false, true);
        int lockStatus = LockManager.getLockStatus(confirmation.getId(), "req_ui", EntityType.RECEIPT_CONFIRMATION);
        // Statuses 1 and 3 return without a message, leaving cancelActionPending true and the wait dialog open.
        // Every status other than 0 to 3 is logged as a lock failure.
        switch (z.a_2.c(lockStatus)) {
            case 0:
                // The lock was requested just above, so this state is logged as a warning and the
                // method returns, keeping the wait dialog open.
                AppLogger.warning("Procedure_ReceiptOrderUpdate.trySaveChanges: requestLock called for ReceiptConfirmation '"
                        + confirmationId + "', but lockStatus is still NOT_LOCKED.");
                return;
            case 1:
            case 3:
                return;
            case 2: {
                // lock acquired: save the changed status and confirmed time
                OrderStatus currentStatus = state.getStatus();
                // An UNCONFIRMED status is saved as CONFIRMED, so saving an order left unconfirmed
                // confirms it.
                OrderStatus newStatus = currentStatus == OrderStatus.UNCONFIRMED ? OrderStatus.CONFIRMED : state.getStatus();
                time.DateTime confirmedDateTime = state.resolveTarget();
                // When matchesCurrent() is false, the lock is released and the not-editable error
                // is reported. Nothing is sent to the provider.
                if (!state.matchesCurrent()) {
                    confirmation.releaseLock();
                    Message2 message = Message2.createError();
                    message.setTextResource(R.string.lbl_notEditable);
                    resultConsumer.accept(message);
                } else if (newStatus == OrderStatus.UNCONFIRMED) {
                    confirmation.releaseLock();
                    Message2 message = Message2.createError();
                    message.setTextResource(R.string.txt_externalOrderNotConfirmed);
                    resultConsumer.accept(message);
                } else {
                    OrderStatus oldStatus = confirmation.status;
                    time.DateTime oldDateTime = confirmation.confirmedDate;
                    // When neither status nor confirmed time differs from the stored confirmation,
                    // the lock is released and success is reported without calling the provider.
                    if (Objects.equals(oldStatus, newStatus) && Objects.equals(oldDateTime, confirmedDateTime)) {
                        confirmation.releaseLock();
                        resultConsumer.accept(Message2.SUCCESS);
                    } else {
                        ((OrderProvider) state.d).updateOrderStatus(((Receipt) state.a).getExternalReference(),
                                (ExternalOrderData) state.b, oldStatus, newStatus, confirmedDateTime,
                                new BookingResultConsumer(state, newStatus, confirmedDateTime, resultConsumer));
                    }
                }
                // Runs after all three outcomes above, so once the lock branch has run the wait
                // dialog's buttons no longer act.
                AlertDialog alertDialog = waitDialog;
                if (alertDialog != null) {
                    alertDialog.setPositiveButtonListener(null);
                    waitDialog.setNegativeButtonListener(null);
                }
                // A later dismissal of the wait dialog no longer counts as cancelling a pending
                // lock request.
                cancelActionPending = false;
                return;
            }
            default:
                // Logs the confirmation id and the raw lockStatus and returns without reporting a
                // message.
                AppLogger.error(aavax.xml.stream.a_2.m(confirmationId,
                        "Procedure_ReceiptOrderUpdate.trySaveChanges: ReceiptConfirmation '",
                        "' could not be locked (").append(eu.elnerex.mapi.opi.ch.a_2.t(lockStatus)).append(").")
                        .toString());
                return;
        }
    }

    /**
     * Called from onCreate and after every button action, so it must be cheap and must reflect
     * every field of state. It sets enabled, checked and visible flags from scratch each time
     * instead of toggling them.
     */
    public final void bindState(ResourceTints state) {
        time.DateTime confirmedDateTime = state.resolveTarget();
        ReceiptConfirmation confirmation = (ReceiptConfirmation) state.c;
        // A null resolved time clears the field, and updateTimeLeft then shows "0".
        if (confirmedDateTime == null) {
            confirmedDateTimeField.setText((String) null);
        } else {
            // The time is converted with the same C(time.Clock.f()) call that updateTimeLeft uses, so
            // the field and the countdown agree.
            String text = formatDateTime(confirmedDateTime.C(time.Clock.f()));
            confirmedDateTimeField.setText(text);
        }
        updateTimeLeft(state.resolveTarget());
        // One matchesCurrent() result gates all seven status toggles together; the save button
        // reads it again below.
        boolean editable = state.matchesCurrent();
        confirmedButton.setEnabled(editable);
        canceledButton.setEnabled(editable);
        preparingButton.setEnabled(editable);
        readyButton.setEnabled(editable);
        deliveringButton.setEnabled(editable);
        deliveredButton.setEnabled(editable);
        pickedUpButton.setEnabled(editable);
        saveButton.setEnabled(state.matchesCurrent());
        // When paymentAutoConfirm is set, the confirmed-time field and both shift buttons are
        // hidden and the auto-confirm label is shown in their place.
        boolean autoConfirmed = ((ExternalOrderData) state.b).paymentAutoConfirm;
        if (!autoConfirmed) {
            // the confirmed time can only be changed while the order is unconfirmed
            boolean timeAdjustable = state.matchesCurrent() && confirmation.status == OrderStatus.UNCONFIRMED;
            decreaseTimeButton.setEnabled(timeAdjustable);
            increaseTimeButton.setEnabled(timeAdjustable);
            confirmedDateTimeField.setVisibility(View.VISIBLE);
            increaseTimeButton.setVisibility(View.VISIBLE);
            decreaseTimeButton.setVisibility(View.VISIBLE);
            autoConfirmLabel.setVisibility(View.GONE);
        } else {
            confirmedDateTimeField.setVisibility(View.GONE);
            increaseTimeButton.setVisibility(View.GONE);
            decreaseTimeButton.setVisibility(View.GONE);
            autoConfirmLabel.setVisibility(View.VISIBLE);
        }
        // At most one toggle ends up checked. An UNCONFIRMED status matches none of the seven, so
        // all stay unchecked.
        OrderStatus status = state.getStatus();
        confirmedButton.setChecked(status == OrderStatus.CONFIRMED);
        canceledButton.setChecked(status == OrderStatus.CANCELED);
        preparingButton.setChecked(status == OrderStatus.PREPARING);
        readyButton.setChecked(status == OrderStatus.READY);
        deliveringButton.setChecked(status == OrderStatus.IN_DELIVERY);
        deliveredButton.setChecked(status == OrderStatus.DELIVERED);
        pickedUpButton.setChecked(status == OrderStatus.PICKED_UP);
        saveButton.setEnabled(state.matchesCurrent());
        long confirmationId = confirmation.id;
        Receipt receipt = (Receipt) state.a;
        // The error line is shown when the confirmation id equals neither the receipt's own id nor
        // its referenceReceiptId. For example, confirmation 42 on receipt 42 hides it, and on
        // receipt 7 with reference 9 shows it.
        if (confirmationId != receipt.id && confirmationId != receipt.referenceReceiptId) {
            errorMessageView.setVisibility(View.VISIBLE);
            return;
        }
        errorMessageView.setVisibility(View.GONE);
    }

    /** Shows the minutes left until the given time, never less than zero. */
    public final void updateTimeLeft(time.DateTime dateTime) {
        // Without a target time the countdown reads "0" instead of being left with an old value.
        if (dateTime == null) {
            timeLeftView.setText("0");
            return;
        }
        time.DateTime now = SystemClock2.getCurrentTime();
        time.DateTime target = dateTime.C(time.Clock.f());
        long millisLeft;
        // The same instance for both gives zero; otherwise millisLeft comes from the two values
        // through d0.
        if (now == target) {
            millisLeft = 0L;
        } else {
            long nowMillis = vb.f_2.c(now);
            millisLeft = p2.l.d0(vb.f_2.c(target), nowMillis);
        }
        long minutesLeft = millisLeft / 60000L;
        // Any value of at least one whole second adds one minute. 90,000 ms gives 1 + 1 = 2, 500
        // ms gives 0 + 0 = 0, and -30,000 ms gives 0 + 0 = 0.
        int partialMinute = millisLeft / 1000L > 0L ? 1 : 0;
        // The floor at zero keeps an overdue time from showing a negative count.
        long shownMinutes = Math.max(0L, minutesLeft + partialMinute);
        timeLeftView.setText(String.format(Locale.getDefault(), "%d", shownMinutes));
    }

    /**
     * Walks the string by code point, so a surrogate pair counts as one character. Empty or
     * all-whitespace text gives false, " a" gives true, and a null argument throws
     * NullPointerException at length().
     */
    private static boolean containsNonWhitespace(String text) {
        int length = text.length();
        int codePoint;
        for (int index = 0; index < length; index += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Feature 1 is Window.FEATURE_NO_TITLE; Android requires requestWindowFeature before
        // setContentView, so this order must stay.
        requestWindowFeature(1);
        setContentView(R.layout.fragment_externalorderedit_dialog);
        titleView = (DialogTitleTextView) findViewById(R.id.titleTextView);
        currentTimeView = (TextView) findViewById(R.id.currentTimeTextView);
        circleView = findViewById(R.id.circleView);
        timeLeftView = (TextView) findViewById(R.id.timeLeftTextView);
        requestedDateTimeField = (EditTextWithLabel) findViewById(R.id.requestedDateTimeEditText);
        confirmedDateTimeField = (EditTextWithLabel) findViewById(R.id.confirmedDateTimeEditText);
        decreaseTimeButton = (ButtonWithScaledImage) findViewById(R.id.decreaseConfirmedTimeBtn);
        increaseTimeButton = (ButtonWithScaledImage) findViewById(R.id.increaseConfirmedTimeBtn);
        autoConfirmLabel = (TextView) findViewById(R.id.autoConfirmTextView);
        errorMessageView = (TextView) findViewById(R.id.errorMessageTextView);
        confirmedButton = (ToggleButtonWithScaledImage) findViewById(R.id.orderConfirmedBtn);
        canceledButton = (ToggleButtonWithScaledImage) findViewById(R.id.orderCanceledBtn);
        preparingButton = (ToggleButtonWithScaledImage) findViewById(R.id.orderPreparingBtn);
        readyButton = (ToggleButtonWithScaledImage) findViewById(R.id.orderReadyBtn);
        deliveringButton = (ToggleButtonWithScaledImage) findViewById(R.id.orderDeliveringBtn);
        deliveredButton = (ToggleButtonWithScaledImage) findViewById(R.id.orderDeliveredBtn);
        pickedUpButton = (ToggleButtonWithScaledImage) findViewById(R.id.orderPickedUpBtn);
        customerInfoView = (TextView) findViewById(R.id.customerInfoTextView);
        orderInfoView = (TextView) findViewById(R.id.orderInfoTextView);
        ButtonWithScaledImage cancelButton = (ButtonWithScaledImage) findViewById(R.id.cancelBtn);
        saveButton = (ButtonWithScaledImage) findViewById(R.id.saveBtn);
        // The action id given to each listener picks its branch in OrderActionListener.onClick: 0
        // and 3 shift the time, 1 closes, 2 saves, 4 to 10 set a status.
        decreaseTimeButton.setOnClickListener(new OrderActionListener(this, 0));
        increaseTimeButton.setOnClickListener(new OrderActionListener(this, 3));
        confirmedButton.setOnClickListener(new OrderActionListener(this, 4));
        canceledButton.setOnClickListener(new OrderActionListener(this, 5));
        preparingButton.setOnClickListener(new OrderActionListener(this, 6));
        readyButton.setOnClickListener(new OrderActionListener(this, 7));
        deliveringButton.setOnClickListener(new OrderActionListener(this, 8));
        deliveredButton.setOnClickListener(new OrderActionListener(this, 9));
        pickedUpButton.setOnClickListener(new OrderActionListener(this, 10));
        cancelButton.setOnClickListener(new OrderActionListener(this, 1));
        saveButton.setOnClickListener(new OrderActionListener(this, 2));
        ResourceTints state = formState;
        ExternalOrderData orderData = (ExternalOrderData) state.b;
        ReceiptConfirmation confirmation = (ReceiptConfirmation) state.c;
        String providerName = orderData.provider;
        Receipt receipt = (Receipt) state.a;
        String receiptNumber = receipt.receiptNumber;
        // A blank provider name leaves the plain title label. Otherwise the label, the provider
        // and the receipt number in parentheses are joined.
        if (containsNonWhitespace(providerName)) {
            String title = aavax.xml.stream.a_2.j(new StringBuilder()
                    .append(getContext().getString(R.string.lbl_externalOrderTitle))
                    .append(" ").append(providerName), " (", receiptNumber, ")");
            titleView.setText(title);
        } else {
            titleView.setText(R.string.lbl_externalOrderTitle);
        }

        // customer section
        Context context = getContext();
        SpannableStringBuilder customerInfo = new SpannableStringBuilder();
        Customer customer = Customer.findById(receipt.customerId);
        // A customer whose id is -1 adds nothing, so the section stays empty and is hidden below.
        if (customer.id != -1L) {
            // StyleSpan(1) is Typeface.BOLD and 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
            // appended afterwards is not bold.
            customerInfo.append(TextHelper.getString(context, R.string.lbl_customer) + ":", new StyleSpan(1), 33);
            customerInfo.append("\n").append(customer.getFullName().trim());
            if (containsNonWhitespace(customer.name2)) {
                customerInfo.append(" (").append(customer.name2.trim()).append(")");
            }
            String addressLine = customer.getAddressLine();
            String contactLine = customer.getContactLine();
            if (!addressLine.isEmpty()) {
                customerInfo.append("\n").append(addressLine);
            }
            if (!contactLine.isEmpty()) {
                customerInfo.append("\n").append(contactLine);
            }
        }
        if (customerInfo.length() > 0) {
            customerInfoView.setText(customerInfo);
            customerInfoView.setVisibility(View.VISIBLE);
        } else {
            customerInfoView.setVisibility(View.GONE);
        }

        // remark and order info section
        Context orderContext = getContext();
        SpannableStringBuilder orderInfo = new SpannableStringBuilder();
        String orderType = orderData.getDeliveryTypeLabel(orderContext);
        String paymentMethod = orderData.getPaymentMethodTypeLabel(orderContext);
        String paymentDetailText = orderData.getPaymentMethodLabel(orderContext);
        String paymentDetail = orderData.paymentMethod;
        // The provider's payment method label wins. Without it the raw paymentMethod is used, and
        // requireNonNull throws if that is also null.
        if (paymentDetailText != null) {
            paymentDetail = paymentDetailText;
        } else {
            Objects.requireNonNull(paymentDetail, "defaultObj");
        }
        String paymentStatus = orderData.getPaymentAmountText(orderContext);
        // The remark passes through the order's provider before it is shown; a blank result adds
        // no remark heading.
        String remark = ((OrderProvider) state.d).translateMessage(orderContext, receipt.getRemarkData());
        if (containsNonWhitespace(remark)) {
            orderInfo.append(orderContext.getString(R.string.lbl_customerRemark) + ":", new StyleSpan(1), 33);
            orderInfo.append("\n").append(remark);
        }
        boolean hasOrderType = containsNonWhitespace(orderType);
        boolean hasPaymentMethod = containsNonWhitespace(paymentMethod);
        if (hasOrderType || hasPaymentMethod || containsNonWhitespace(paymentDetail)) {
            // A newline separates the order-info heading only when a remark was already written,
            // so the text never starts with a blank line.
            if (orderInfo.length() > 0) {
                orderInfo.append("\n");
            }
            orderInfo.append(orderContext.getString(R.string.lbl_externalOrderInfo) + ":", new StyleSpan(1), 33);
            if (hasOrderType) {
                orderInfo.append("\n")
                        .append(orderContext.getString(R.string.lbl_externalOrderType))
                        .append(": ").append(orderType);
            }
            if (hasPaymentMethod) {
                orderInfo.append("\n")
                        .append(orderContext.getString(R.string.lbl_paymentMethod))
                        .append(": ").append(paymentMethod);
                // The payment detail and status are appended only on the payment-method line, so
                // they appear only when a payment method is present.
                if (containsNonWhitespace(paymentDetail)) {
                    orderInfo.append(" (").append(paymentDetail).append(")");
                }
                if (containsNonWhitespace(paymentStatus)) {
                    orderInfo.append(" (").append(paymentStatus).append(")");
                }
            }
        }
        if (orderInfo.length() > 0) {
            orderInfoView.setText(orderInfo);
            orderInfoView.setVisibility(View.VISIBLE);
        } else {
            orderInfoView.setVisibility(View.GONE);
        }

        // An ASAP confirmation shows the ASAP label instead of this converted time.
        time.DateTime requestedDateTime = confirmation.requestedDate.C(time.Clock.f());
        if (confirmation.isAsap()) {
            requestedDateTimeField.setText(R.string.lbl_ASAP);
        } else {
            String text = formatDateTime(requestedDateTime.C(time.Clock.f()));
            requestedDateTimeField.setText(text);
        }
        // delivery orders show the delivery steps, all others the pick-up step
        if (orderData.orderType == 2) {
            deliveringButton.setVisibility(View.VISIBLE);
            deliveredButton.setVisibility(View.VISIBLE);
            readyButton.setVisibility(View.GONE);
            pickedUpButton.setVisibility(View.GONE);
        } else {
            deliveringButton.setVisibility(View.GONE);
            deliveredButton.setVisibility(View.GONE);
            pickedUpButton.setVisibility(View.VISIBLE);
        }
        // The canceled toggle is hidden for every order type, though bindState still enables and
        // checks it.
        canceledButton.setVisibility(View.GONE);
        // Runs last, because bindState reads the view fields assigned above.
        bindState(state);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The tick is posted once, 1000 ms after start.
        currentTimeView.postDelayed(tickRunnable, 1000L);
        circleView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.infinte_fade_slow));
        ServiceSyncManager.addListener(getOwnerActivity2(), lockObserver);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Removing the tick, the animation and the listener mirrors onStart, so a stopped dialog
        // holds no pending callback or registration.
        currentTimeView.removeCallbacks(tickRunnable);
        circleView.clearAnimation();
        ServiceSyncManager.removeListener(getOwnerActivity2(), lockObserver);
    }
}
