/*
 * Implements one AdapterView.OnItemSelectedListener that several settings screens share, choosing
 * its behaviour from the mode set at construction and casting target to that mode's screen type on
 * every callback. For modes 0 to 5, a selection saves the screen's inputs and then refreshes it,
 * so the refresh reads the values just written. Mode 6 updates a PopupDialog's list, and mode 7
 * resets a PrintersActivity's print options to the defaults of the chosen printer driver. Any
 * other mode reloads the smartcard settings of BasicSettingsGermanyActivity when the selected
 * driver differs from the stored one. onNothingSelected acts only in mode 7.
 */
package ui.peripherals;

import android.view.View;
import android.widget.AdapterView;

import app.view.ItemListAdapter;
import app.view.PrintFormAdapter;
import app.view.PrintFormListAdapter;
import app.view.PrintFormTypeAdapter;

import com.brideto.cashbox.model.devices.tse.TSEDriverRegistry;
import com.brideto.cashbox.model.printforms.InvoicePrintSorting;
import com.brideto.cashbox.model.printforms.PrintFormType;
import com.brideto.cashbox.model.printforms.VoucherPrintSorting;
import com.brideto.cashbox.view.basicsettings.germany.BasicSettingsGermanyActivity;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.devicedriverlib.printer.PrinterDriverInfo;

import java.util.Iterator;

import app.settings3.SettingKey;
import app.report2.PopupDialog;
import widget.PopupList;

/**
 * Routes a spinner selection to a screen by mode. Target must be the type its mode casts to, or
 * the cast throws: 0 ScannerSettingsFragment, 1 CustomerDisplayFragment, 2 TorraTecFragment, 3
 * DigitalReceiptFragment, 4 NfcSensorSettingsFragment, 5 ScalePeripheralFragment, 6 PopupDialog, 7
 * PrintersActivity, and BasicSettingsGermanyActivity for any other value.
 */
public final class SelectionListener implements AdapterView.OnItemSelectedListener {
    /**
     * Both fields are final, so one listener serves one mode and one target for its whole life.
     */
    public final int mode;
    public final Object target;

    /**
     * Nothing is checked here, so a target of the wrong type fails only when a callback casts it.
     */
    public SelectionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    // No-op handlers for the modes without an onNothingSelected action.
    private final void onNothingSelectedScanner(AdapterView adapterView) {
    }

    private final void onNothingSelectedCustomerDisplay(AdapterView adapterView) {
    }

    private final void onNothingSelectedTorraTec(AdapterView adapterView) {
    }

    private final void onNothingSelectedDigitalReceipt(AdapterView adapterView) {
    }

    private final void onNothingSelectedNfcSensor(AdapterView adapterView) {
    }

    private final void onNothingSelectedScale(AdapterView adapterView) {
    }

    private final void onNothingSelectedPopup(AdapterView adapterView) {
    }

    private final void onNothingSelectedSmartcard(AdapterView adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        PopupList popupList;
        ScannerSettingsFragment scannerSettingsFragment;
        int invoiceSortingPosition;
        int voucherSortingPosition;
        // Each case casts target inside the switch, so a mismatched target throws
        // ClassCastException on the first callback, not at construction.
        switch (this.mode) {
            case 0:
                // saveSettings stores the newly selected driver first, so loadSettings reads that
                // driver back and recomputes the camera warning for it.
                scannerSettingsFragment = (ScannerSettingsFragment) this.target;
                scannerSettingsFragment.saveSettings();
                scannerSettingsFragment.loadSettings();
                break;
            case 1:
                // Same save-then-refresh order as mode 0; refreshing first would redraw the fields
                // from the driver stored before this selection.
                CustomerDisplayFragment customerDisplayFragment = (CustomerDisplayFragment) this.target;
                customerDisplayFragment.saveSettings();
                customerDisplayFragment.updateFields();
                break;
            case 2:
                TorraTecFragment torraTecFragment = (TorraTecFragment) this.target;
                torraTecFragment.saveSettings();
                torraTecFragment.updateFields();
                break;
            case 3:
                DigitalReceiptFragment digitalReceiptFragment = (DigitalReceiptFragment) this.target;
                digitalReceiptFragment.saveSettings();
                digitalReceiptFragment.updateFields();
                break;
            case 4:
                NfcSensorSettingsFragment nfcSensorSettingsFragment = (NfcSensorSettingsFragment) this.target;
                nfcSensorSettingsFragment.saveSettings();
                nfcSensorSettingsFragment.loadSettings();
                break;
            case 5:
                ScalePeripheralFragment scalePeripheralFragment = (ScalePeripheralFragment) this.target;
                scalePeripheralFragment.saveSettings();
                scalePeripheralFragment.refreshViews();
                break;
            case 6:
                // A position of -1 or a null list leaves the popup untouched; otherwise
                // setListSelectionHidden(false) is called on the list.
                if (position != -1 && (popupList = ((PopupDialog) this.target).list) != null) {
                    popupList.setListSelectionHidden(false);
                    break;
                }
                break;
            case 7:
                PrintersActivity printersActivity = (PrintersActivity) this.target;
                int defaultIndex = PrintersActivity.DEFAULT_INDEX;
                // updateVisibility runs even when the driver has no settings, in which case it is
                // the only effect of the selection.
                printersActivity.updateVisibility();
                // The selected driver's settings are cast to PrinterDriverInfo; a null result
                // skips every default below.
                PrinterDriverInfo printerDriverInfo = (PrinterDriverInfo) printersActivity.driverSelection.findSelectedItem(false).getSettings();
                if (printerDriverInfo != null) {
                    // Read now and applied only at the end; -1 means the paper width is left
                    // alone.
                    int paperWidth = printerDriverInfo.paperWidth;
                    // Each option is set on the printer model and on its switch together, so the
                    // model and the view agree; drawer and cutter start off for every driver with
                    // settings.
                    printersActivity.printer.setDrawerEnabled(false);
                    printersActivity.drawerSwitch.setChecked(false, true);
                    printersActivity.printer.setCutterEnabled(false);
                    printersActivity.cutterSwitch.setChecked(false, true);
                    // Driver flags are ints in which only 1 enables the option; 0, -1 or any other
                    // value disables it.
                    int logoEnabled = printerDriverInfo.logoEnabled;
                    if (logoEnabled == 1) {
                        printersActivity.printer.setLogoPrintEnabled(true);
                        printersActivity.logoSwitch.setChecked(true, true);
                    } else {
                        printersActivity.printer.setLogoPrintEnabled(false);
                        printersActivity.logoSwitch.setChecked(false, true);
                    }
                    int headerTextEnabled = printerDriverInfo.headerTextEnabled;
                    if (headerTextEnabled == 1) {
                        printersActivity.printer.setHeaderTextPrintEnabled(true);
                        printersActivity.headerTextSwitch.setChecked(true, true);
                    } else {
                        printersActivity.printer.setHeaderTextPrintEnabled(false);
                        printersActivity.headerTextSwitch.setChecked(false, true);
                    }
                    int footerTextEnabled = printerDriverInfo.footerTextEnabled;
                    if (footerTextEnabled == 1) {
                        printersActivity.printer.setFooterTextPrintEnabled(true);
                        printersActivity.footerTextSwitch.setChecked(true, true);
                    } else {
                        printersActivity.printer.setFooterTextPrintEnabled(false);
                        printersActivity.footerTextSwitch.setChecked(false, true);
                    }
                    // Customer printing is switched on and QR codes off whatever the driver info
                    // holds.
                    printersActivity.printer.setCustomerPrintEnabled(true);
                    printersActivity.customerSwitch.setChecked(true, true);
                    printersActivity.printer.setQRCodeEnabled(false);
                    printersActivity.qrCodeSwitch.setChecked(false, true);
                    int invoiceEnabled = printerDriverInfo.invoiceEnabled;
                    if (invoiceEnabled == 1) {
                        printersActivity.printer.setInvoicePrintEnabled(true);
                        printersActivity.invoiceSwitch.setChecked(true, true);
                    } else {
                        printersActivity.printer.setInvoicePrintEnabled(false);
                        printersActivity.invoiceSwitch.setChecked(false, true);
                    }
                    printersActivity.printer.setInvoiceCopyPrintEnabled(false);
                    printersActivity.invoiceCopySwitch.setChecked(false, true);
                    // Invoice sorting is fixed to AS_BOOKED. The loop below finds its spinner
                    // index by reference equality over the adapter items, e.g. items [X,
                    // AS_BOOKED] give 1, and -1 is passed on when the value is missing.
                    InvoicePrintSorting invoicePrintSorting = InvoicePrintSorting.AS_BOOKED;
                    printersActivity.printer.setInvoicePrintSorting(invoicePrintSorting);
                    SpinnerWithLabel sortingSpinner = printersActivity.invoiceSortingSpinner;
                    Iterator sortingIterator = ((PrintFormAdapter) sortingSpinner.getAdapter()).items.iterator();
                    int sortingIndex = 0;
                    while (true) {
                        if (sortingIterator.hasNext()) {
                            if (sortingIterator.next() == invoicePrintSorting) {
                                invoiceSortingPosition = sortingIndex;
                                break;
                            }
                            sortingIndex++;
                        } else {
                            invoiceSortingPosition = -1;
                            break;
                        }
                    }
                    sortingSpinner.setSelectedPosition(invoiceSortingPosition, false, true);
                    int voucherEnabled = printerDriverInfo.voucherEnabled;
                    if (voucherEnabled == 1) {
                        printersActivity.printer.setVoucherPrintEnabled(true);
                        printersActivity.voucherSwitch.setChecked(true, true);
                    } else {
                        printersActivity.printer.setVoucherPrintEnabled(false);
                        printersActivity.voucherSwitch.setChecked(false, true);
                    }
                    printersActivity.printer.setVoucherCopyPrintEnabled(false);
                    printersActivity.voucherCopySwitch.setChecked(false, true);
                    int voucherCancelationEnabled = printerDriverInfo.voucherCancelationEnabled;
                    if (voucherCancelationEnabled == 1) {
                        printersActivity.printer.setVoucherCancelationPrintEnabled(true);
                        printersActivity.voucherCancelationSwitch.setChecked(true, true);
                    } else {
                        printersActivity.printer.setVoucherCancelationPrintEnabled(false);
                        printersActivity.voucherCancelationSwitch.setChecked(false, true);
                    }
                    // The voucher form loop stores its result in the position parameter, so the
                    // selected position passed to this method is overwritten from here on.
                    PrintFormType voucherForm = PrintFormType.VOUCHER_CONDENSED;
                    printersActivity.printer.setVoucherPrintForm(voucherForm);
                    Iterator voucherFormIterator = ((ItemListAdapter) printersActivity.voucherFormSpinner.getAdapter()).items.iterator();
                    int voucherFormIndex = 0;
                    while (true) {
                        if (voucherFormIterator.hasNext()) {
                            if (voucherFormIterator.next() == voucherForm) {
                                position = voucherFormIndex;
                                break;
                            }
                            voucherFormIndex++;
                        } else {
                            position = -1;
                            break;
                        }
                    }
                    SpinnerWithLabel voucherFormSpinner = printersActivity.voucherFormSpinner;
                    voucherFormSpinner.setSelectedPosition(position, false, true);
                    // Voucher sorting is fixed to AS_BOOKED and looked up with the same
                    // index-or-minus-one search as the invoice sorting.
                    VoucherPrintSorting voucherPrintSorting = VoucherPrintSorting.AS_BOOKED;
                    printersActivity.printer.setVoucherPrintSorting(voucherPrintSorting);
                    Iterator voucherSortingIterator = ((PrintFormListAdapter) printersActivity.voucherSortingSpinner.getAdapter()).items.iterator();
                    int voucherSortingIndex = 0;
                    while (true) {
                        if (voucherSortingIterator.hasNext()) {
                            if (voucherSortingIterator.next() == voucherPrintSorting) {
                                voucherSortingPosition = voucherSortingIndex;
                                break;
                            }
                            voucherSortingIndex++;
                        } else {
                            voucherSortingPosition = -1;
                            break;
                        }
                    }
                    SpinnerWithLabel voucherSortingSpinner = printersActivity.voucherSortingSpinner;
                    voucherSortingSpinner.setSelectedPosition(voucherSortingPosition, false, true);
                    // These three options are turned off on both the model and their switches for
                    // every driver with settings.
                    printersActivity.printer.setDaldaFenPrintEnabled(false);
                    printersActivity.daldaFenSwitch.setChecked(false, true);
                    printersActivity.printer.setPaymentsPrintEnabled(false);
                    printersActivity.paymentsSwitch.setChecked(false, true);
                    printersActivity.printer.setBidirectionalEnabled(false);
                    printersActivity.bidirectionalSwitch.setChecked(false, true);
                    // The model receives barcode mode 1 while its switch is shown unchecked.
                    printersActivity.printer.setBarcodePrintMode(1);
                    printersActivity.barcodeSwitch.setChecked(false, true);
                    // The invoice form is changed only when the driver's invoiceFormEnabled flag
                    // is 1; otherwise the current invoice form and its spinner stay as they were.
                    int invoiceFormEnabled = printerDriverInfo.invoiceFormEnabled;
                    if (invoiceFormEnabled == 1) {
                        PrintFormType invoiceForm = PrintFormType.E_INVOICE_DINA4;
                        printersActivity.printer.setInvoicePrintForm(invoiceForm);
                        SpinnerWithLabel invoiceFormSpinner = printersActivity.invoiceFormSpinner;
                        Iterator invoiceFormIterator = ((PrintFormTypeAdapter) invoiceFormSpinner.getAdapter()).items.iterator();
                        // Unlike the other searches, the counter itself is the result: it stops at
                        // the matching index or becomes -1 when the items run out.
                        int invoiceFormPosition = 0;
                        while (true) {
                            if (invoiceFormIterator.hasNext()) {
                                if (invoiceFormIterator.next() == invoiceForm) {
                                    break;
                                } else {
                                    invoiceFormPosition++;
                                }
                            } else {
                                invoiceFormPosition = -1;
                                break;
                            }
                        }
                        invoiceFormSpinner.setSelectedPosition(invoiceFormPosition, false, true);
                    }
                    // Any width other than -1 is set on the printer and selected in the
                    // paper-width view.
                    if (paperWidth != -1) {
                        printersActivity.printer.setPaperWidth(paperWidth);
                        printersActivity.paperWidthSelection.selectValue(paperWidth, false, true);
                        break;
                    }
                }
                break;
            default:
                // When the stored SMARTCARD_DRIVER already equals the selected driver id, nothing
                // happens, so selecting the same driver again does not save or reload.
                SettingKey settingKey = SettingKey.SMARTCARD_DRIVER;
                if (settingKey.getValue().equals(((BasicSettingsGermanyActivity) this.target).deviceDriverSelection.findSelectedItem(false).getDriverId())) {
                    break;
                } else {
                    BasicSettingsGermanyActivity basicSettingsGermanyActivity = (BasicSettingsGermanyActivity) this.target;
                    // Inputs are saved before the load, so the load does not discard what the user
                    // typed.
                    basicSettingsGermanyActivity.saveSmartcardInputs();
                    basicSettingsGermanyActivity.loadSmartcardSettings();
                    // The driver is fetched with the stored driver and address as they stand after
                    // the save and load; the returned value is not kept.
                    TSEDriverRegistry.getDriver(settingKey.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue());
                    break;
                }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
        switch (this.mode) {
            case 7:
                // With nothing selected, mode 7 only updates visibility and does not reapply
                // driver defaults.
                PrintersActivity printersActivity = (PrintersActivity) this.target;
                int defaultIndex = PrintersActivity.DEFAULT_INDEX;
                printersActivity.updateVisibility();
                return;
            default:
                return;
        }
    }
}
