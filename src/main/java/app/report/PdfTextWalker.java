package app.report;

import android.content.DialogInterface;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import app.async.DateIntervalEnum;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.google.zxing.BarcodeFormat;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

import java.lang.reflect.Method;
import java.util.List;

import app.cashbox.dialog.ConfigurableDialog;
import app.files.Alignment;
import app.files.PdfFileHelper;
import app.imagepicker.ImageSelectionDialog;
import app.imagepicker.ImageSelectionGridAdapter;
import app.model.tse.NumberPadListener;
import app.model.tse.NumberPickerDialog;
import app.notification.ListCallback;
import app.notification.OnSpinnerItemListener;
import app.receipt.position.BookingCallback;

/**
 * One listener class for several owners, chosen by kind:
 * 8 walks the parsed print markup of a PdfFileHelper and writes it into the PDF;
 * 9 takes over a changed cashbox selection of the user group screen;
 * 12 is the SelectionDialog's own instance and reacts to nothing;
 * 19 follows the interval spinner of a DateIntervalPicker;
 * 20 types the number pad keys into a NumberPickerDialog;
 * 22 shows the images of the directory chosen in an ImageSelectionDialog;
 * 24 reloads the receipts of a ConfigurableDialog when its from-user changes.
 * Built for a CashActivity it receives the end of the booking. getInstance gives the shared
 * instance that reads system properties.
 */
public final class PdfTextWalker implements NodeVisitor, ListCallback, OnSpinnerItemListener, NumberPadListener, BookingCallback {
    private static PdfTextWalker instance;

    public final int kind;
    public final Object target;
    public final Object context;

    public PdfTextWalker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.context = target;
    }

    public PdfTextWalker(CashActivity activity) {
        this(-1, activity);
    }

    public static synchronized PdfTextWalker getInstance() {
        if (instance == null) {
            instance = new PdfTextWalker(-2, null);
        }
        return instance;
    }

    /**
     * The value of an Android system property, or "" when it is unset or cannot be read.
     */
    public String getSystemProperty(String name) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object value = get.invoke(null, name);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The model name of the device.
     */
    public String getModel() {
        return android.os.Build.MODEL == null ? "" : android.os.Build.MODEL;
    }

    // ----- kind 8: print markup to PDF -----

    @Override
    public void head(Node node, int depth) {
        if (kind != 8) {
            return;
        }
        PdfFileHelper helper = (PdfFileHelper) target;
        if (node instanceof TextNode) {
            Node parent = node.parent();
            // The data of a code block is drawn as the code, not as text.
            if (parent instanceof Element && "qrcode".equals(((Element) parent).normalName())) {
                return;
            }
            String text = ((TextNode) node).getWholeText();
            if (!text.isEmpty()) {
                PdfFileHelper.setText(helper, text);
            }
            return;
        }
        if (!(node instanceof Element)) {
            return;
        }
        Element element = (Element) node;
        String name = element.normalName();
        switch (name) {
            case "body":
                PdfFileHelper.beginPdf(helper, helper.regularFont);
                break;
            case "br":
                helper.linebreak();
                break;
            case "center":
                helper.alignments.push(Alignment.CENTER);
                break;
            case "right":
                helper.alignments.push(Alignment.RIGHT);
                break;
            case "left":
                helper.alignments.push(Alignment.LEFT);
                break;
            case "bold":
            case "b":
                helper.fonts.push(helper.boldFont);
                break;
            case "euro":
                PdfFileHelper.addSpecialChar(helper);
                break;
            case "hr":
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < helper.maxCharsPerLine; i++) {
                    line.append('-');
                }
                PdfFileHelper.setText(helper, line.toString());
                helper.linebreak();
                break;
            case "qrcode":
                helper.linebreak();
                helper.drawTextImage(element.wholeText(), BarcodeFormat.QR_CODE);
                break;
            default:
                float size = fontSize(name);
                if (size > 0) {
                    PdfFileHelper.pushFontSize(helper, size);
                }
        }
    }

    @Override
    public void tail(Node node, int depth) {
        if (kind != 8 || !(node instanceof Element)) {
            return;
        }
        PdfFileHelper helper = (PdfFileHelper) target;
        String name = ((Element) node).normalName();
        switch (name) {
            case "body":
                PdfFileHelper.closePdf(helper);
                break;
            case "center":
            case "right":
            case "left":
                // The bottom entry pushed by beginPdf stays.
                if (helper.alignments.size() > 1) {
                    helper.alignments.pop();
                }
                break;
            case "bold":
            case "b":
                if (helper.fonts.size() > 1) {
                    helper.fonts.pop();
                }
                break;
            default:
                if (fontSize(name) > 0 && helper.fontSizes.size() > 1) {
                    PdfFileHelper.popFontSize(helper);
                }
        }
    }

    /**
     * "sizeWH" tags scale the 10 pt base font by the larger of width and height: size22 gives 20
     * pt, size33 30 pt. Any other tag gives 0.
     */
    private static float fontSize(String tagName) {
        if (tagName.length() != 6 || !tagName.startsWith("size")) {
            return 0.0F;
        }
        char width = tagName.charAt(4);
        char height = tagName.charAt(5);
        if (!Character.isDigit(width) || !Character.isDigit(height)) {
            return 0.0F;
        }
        int factor = Math.max(width - '0', height - '0');
        return factor <= 0 ? 0.0F : 10.0F * factor;
    }

    // ----- kinds 9, 22, 24: selection changed -----

    @Override
    public void onItemsChanged(List list) {
        switch (kind) {
            case 9: {
                UserGroupsActivity activity = (UserGroupsActivity) target;
                activity.saveInput();
                activity.updateDetails();
                break;
            }
            case 22: {
                ImageSelectionDialog dialog = (ImageSelectionDialog) target;
                String path = dialog.directorySelector.getText().toString();
                dialog.imageGridView.setAdapter(new ImageSelectionGridAdapter(path, dialog.colWidth, dialog.cropImages));
                break;
            }
            case 24:
                ((ConfigurableDialog) target).loadReceipts();
                break;
            default:
                break;
        }
    }

    // ----- kind 19: interval chosen -----

    @Override
    public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {
        if (kind != 19) {
            return;
        }
        DateIntervalPicker picker = (DateIntervalPicker) target;
        if (picker.getDateInterval() == DateIntervalEnum.LAST_DAYS) {
            DateIntervalPicker.startLastDaysPicker(picker);
        } else if (DateIntervalPicker.activityContextOf(picker).getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            DateIntervalPicker.notifySelectionChanged(picker);
        }
    }

    // ----- kind 20: number pad of a NumberPickerDialog -----

    @Override
    public void onClear() {
        if (kind != 20) {
            return;
        }
        NumberPickerDialog dialog = (NumberPickerDialog) target;
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    /**
     * The pad's OK key confirms the dialog.
     */
    @Override
    public void onBackspace() {
        if (kind != 20) {
            return;
        }
        ((NumberPickerDialog) target).notifyButtonClicked(DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onDigitEntered(String digit) {
        if (kind != 20) {
            return;
        }
        NumberPickerDialog dialog = (NumberPickerDialog) target;
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(digit.toCharArray());
        if (events != null) {
            for (KeyEvent event : events) {
                dialog.dispatchKeyEvent(event);
            }
        }
    }

    // ----- CashActivity: end of the booking -----

    @Override
    public void onPrinterStatus(boolean printerOk) {
    }

    /**
     * A finished payment closes the cash screen as configured; a failed one gives the input back.
     */
    @Override
    public void onBookingFinished(boolean success) {
        if (!(target instanceof CashActivity)) {
            return;
        }
        CashActivity activity = (CashActivity) target;
        if (success) {
            activity.checkCashCalcAutoClose(false);
        } else {
            activity.overlayBox.setVisibility(View.GONE);
            activity.tipAmountPicker.setEnabled(true);
            activity.givenAmountPicker.setEnabled(true);
            activity.totalAmountPicker.setEnabled(true);
            activity.inputEnabled = true;
            activity.closeButton.setClickable(true);
            activity.paymentRunning = false;
        }
    }
}
