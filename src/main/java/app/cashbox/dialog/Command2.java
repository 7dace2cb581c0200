package app.cashbox.dialog;

import java.util.function.Supplier;

import android.graphics.Color;

import app.settings3.SettingKey;
import com.pepperm.cashbox.demo.R;

/**
 * The commands of the command lists (buttons of the main screen and the menus). Each holds its
 * action and the user's settings for its button: text, image, colour and shortcut key, kept in
 * the setting COMMAND_CONFIG as one line "NAME;text;image;colour;key" per customised command.
 * The lists COMMAND_LIST1..3 hold the command names.
 */
public enum Command2 {
    BACK(() -> new ReceiptCommand(0), R.string.lbl_back, true),
    CLOSING_RUN(() -> new ReceiptCommand(1), R.string.lbl_cmdClosingRun, true),
    EXIT(() -> new ReceiptCommand(2), R.string.lbl_cmdExit, true),
    LOCKSCREEN(() -> new ReceiptCommand(3), R.string.lbl_cmdLockscreen, true),
    SWITCH_USER(() -> new ReceiptCommand(4), R.string.lbl_cmdSwitchUser, true),
    MORE(() -> new ReceiptCommand(5), R.string.lbl_cmdMore, true),
    SEPARATOR(() -> new ReceiptCommand(6), R.string.lbl_empty, true),
    RECEIPT_ADDONTEXT(() -> new ReceiptCommand(7), R.string.lbl_cmdReceiptAddonText, true),
    RECEIPT_CASH(() -> new ReceiptCommand(8), R.string.lbl_cmdReceiptCash, true),
    RECEIPT_COPY(() -> new ReceiptCommand(9), R.string.lbl_cmdReceiptCopy, true),
    RECEIPT_CUSTOMER(() -> new ReceiptCommand(10), R.string.lbl_customer, true),
    RECEIPT_CUSTOMERREMOVE(() -> new ReceiptCommand(11), R.string.lbl_cmdReceiptCustomerRemove, true),
    RECEIPT_DISCOUNT(() -> new ReceiptCommand(12), R.string.lbl_cmdReceiptDiscount, true),
    RECEIPT_DISPLAYINVOICE(() -> new ReceiptCommand(13), R.string.lbl_cmdReceiptDisplayInvoice, true),
    RECEIPT_DISPLAYLAST(() -> new ReceiptCommand(14), R.string.lbl_cmdReceiptDisplayLast, true),
    RECEIPT_NEW(() -> new ReceiptCommand(15), R.string.lbl_cmdReceiptNew, true),
    RECEIPT_NULL(() -> new ReceiptCommand(16), R.string.lbl_cmdReceiptNull, true),
    RECEIPT_PARK(() -> new ReceiptCommand(17), R.string.lbl_cmdReceiptPark, true),
    RECEIPT_PRINT(() -> new ReceiptCommand(18), R.string.lbl_cmdReceiptPrint, true),
    RECEIPT_PRINTLAST(() -> new ReceiptCommand(19), R.string.lbl_cmdReceiptPrintLast, true),
    RECEIPT_VOUCHERS(() -> new ReceiptCommand(20), R.string.lbl_cmdReceiptVouchers, true),
    RECEIPT_PROTOCOL(() -> new ReceiptCommand(21), R.string.lbl_cmdReceiptProtocol, true),
    RECEIPT_REOPEN(() -> new ReceiptCommand(22), R.string.lbl_receiptReopen, true),
    RECEIPT_SELECT(() -> new ReceiptCommand(23), R.string.lbl_cmdReceiptSelect, true),
    RECEIPT_SELECT_OPEN(() -> new ReceiptCommand(24), R.string.lbl_cmdReceiptSelectOpen, true),
    RECEIPT_SEND(() -> new ReceiptCommand(25), R.string.lbl_cmdReceiptSend, true),
    RECEIPT_DIGITAL(() -> new ReceiptCommand(26), R.string.lbl_cmdReceiptDigital, true),
    RECEIPT_CANCEL(ReceiptCancelCommand::new, R.string.lbl_cmdReceiptCancel, true),
    RECEIPT_SPLIT(() -> new ReceiptCommand(27), R.string.lbl_receiptSplit, true),
    RECEIPT_EDIT(() -> new ReceiptCommand(28), R.string.lbl_cmdReceiptEdit, true),
    RECEIPT_WAREHOUSE(WarehouseBookingCommand::new, R.string.lbl_cmdReceiptWarehouse, true),
    PRICE_REQUEST(PriceRequestCommand::new, R.string.lbl_cmdPriceRequest, true),
    SCALE(() -> new OpenActivityCommand(0), R.string.lbl_cmdScale, true),
    TIME_RECORDING(() -> new OpenActivityCommand(1), R.string.lbl_cmdTimeRecording, true),
    TEST_BASEPRICEFALLBACK(BasePriceFallbackCommand::new, R.string.lbl_cmdTestBasePriceFallback, false),
    // These are named by the screens, but their actions are not part of this code: each stands
    // in as a command that is never available (UnavailableCommand, ReceiptPaymentCommand).
    RECEIPT_CASH_DIRECT(UnavailableCommand::new, R.string.lbl_cmdReceiptCashDirect, false),
    RECEIPT_CASHLESS_DIRECT(ReceiptPaymentCommand::new, R.string.lbl_cmdReceiptCashlessDirect, false),
    CUSTOMER_OVERVIEW(UnavailableCommand::new, R.string.lbl_customers, false),
    CLOSING_RUN_SIM(UnavailableCommand::new, R.string.lbl_cmdClosingRunSim, false),
    CLOSING_RUN_SIM_USER(UnavailableCommand::new, R.string.lbl_cmdClosingRunSimUser, false),
    ADD_USER(UnavailableCommand::new, R.string.lbl_cmdAddUser, false);

    /** A command's setting was changed and is not saved yet. */
    public static boolean changed = false;
    /** The settings were read from COMMAND_CONFIG. */
    public static boolean valueChanged = false;

    public final ActionCommand command;
    public final int textRes;
    /** Whether the command can be put into a command list. */
    public final boolean available;
    /** Whether the command is offered in the "more" menu. */
    public final boolean showInMenu;

    public String text;
    public String defaultText;
    public String image;
    public boolean customized;
    public String customText = "<default>";
    public String customImage = "<default>";
    public int color;
    public int shortcutKey;
    public int textColorRes;
    /** The line of COMMAND_CONFIG this command was read from, null when not customised. */
    public String config;

    Command2(Supplier<ActionCommand> factory, int textRes, boolean available) {
        this.command = factory.get();
        this.textRes = textRes;
        this.available = available;
        this.showInMenu = available;
        this.image = "file:///android_asset/icons/cmd_" + name().toLowerCase() + ".png";
    }

    public static Command2 findByName(String name) {
        for (Command2 command : values()) {
            if (command.name().equalsIgnoreCase(name.trim())) {
                return command;
            }
        }
        return null;
    }

    /** Reads the button settings of all commands from COMMAND_CONFIG once. */
    public static synchronized void ensureLoaded() {
        if (valueChanged) {
            return;
        }
        for (Command2 command : values()) {
            command.resetConfig();
        }
        String all = SettingKey.COMMAND_CONFIG.getString();
        if (all != null) {
            for (String line : all.split("\n")) {
                String[] parts = line.split(";", -1);
                Command2 command = parts.length >= 5 ? findByName(parts[0]) : null;
                if (command == null) {
                    continue;
                }
                command.config = line;
                command.customized = true;
                command.customText = parts[1];
                command.customImage = parts[2];
                try {
                    command.color = Integer.parseInt(parts[3]);
                    command.shortcutKey = Integer.parseInt(parts[4]);
                } catch (NumberFormatException e) {
                    command.color = 0;
                    command.shortcutKey = 0;
                }
                if (!"<default>".equals(command.customText)) {
                    command.text = command.customText;
                }
            }
        }
        valueChanged = true;
    }

    /** Reads the settings again on next use. */
    public static synchronized void refresh() {
        valueChanged = false;
        ensureLoaded();
    }

    public static synchronized void saveIfChanged() {
        if (changed) {
            saveAll();
        }
    }

    /** Writes the settings of all customised commands to COMMAND_CONFIG. */
    public static synchronized void saveAll() {
        ensureLoaded();
        StringBuilder all = new StringBuilder();
        for (Command2 command : values()) {
            if (!command.customized) {
                continue;
            }
            if (all.length() > 0) {
                all.append('\n');
            }
            String line = command.name() + ";" + command.customText + ";" + command.customImage + ";"
                    + command.color + ";" + command.shortcutKey;
            command.config = line;
            command.text = "<default>".equals(command.customText) ? null : command.customText;
            all.append(line);
        }
        SettingKey.COMMAND_CONFIG.setString(all.toString(), true);
        changed = false;
    }

    /** Back to the built-in text, image, colour and key. */
    public void resetConfig() {
        this.customized = false;
        this.customText = "<default>";
        this.customImage = "<default>";
        this.color = 0;
        this.shortcutKey = 0;
        this.defaultText = textRes == 0 ? name() : app.helper.DbUtility.getResourceString(textRes);
        this.text = null;
    }

    public void save() {
        changed = true;
        saveAll();
    }

    public String getLabel() {
        ensureLoaded();
        if (text != null) {
            return text;
        }
        return defaultText == null ? "" : defaultText;
    }

    public String getDescription() {
        return getLabel();
    }

    /** The button colour: the user's or the default grey. */
    public int getColor() {
        ensureLoaded();
        return color != 0 ? color : Color.DKGRAY;
    }

    public void setColor(int color) {
        ensureLoaded();
        if (this.color != color) {
            this.color = color;
            this.customized = true;
            changed = true;
        }
    }

    public long getShortcutKey() {
        ensureLoaded();
        return shortcutKey;
    }

    public void setShortcutKey(int keyCode) {
        ensureLoaded();
        if (this.shortcutKey != keyCode) {
            this.shortcutKey = keyCode;
            this.customized = true;
            changed = true;
        }
    }

    /** The key code that runs this command, 0 when none is set. */
    public int getKeyCode() {
        ensureLoaded();
        return shortcutKey;
    }
}
