/*
 * Drives a customer display attached to a SII printer, reusing the printer driver's connection map
 * `printerManagers` keyed by `deviceAddress`. Each public screen method first calls
 * `connect(false)`, which reconnects and reruns `init` to switch the screen on and register the
 * position template. It then takes the PrinterManager from the map entry and runs a fixed
 * sequence: register background images, select a template, select and style text objects, set
 * their text, then `showTemplate`. The instance caches the current theme and the last registered
 * background and QR image paths, so images are sent to the device only when they change. Display
 * calls sit in try blocks that log failures and do not rethrow them.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.graphics.Bitmap;

import com.brideto.cashbox.model.devices.printer.PrinterDriverNativeSiiBase;
import com.brideto.cashbox.model.devices.printer.PrinterManagerConfig;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.async.ReceiptStatus;
import app.error.ErrorCodeException;
import app.error.PrinterManager;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipts.DigitalReceiptDriverManager;
import app.receipts.DigitalReceiptService;
import app.settings3.SettingKey;

/**
 * Eine KD Klasse für den SII DSP A01 Customer Display
 *
 */
public abstract class CustomerDisplayDriverNativeSiiPrinterBase extends PrinterDriverNativeSiiBase implements CustomerDisplay {

    /**
     * Position template
     */
    private static final String TEMPLATE_NAME = "customerDisplaySiiDspA01Template.xml";

    /**
     * Asset names copied from the `misc` assets folder into the cache directory;
     * `registerQrBackgroundImage` derives its variant by replacing `.jpg` with `Ext.jpg`, giving
     * e.g. `customerDisplaySiiDspA01DarkThemeExt.jpg`.
     */
    private static final String DARK_THEME_NAME = "customerDisplaySiiDspA01DarkTheme.jpg";
    private static final String LIGHT_THEME_NAME = "customerDisplaySiiDspA01LightTheme.jpg";
    /**
     * Cache file name the scaled user background is written to; each change overwrites the same
     * file.
     */
    private static final String BACKGROUND_NAME = "customerDisplaySiiDspA01Backgroundimage.jpg";

    /**
     * Image size of the customer display
     */
    private static final int WIDTH = 480;
    /**
     * `registerBackgroundImage` stretches every user image to exactly 480 by 272, so the aspect
     * ratio is not preserved.
     */
    private static final int HEIGHT = 272;

    /**
     * Template id of the position template
     */
    private static final int TEMPLATE_ID = 1;

    /**
     * Slide Ids
     */
    private static final int RECEIPT_SLIDE_ID = 1;
    /**
     * `RECEIPT_SLIDE_ID` carries the theme background, while `WELCOME_SLIDE_ID` is both the slide
     * that receives the user background and the template selected by the welcome, exit and test
     * screens.
     */
    private static final int WELCOME_SLIDE_ID = 2;
    private static final int QR_BACKGROUND_ID = 5;

    /**
     * That's the max amount of positions, that will be displayed on the customer display.
     */
    private static final int MAX_AMOUNT_OF_POSITIONS = 5;

    /**
     * The current theme
     */
    private CustomerDisplayTheme theme = CustomerDisplayTheme.LIGHT;

    /**
     * Current background image path
     */
    private String backgroundPath = null;

    /**
     * The qr background image path, for showDigitalReceipt()
     */
    private String qrBackgroundPath = null;

    /**
     * Creates a new driver for this printer.
     *
     * @param printerAddress
     */
    public CustomerDisplayDriverNativeSiiPrinterBase(String printerAddress) {
        // The theme starts as LIGHT and both paths start as null, so the first background and QR
        // registrations always run, while `changeTheme` first runs only when the font colour
        // selects DARK.
        super(printerAddress);
    }

    /**
     * Switches the theme on the printer display.
     *
     * @param manager printer manager
     * @param theme   Dark or light.
     */
    private void changeTheme(final PrinterManager manager, final CustomerDisplayTheme theme) {
        // Stored before the try, so after a failed registration the field already matches the
        // requested theme and the same font colour does not call `changeTheme` again.
        this.theme = theme;
        try {
            // The asset is copied into the app cache directory because the manager registers
            // images by file path.
            final String outputPath = DbUtility.requireContext().getCacheDir().getAbsolutePath();

            /** Show a dark or a light background */
            final String fileName = (theme == CustomerDisplayTheme.DARK) ? DARK_THEME_NAME : LIGHT_THEME_NAME;
            final String filePath = CashboxUtils.extractAssetFile("misc" + File.separator + fileName, outputPath + File.separator + fileName);
            // Registered on the receipt slide so the position and total screens show the themed
            // background.
            manager.registerSlideData(RECEIPT_SLIDE_ID, "CustomerDisplayBackground", filePath);
        } catch (Exception ex) {
            AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.changeTheme: " + ex.getClass() + " " + ex.getMessage());
        }
    }

    /**
     * Turns on the customer display and registers the position template.
     *
     * @param manager
     */
    public static void init(PrinterManager manager) {
        // Called from `connect` after each successful `connectInternal`, so it runs at the start
        // of every screen method. Only ErrorCodeException is caught here; other exceptions reach
        // the caller.
        try {
            manager.setCommand(16);

            // The screen is switched on before the template is registered; `clearDisplay` relies
            // on switching it off again afterwards.
            manager.turnOnScreen(true);

            final String outputPath = DbUtility.requireContext().getCacheDir().getAbsolutePath();
            // The template file must be registered before `selectTemplate(TEMPLATE_ID)` can refer
            // to it.
            final String filePath = CashboxUtils.extractAssetFile("misc" + File.separator + TEMPLATE_NAME, outputPath + File.separator + TEMPLATE_NAME);
            manager.registerTemplate(filePath);
        } catch (ErrorCodeException e) {
            AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.init: " + ErrorCodeException.class + " " + e.getMessage());
        }
    }

    /**
     * Scales and registers a background image for the display
     */
    private void registerBackgroundImage(final PrinterManager manager) {
        // only update image when there is a change
        if (!SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getValue().equals(backgroundPath)) {
            // `backgroundPath` is null at first, so the first call always loads the configured
            // image; later calls return at once while the setting is unchanged.
            final String filePath = SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getValue();
            Bitmap bitmap = ImageHelper.loadImage(DbUtility.requireContext(), filePath, -1, -1, true);

            // When the image cannot be loaded nothing is registered and `backgroundPath` stays as
            // it was, so the next screen call tries again.
            if (bitmap != null) {
                // Scale the image to the size of the customer display
                bitmap = Bitmap.createScaledBitmap(bitmap.copy(Bitmap.Config.RGB_565, false), WIDTH, HEIGHT, true);
                // The scaled copy is kept in RGB_565 before being written out as an 80-quality
                // JPEG into the cache file.
                bitmap.setConfig(Bitmap.Config.RGB_565);

                // create temp file
                final File outFile = new File(DbUtility.requireContext().getCacheDir() + File.separator + BACKGROUND_NAME);

                // The outer try catches both stream errors and registration errors, so any failure
                // is only logged.
                try {
                    try (OutputStream fOout = new FileOutputStream(outFile);) {
                        // write the compressed bitmap to the temp file
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOout);
                        // The slide data names the cache file, not the user's original path.
                        manager.registerSlideData(WELCOME_SLIDE_ID, "BackgroundSlide", outFile.getAbsolutePath());
                        // Set only after registration succeeds, so the change check above skips
                        // work only for an image that actually reached the device.
                        backgroundPath = filePath;
                    }
                } catch (Exception ex) {
                    AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.registerBackgroundImage: " + ex.getClass() + " " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Registers the theme dependent background image used when the QR code is shown.
     *
     * @param manager
     */
    private void registerQrBackgroundImage(final PrinterManager manager) {
        // The file is chosen from the current theme, so `changeTheme` must run before this method
        // for the QR background to match; for DARK the name becomes
        // `customerDisplaySiiDspA01DarkThemeExt.jpg`.
        final String fileName = (theme == CustomerDisplayTheme.DARK) ? DARK_THEME_NAME.replace(".jpg", "Ext.jpg")
                : LIGHT_THEME_NAME.replace(".jpg", "Ext.jpg");

        // The full cache path serves as the cache key: the same theme gives the same path and
        // returns early, and a theme switch gives a different path and registers again.
        final String outFile = DbUtility.requireContext().getCacheDir().getAbsolutePath() + File.separator + fileName;
        if (outFile.equals(qrBackgroundPath)) {
            return;
        }

        // The copy happens outside the try below, so a failure here is not caught by this method's
        // handler.
        final String filePath = CashboxUtils.extractAssetFile("misc" + File.separator + fileName, outFile);

        try {
            manager.registerImageData(filePath);
            // Recorded only after registration succeeds, so a failed attempt is retried on the
            // next call.
            qrBackgroundPath = filePath;
        } catch (Exception ex) {
            AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.registerQrBackgroundImage: " + ex.getClass() + " " + ex.getMessage());
        }
    }

    /**
     * Check for the digital receipt flag
     *
     * @return is digital receipt enabled
     */
    private static boolean showDigitalReceipt() {
        // The QR layout is used only when the setting is on and a digital receipt driver is
        // available; both screen methods read this once per call.
        return SettingKey.DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY.isEnabled() && DigitalReceiptDriverManager.isDriverAvailable();
    }

    @Override
    public void clearDisplay() {
        // `connect` reruns `init`, which switches the screen on, so it is switched off after
        // connecting.
        this.connect(false);
        // No manager exists for the address when the connection failed, and then the call does
        // nothing.
        PrinterManagerConfig printerManagerWrapper = printerManagers.get(deviceAddress);
        if (printerManagerWrapper != null) {
            try {
                printerManagerWrapper.config.turnOnScreen(false);
            } catch (Exception e) {
                AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.clearDisplay: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    @Override
    public void connect(boolean isFullyDefined) {
        // `isFullyDefined` is ignored, and `init` runs only when `connectInternal` returned a
        // manager.
        PrinterManager manager = connectInternal();
        if (manager != null) {
            CustomerDisplayDriverNativeSiiPrinterBase.init(manager);
        }
    }

    /**
     * Plain text output has no effect on this display.
     */
    public void write(String text) {
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float customerDisplayScaleWidth, float customerDisplayScaleHight, int duration) {
        // Scale and display not supported
    }

    @Override
    public void showExitScreen() {
        // Same layout as `showWelcomeScreen`, differing only in the setting and the fallback text.
        connect(false);
        final PrinterManagerConfig printerManagerWrapper = printerManagers.get(deviceAddress);
        if (printerManagerWrapper != null) {
            final PrinterManager manager = printerManagerWrapper.config;
            registerBackgroundImage(manager);
            try {
                // The welcome slide has a single text object, index 0.
                manager.selectTemplate(WELCOME_SLIDE_ID);
                manager.selectTemplateTextObject(0);
                manager.setTemplateTextFont();
                manager.setTemplateTextAlignment(2);
                // set main color
                final String colorString = SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.getValue();
                // An unparsable colour falls back to 0, which is black.
                final int colorInt = Utility.parseColorOrDefault(0, colorString);
                // The mask removes the alpha byte: `#ffffffff` becomes 0xffffff and `#ff000000`
                // becomes 0x000000.
                manager.setTemplateTextColor(colorInt & 0x00ffffff);
                manager.setTemplateTextSize(11);
                final SettingKey setting = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT;
                // An empty exit text falls back to the localized thanks string.
                if ("".equals(setting.getValue())) {
                    manager.setTemplateTextData(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks));
                } else {
                    manager.setTemplateTextData(setting.getValue());
                }
                manager.showTemplate(0);
            } catch (Exception e) {
                AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.showExitScreen: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        // A null receipt, or a missing connection, leaves the display unchanged.
        connect(false);
        final PrinterManagerConfig printerManagerWrapper = printerManagers.get(deviceAddress);
        if (printerManagerWrapper != null && receipt != null) {
            final PrinterManager manager = printerManagerWrapper.config;
            registerBackgroundImage(manager);
            registerQrBackgroundImage(manager);
            try {
                /** Check if we show digital receipt or not, and change the template */
                boolean isDigitalReceipt = showDigitalReceipt();
                // Text objects 1 and 2 form the full-width label and value columns, while 3 and 4
                // are used when the QR code is shown.
                manager.selectTemplate(TEMPLATE_ID);
                /** set main color */
                if (isDigitalReceipt) {
                    manager.selectTemplateTextObject(3);
                } else {
                    manager.selectTemplateTextObject(1);
                }
                final String colorString = SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.getValue();
                final int colorInt = Utility.parseColorOrDefault(0, colorString);
                manager.setTemplateTextColor(colorInt & 0x00ffffff);
                manager.setTemplateTextSize(5);
                // Each label ends with a blank line so that it lines up with the matching value
                // written to the second column below.
                manager.setTemplateTextData(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal) + "\n\n");
                manager.setTemplateTextData(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven) + "\n\n");
                manager.setTemplateTextData(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountDrawback) + "\n\n");
                /** Same again for the numbers section */
                if (isDigitalReceipt) {
                    manager.selectTemplateTextObject(4);
                } else {
                    manager.selectTemplateTextObject(2);
                }
                /** set main color */
                manager.setTemplateTextColor(colorInt & 0x00ffffff);
                manager.setTemplateTextSize(5);
                // Totals are rounded to two decimals, in the same order as the labels: total,
                // given, change.
                manager.setTemplateTextData(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat) + "\n\n");
                manager.setTemplateTextData(Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat) + "\n\n");
                manager.setTemplateTextData(Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat) + "\n\n");
                /** Set QR Code */
                if (isDigitalReceipt) {
                    manager.setTemplateImageData();
                    // The QR code encodes the receipt URL from the digital receipt service.
                    manager.setTemplateQrCodeData(DigitalReceiptService.service.getReceiptUrl(receipt));
                    /** Check if display text is missing, if so, set default text. */
                    final String displayText = SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getValue().isEmpty()
                            ? DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_digitalReceiptsHintTextDefault)
                            : SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getValue();
                    // The empty check matters only when the default resource text is empty as
                    // well.
                    if (!displayText.isEmpty()) {
                        manager.selectTemplateTextObject(5);
                        manager.setTemplateTextColor(colorInt & 0x00ffffff);
                        manager.setTemplateTextSize(1);
                        manager.setTemplateTextAlignment(1);
                        manager.setTemplateTextLeftMargin();
                        // The hint is cut to 36 characters, ending with an ellipsis.
                        manager.setTemplateTextData(Utility.truncateText(36, displayText, "…"));
                    }
                }
                manager.showTemplate(0);
            } catch (Exception e) {
                AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.showReceiptTotal: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    @Override
    public void showWelcomeScreen() {
        connect(false);
        final PrinterManagerConfig printerManagerWrapper = printerManagers.get(deviceAddress);
        if (printerManagerWrapper != null) {
            final PrinterManager manager = printerManagerWrapper.config;
            registerBackgroundImage(manager);
            try {
                manager.selectTemplate(WELCOME_SLIDE_ID);
                manager.selectTemplateTextObject(0);
                manager.setTemplateTextFont();
                manager.setTemplateTextAlignment(2);
                // set main color
                final String colorString = SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.getValue();
                final int colorInt = Utility.parseColorOrDefault(0, colorString);
                manager.setTemplateTextColor(colorInt & 0x00ffffff);
                manager.setTemplateTextSize(11);
                SettingKey setting = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME;
                if ("".equals(setting.getValue())) {
                    manager.setTemplateTextData(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome));
                } else {
                    manager.setTemplateTextData(setting.getValue());
                }
                manager.showTemplate(0);
            } catch (Exception e) {
                AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.showWelcomeScreen: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition position) {
        // Unlike `showReceiptTotal`, the position list is rebuilt from the stored receipt instead
        // of being taken from the caller.
        connect(false);

        final PrinterManagerConfig printerManagerWrapper = printerManagers.get(deviceAddress);

        if (printerManagerWrapper != null && position != null) {

            final PrinterManager manager = printerManagerWrapper.config;
            // The receipt id is used to reload the receipt three times: for its positions, its
            // gross sum and its QR URL.
            long receiptId = position.receiptId;

            /** Check for theme and update it if necessary */
            String colorString = SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.getValue();
            // The theme follows only these two exact colour strings: white selects DARK and black
            // selects LIGHT, and any other colour keeps the current theme. This runs before
            // `registerQrBackgroundImage` so the QR image matches the new theme.
            if ("#ffffffff".equals(colorString)) {
                if (this.theme != CustomerDisplayTheme.DARK) {
                    this.changeTheme(manager, CustomerDisplayTheme.DARK);
                }
            }
            if ("#ff000000".equals(colorString)) {
                if (this.theme != CustomerDisplayTheme.LIGHT) {
                    this.changeTheme(manager, CustomerDisplayTheme.LIGHT);
                }
            }

            registerBackgroundImage(manager);
            registerQrBackgroundImage(manager);
            try {
                /** Check if we show digital receipt or not, and change the template */
                boolean isDigitalReceipt = showDigitalReceipt();
                // The position template must be selected before its text objects are addressed.
                manager.selectTemplate(TEMPLATE_ID);

                // always complete the receipt from the receipt itself to have all positions
                final ArrayList<ReceiptPosition> receiptPositions = Receipt.getById(receiptId).getPositions();
                // make sure we do not have a duplicate entry
                receiptPositions.remove(position);
                // The position is removed and then added again so it appears once, at the end of
                // the list, even if the stored receipt already held it; removal depends on
                // ReceiptPosition equality, and a position with id -1 is not added back.
                if (position.receiptPosId != -1) {
                    receiptPositions.add(position);
                }

                // With the QR code shown, the narrower objects 3 and 4 are used.
                if (isDigitalReceipt) {
                    manager.selectTemplateTextObject(3);
                } else {
                    manager.selectTemplateTextObject(1);
                }
                // set main color
                final int colorInt = Utility.parseColorOrDefault(0, colorString);
                manager.setTemplateTextColor(colorInt & 0x00ffffff);
                manager.setTemplateTextSize(5);
                manager.setTemplateTextAlignment(1);
                manager.setTemplateTextLeftMargin();
                // The header shows the sum label followed by the currency setting.
                manager.setTemplateTextData(
                        DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sum) + " " + SettingKey.CURRENCY.getValue() + "\n\n");
                /** reset design parameters */
                manager.setTemplateTextSize(1);
                // Size and line spacing are reset for the position lines after the larger header.
                manager.setTemplateTextLineSpacing();
                // The list is walked from the newest entry, and the break keeps only the last five
                // indexes: with 8 entries the loop visits 7 down to 3 and stops at 2. Entries
                // skipped below still use up one of the five slots, so fewer than five lines may
                // appear.
                for (int i = receiptPositions.size() - 1; i >= 0; i--) {
                    if (i <= receiptPositions.size() - (1 + MAX_AMOUNT_OF_POSITIONS)) {
                        break;
                    }
                    final ReceiptPosition receiptPosition = receiptPositions.get(i);
                    if (receiptPosition.receiptPosId == -1) {
                        continue;
                    }
                    // positions with errors or marked as deleted will not be printed out on receipt
                    if (receiptPosition.status == ReceiptStatus.CANCELED || receiptPosition.status == ReceiptStatus.DELETED) {
                        continue;
                    }
                    String quantityText = "";
                    // A quantity prefix is added only when the quantity is not 1, formatted with
                    // the product's own decimals and followed by the unit. The whole line is then
                    // cut to 19 characters with the QR code or 30 without it.
                    if (Utility.compareDoubles(receiptPosition.quantity, 1.0) != 0) {
                        final Product product = Product.getById(receiptPosition.productId);
                        quantityText = Utility.formatRounded(receiptPosition.quantity, product.getQuantityDecimalPlaces(), product.getNumberFormat()) + " "
                                + receiptPosition.getQuantityUnit() + " ";
                    }
                    // shorter position text when the QR code is shown
                    manager.setTemplateTextData(Utility.truncateText(isDigitalReceipt ? 19 : 30, quantityText + receiptPosition.getPosTextShort(), "…") + "\n");
                }

                // The value column is filled from the same list with the same skip rules, so each
                // amount stays on the row of its text.
                if (isDigitalReceipt) {
                    manager.selectTemplateTextObject(4);
                } else {
                    manager.selectTemplateTextObject(2);
                }
                // set main color
                manager.setTemplateTextColor(Utility.parseColorOrDefault(0, SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.getValue()) & 0x00ffffff);
                manager.setTemplateTextSize(5);
                manager.setTemplateTextAlignment(3);
                // The total comes from the stored receipt, not from the displayed lines, so it
                // includes positions beyond the five shown.
                double amount = Receipt.getById(receiptId).getAmountSumGross();
                manager.setTemplateTextData(Utility.formatRounded(amount, 2, Utility.twoDecimalFormat) + "\n\n");
                /** reset design parameters */
                manager.setTemplateTextSize(1);
                manager.setTemplateTextLineSpacing();
                for (int i = receiptPositions.size() - 1; i >= 0; i--) {
                    if (i <= receiptPositions.size() - (1 + MAX_AMOUNT_OF_POSITIONS)) {
                        break;
                    }
                    ReceiptPosition receiptPosition = receiptPositions.get(i);
                    if (receiptPosition.receiptPosId == -1) {
                        continue;
                    }
                    // positions with errors or marked as deleted will not be printed out on receipt
                    if (receiptPosition.status == ReceiptStatus.CANCELED || receiptPosition.status == ReceiptStatus.DELETED) {
                        continue;
                    }
                    // Each value is the position's gross sales total, rounded to two decimals.
                    manager.setTemplateTextData(Utility.formatRounded(receiptPosition.getSalesTotalGross(), 2, Utility.twoDecimalFormat) + "\n");
                }

                /** Set QR Code */
                if (isDigitalReceipt) {
                    manager.setTemplateImageData();
                    // The URL is built from the freshly loaded receipt.
                    manager.setTemplateQrCodeData(DigitalReceiptService.service.getReceiptUrl(Receipt.getById(receiptId)));
                    /** Check if display text is missing, if so, set default text. */
                    final String displayText = SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getValue().isEmpty()
                            ? DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_digitalReceiptsHintTextDefault)
                            : SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getValue();
                    if (!displayText.isEmpty()) {
                        manager.selectTemplateTextObject(5);
                        manager.setTemplateTextColor(Utility.parseColorOrDefault(0, SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.getValue()) & 0x00ffffff);
                        manager.setTemplateTextSize(1);
                        manager.setTemplateTextAlignment(1);
                        manager.setTemplateTextLeftMargin();
                        manager.setTemplateTextData(Utility.truncateText(36, displayText, "…"));
                    }
                }
                // The screen is redrawn from scratch for every position written.
                manager.showTemplate(0);
            } catch (Exception e) {
                AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.writeReceiptPosition: " + e.getClass() + " " + e.getMessage());
            }
        }
    }


    @Override
    public void writeTestMessage() {
        // A diagnostic screen that ignores the colour and text settings.
        connect(false);
        final PrinterManagerConfig printerManagerWrapper = printerManagers.get(deviceAddress);
        if (printerManagerWrapper != null) {
            final PrinterManager manager = printerManagerWrapper.config;
            registerBackgroundImage(manager);

            try {
                /** Turn the display off and back on */
                manager.turnOnScreen(false);
                // The display stays off for one second before it is switched on again, so the
                // restart is visible.
                Utility.sleepMillis(1000);
                manager.turnOnScreen(true);

                manager.selectTemplate(WELCOME_SLIDE_ID);
                manager.selectTemplateTextObject(0);
                // set main color
                manager.setTemplateTextColor(0x00ffffff);
                manager.setTemplateTextSize(5);
                manager.setTemplateTextAlignment(1);
                manager.setTemplateTextLeftMargin();
                manager.setTemplateTextData("Hello World");
                manager.showTemplate(3000);
            } catch (Exception ex) {
                AppLogger.logTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.writeTestMessage: " + ex.getClass() + " " + ex.getMessage());
            }
        }
    }
}
