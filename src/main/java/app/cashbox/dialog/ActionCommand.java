package app.cashbox.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.model.tse.ActivityResultListener;
import app.model.tse.BaseActivity;
import app.notification.ThemedActivity;
import app.receipt.Receipt;
import app.ui.helpers.AppUtils;

/**
 * Base of the commands behind the command buttons (Command2). A command is bound to the screen it
 * runs on (init and its aliases), gets the receipt or entity it works on, and runs with execute.
 * The registered callbacks are told when it begins and when it finishes (or aborts).
 *
 * Availability answers use 0 for "may run" and 1 for "blocked".
 */
public abstract class ActionCommand implements ActivityResultListener {

    public Context context;
    public ThemedActivity contextActivity;
    /** 1 blocks the command regardless of its other checks. */
    public int mode = 0;
    /** 0 enabled, 1 switched off (as a plugin does); the availability checks require state != 1. */
    public int state = 0;
    public boolean silentMode = false;
    public final ArrayList<CommandCallback> callbacks = new ArrayList<>();
    public Receipt receipt;
    public long receiptId = -1L;
    public long entityId = -1L;
    public long targetId = -1L;
    public Object parameter;

    public ActionCommand() {
    }

    public abstract void execute();

    /** Runs the command with an argument; commands that take none ignore it. */
    public void executeWithArg(Object object) {
        this.parameter = object;
        execute();
    }

    public final void run() {
        execute();
    }

    public final void executeWith(Object argument) {
        executeWithArg(argument);
    }

    /**
     * The result of an activity the command started (it registers itself as the activity's result
     * listener); commands that start none ignore it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // ---- binding -------------------------------------------------------------------------------

    /**
     * Binds the command to context and replaces its callbacks by callback (none for null). The
     * activity is the one context belongs to, if that is a ThemedActivity.
     */
    public void init(Context context, CommandCallback callback) {
        this.context = context;
        Activity activity = BaseActivity.findActivity(context);
        this.contextActivity = activity instanceof ThemedActivity ? (ThemedActivity) activity : null;
        this.callbacks.clear();
        if (callback != null) {
            this.callbacks.add(callback);
        }
    }

    public final void setContext(Context context, CommandCallback callback) {
        init(context, callback);
    }

    public final void bind(Context context, CommandCallback callback) {
        init(context, callback);
    }

    public final void attach(Context context, CommandCallback callback) {
        init(context, callback);
    }

    public final void prepare(Context context, CommandCallback callback) {
        init(context, callback);
    }

    public final void addCallback(CommandCallback callback) {
        if (callback != null && !this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }

    public final void addListener(CommandCallback callback) {
        addCallback(callback);
    }

    public final void removeListener(CommandCallback callback) {
        this.callbacks.remove(callback);
    }

    // ---- what the command works on --------------------------------------------------------------

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
        this.receiptId = receipt != null ? receipt.receiptId : -1L;
    }

    /** The receipt set last; one given by id (-1: the app's empty receipt) is read when first needed. */
    public Receipt getReceipt() {
        if (this.receipt == null) {
            this.receipt = Receipt.getById(this.receiptId);
        }
        return this.receipt;
    }

    public final Receipt getCurrentReceipt() {
        return getReceipt();
    }

    public final void setReceiptId(long receiptId) {
        this.receiptId = receiptId;
        this.receipt = null;
    }

    public final void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public final void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public final void setReferenceId(long referenceId) {
        setTargetId(referenceId);
    }

    public final void setSilent(Boolean silent) {
        this.silentMode = silent != null && silent;
    }

    public final void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    /** Starts a new receipt, for customerId unless that is -1, and makes it this command's receipt. */
    public Receipt createNewReceipt(long customerId) {
        Receipt newReceipt = Receipt.create(0, "req_ui");
        if (customerId != -1L) {
            newReceipt.setCustomerId(customerId);
        }
        setReceipt(newReceipt);
        return newReceipt;
    }

    /** Parks the receipt (receiptId, or this command's receipt for -1) with the park command. */
    public void park(long receiptId) {
        ActionCommand parkCommand = Command2.RECEIPT_PARK.command;
        parkCommand.init(this.context, null);
        for (CommandCallback callback : this.callbacks) {
            parkCommand.addCallback(callback);
        }
        if (receiptId != -1L) {
            parkCommand.setReceiptId(receiptId);
        } else {
            parkCommand.setReceipt(getReceipt());
        }
        parkCommand.execute();
    }

    /** Ends the command's run. */
    public void close() {
        finish();
    }

    // ---- run state ------------------------------------------------------------------------------

    public final void begin() {
        for (CommandCallback callback : new ArrayList<>(this.callbacks)) {
            callback.onCommandExecutionStarted(this);
        }
    }

    public final void beginExecution() {
        begin();
    }

    public final void finish() {
        for (CommandCallback callback : new ArrayList<>(this.callbacks)) {
            callback.onCommandExecutionFinished(this);
        }
    }

    public final void finishExecution() {
        finish();
    }

    /** Ends a run that did not complete; the callbacks are told that it has ended. */
    public final void abort() {
        finish();
    }

    // ---- availability ---------------------------------------------------------------------------

    public boolean isSupported() {
        return true;
    }

    public boolean hasPermission() {
        return true;
    }

    /** 0 when the command may run here, 1 when it is blocked. */
    public int isAvailable() {
        return this.mode == 1 ? 1 : 0;
    }

    public int getAvailability() {
        return isAvailable();
    }

    public final boolean isVisible() {
        return isSupported();
    }

    /** 0 when the command is supported, allowed and available; 1 otherwise. */
    public final int getState() {
        return isSupported() && hasPermission() && getAvailability() == 0 ? 0 : 1;
    }

    public final int getStatus() {
        return getState();
    }

    public final int checkExecutable() {
        return getState();
    }

    public final boolean isEnabled() {
        return isSupported();
    }

    public final boolean isAllowed() {
        return hasPermission();
    }

    public final int validate() {
        return getState();
    }

    public final int checkPreconditions() {
        return getState();
    }

    public final int getPermissionState() {
        return hasPermission() ? 0 : 1;
    }

    /** Commands that must not run twice from a double tap guard their button. */
    public boolean isClickGuarded() {
        return false;
    }

    public boolean isLongClickable() {
        return true;
    }

    /** Shows the command's name, as its button's long click does. */
    public void showDetails() {
        for (Command2 command : Command2.values()) {
            if (command.command == this) {
                AppUtils.showToastShort(this.context, command.text != null ? command.text : this.context.getString(command.textRes));
                return;
            }
        }
    }
}
