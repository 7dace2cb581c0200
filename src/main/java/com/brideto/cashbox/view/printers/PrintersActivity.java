/*
 * Drives the printer settings screen: a list of printer records beside a detail form for the
 * selected one, held in currentPrinter, where an id of -1 means nothing is selected.
 * loadPrinterToForm copies the record into the controls; saveFormToPrinter writes back only the
 * controls flagged as changed, and runs on pause and before any action that replaces or uses the
 * current printer. updateVisibility decides which controls appear, in layers: license tier, one
 * licensed feature, user permissions, then the selected driver's capabilities. While the
 * bidirectional switch is on, a background task polls on a single-thread scheduler; polling is
 * stopped on pause and around a test print and restarted after each form load.
 */
package com.brideto.cashbox.view.printers;

import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import app.handlers.BackgroundTask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;

import app.notification.ThemedActivity;

import app.receipt.Receipt;

import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;

import app.view.CheckedChangeListener;
import app.view.ItemListAdapter;
import app.view.PrintFormAdapter;
import app.view.PrintFormEditDialog;
import app.view.PrintFormListAdapter;
import app.view.PrintFormTypeAdapter;
import app.view.PrinterListAdapter;

import app.ui.helpers.AppUtils;
import app.database.DBManager;
import ui.peripherals.SelectionListener;
import app.selection.ActivityFocusHandler;
import app.dialogs.DialogDismissListener;
import app.dialogs.ItemClickListener;
import app.product.ProductGroup;
import app.async.ItemStatus;
import app.files2.Message2;
import text.TextUtility;
import app.helper.DbUtility;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.model.devices.printer.PrinterDriverType;
import com.brideto.cashbox.model.devices.printer.PrinterDriverBelnoViaFacturX;
import com.brideto.cashbox.model.printforms.InvoicePrintSorting;
import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintFormType;
import com.brideto.cashbox.model.printforms.VoucherPrintSorting;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.DriverCapabilities;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Activity whose fields are bound to layout views in onCreate, so every other method assumes
 * onCreate has already run.
 */
public class PrintersActivity extends ThemedActivity {
  public static final int DEFAULT_FLAG = 0;
  /**
   * List position taken as the selected printer in onResume when none is selected.
   */
  public static final int DEFAULT_INDEX = 0;

  /**
   * One thread, so polling runs are executed one after another and never overlap.
   */
  public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  /**
   * Handle of the running polling job; null whenever polling is stopped, which is what stopPolling
   * checks.
   */
  public ScheduledFuture pollingFuture;
  /**
   * Re-entrancy guard for refreshPrinterList: set while a new adapter is installed so that a
   * nested call returns at once.
   */
  public boolean updatingList = false;

  public ListView printerListView;
  /**
   * Printer whose values the form shows and edits; a record with id -1 means none is selected, and
   * the action handlers then show a "no entry selected" toast.
   */
  public Printer2 currentPrinter;
  /**
   * Set to the same object as currentPrinter by loadPrinterToForm; several methods declare a local
   * variable of the same name that shadows this field.
   */
  public Printer2 printer;

  public TextView entityInfoText;

  public View newButton;
  public View copyButton;
  public View deleteButton;
  public View protocolButton;

  public EditTextWithLabel printerNameEdit;
  public ViewGroup printerStatusBox;
  public ToggleButtonWithScaledImage statusActiveToggle;
  public ToggleButtonWithScaledImage statusInactiveToggle;
  public DeviceDriverSelection driverSelection;
  public NumberPickerWithLabel paperWidthSelection;
  public NumberPickerWithLabel printPausePicker;
  public SwitchWithLabel drawerSwitch;
  public SwitchWithLabel cutterSwitch;
  public SwitchWithLabel bidirectionalSwitch;
  public SwitchWithLabel logoSwitch;
  public SwitchWithLabel headerTextSwitch;
  public SwitchWithLabel footerTextSwitch;
  public SwitchWithLabel customerSwitch;

  public SwitchWithLabel invoiceSwitch;
  public SwitchWithLabel invoiceCopySwitch;
  public SpinnerWithLabel invoiceFormSpinner;
  public SwitchWithLabel qrCodeSwitch;
  public ButtonWithScaledImage invoicePrintFormEditButton;
  public SelectionButtonWithLabel invoicePaymentsFilterSelection;
  public SpinnerWithLabel invoiceSortingSpinner;

  public SwitchWithLabel voucherSwitch;
  public SwitchWithLabel voucherCopySwitch;
  public SwitchWithLabel voucherCancelationSwitch;

  public SelectionButtonWithLabel voucherProductGroupsFilterSelection;
  public EditTextWithLabel voucherKeywordEdit;
  public SpinnerWithLabel voucherFormSpinner;
  public ButtonWithScaledImage voucherPrintFormEditButton;
  public SpinnerWithLabel voucherSortingSpinner;
  public SwitchWithLabel depositVoucherPrintSwitch;
  public SwitchWithLabel daldaFenSwitch;
  public SwitchWithLabel paymentsSwitch;

  public SwitchWithLabel barcodeSwitch;

  public View invoiceTitleView;
  public View voucherTitleView;
  public View miscTitleView;
  public View technicalTitleView;

  public View sendTestDataButton;

  /**
   * Shows or hides each form control in four passes, where later passes override earlier ones:
   * every control is first hidden, then shown per license tier, then extended by licensed feature
   * 2, then trimmed by user permissions, and finally trimmed by the selected driver's
   * capabilities. Only the first two passes and the feature pass can make a control visible.
   */
  public final void updateVisibility() {
    // The three tier flags are mutually exclusive, since each compares the same licensed count
    // with a different value; a count matching none of them falls into the final else branch.
    boolean isOwnerLicense = LicenseManager.getLicensedCount() == 1;
    boolean isMainLicense = LicenseManager.getLicensedCount() == 2;
    boolean isBaseLicense = LicenseManager.getLicensedCount() == 3;
    boolean isBidirectionalPrinting = LicenseManager.hasLicensedFeature(2);

    // Resetting every control to GONE first makes the result depend only on the current license,
    // permissions and driver, not on what an earlier call left visible.
    printerNameEdit.setVisibility(View.GONE);
    printerStatusBox.setVisibility(View.GONE);
    driverSelection.setVisibility(View.GONE);
    paperWidthSelection.setVisibility(View.GONE);
    drawerSwitch.setVisibility(View.GONE);
    cutterSwitch.setVisibility(View.GONE);
    headerTextSwitch.setVisibility(View.GONE);
    footerTextSwitch.setVisibility(View.GONE);
    invoiceSwitch.setVisibility(View.GONE);
    voucherSwitch.setVisibility(View.GONE);
    technicalTitleView.setVisibility(View.GONE);
    bidirectionalSwitch.setVisibility(View.GONE);
    printPausePicker.setVisibility(View.GONE);
    logoSwitch.setVisibility(View.GONE);
    qrCodeSwitch.setVisibility(View.GONE);
    customerSwitch.setVisibility(View.GONE);
    invoiceTitleView.setVisibility(View.GONE);
    invoiceCopySwitch.setVisibility(View.GONE);
    invoiceFormSpinner.setVisibility(View.GONE);
    invoicePrintFormEditButton.setVisibility(View.GONE);
    invoicePaymentsFilterSelection.setVisibility(View.GONE);
    invoiceSortingSpinner.setVisibility(View.GONE);
    voucherTitleView.setVisibility(View.GONE);
    voucherCopySwitch.setVisibility(View.GONE);
    voucherCancelationSwitch.setVisibility(View.GONE);
    voucherFormSpinner.setVisibility(View.GONE);
    voucherPrintFormEditButton.setVisibility(View.GONE);
    voucherSortingSpinner.setVisibility(View.GONE);
    voucherProductGroupsFilterSelection.setVisibility(View.GONE);
    voucherKeywordEdit.setVisibility(View.GONE);
    miscTitleView.setVisibility(View.GONE);
    daldaFenSwitch.setVisibility(View.GONE);
    paymentsSwitch.setVisibility(View.GONE);
    depositVoucherPrintSwitch.setVisibility(View.GONE);
    newButton.setVisibility(View.GONE);
    copyButton.setVisibility(View.GONE);
    deleteButton.setVisibility(View.GONE);
    protocolButton.setVisibility(View.GONE);

    barcodeSwitch.setVisibility(View.GONE);

    sendTestDataButton.setVisibility(View.GONE);

    // Licensed count 1: basic printer and receipt settings plus voucher form and sorting, payments
    // and test-print button, without the invoice and voucher headings or list action buttons.
    if (isOwnerLicense) {
      printerNameEdit.setVisibility(View.VISIBLE);
      printerStatusBox.setVisibility(View.VISIBLE);
      driverSelection.setVisibility(View.VISIBLE);
      paperWidthSelection.setVisibility(View.VISIBLE);
      drawerSwitch.setVisibility(View.VISIBLE);
      cutterSwitch.setVisibility(View.VISIBLE);
      headerTextSwitch.setVisibility(View.VISIBLE);
      footerTextSwitch.setVisibility(View.VISIBLE);
      invoiceSwitch.setVisibility(View.VISIBLE);
      invoiceSortingSpinner.setVisibility(View.VISIBLE);
      voucherSwitch.setVisibility(View.VISIBLE);
      technicalTitleView.setVisibility(View.VISIBLE);
      bidirectionalSwitch.setVisibility(View.VISIBLE);

      // Any non-zero customer-handling setting shows the customer switch; this check is repeated
      // in the main branch and in the feature pass.
      if (SettingKey.CUSTOMER_HANDLING.getIntValue() != 0) {
        customerSwitch.setVisibility(View.VISIBLE);
      }
      if (SettingKey.ENABLE_DEPOSIT_HANDLING.isEnabled()) {
        depositVoucherPrintSwitch.setVisibility(View.VISIBLE);
      }
      voucherFormSpinner.setVisibility(View.VISIBLE);
      voucherSortingSpinner.setVisibility(View.VISIBLE);
      daldaFenSwitch.setVisibility(View.VISIBLE);
      paymentsSwitch.setVisibility(View.VISIBLE);

      sendTestDataButton.setVisibility(View.VISIBLE);
    } else if (isMainLicense) {
      printerNameEdit.setVisibility(View.VISIBLE);
      printerStatusBox.setVisibility(View.VISIBLE);
      driverSelection.setVisibility(View.VISIBLE);
      paperWidthSelection.setVisibility(View.VISIBLE);
      drawerSwitch.setVisibility(View.VISIBLE);
      cutterSwitch.setVisibility(View.VISIBLE);
      headerTextSwitch.setVisibility(View.VISIBLE);
      footerTextSwitch.setVisibility(View.VISIBLE);
      invoiceSwitch.setVisibility(View.VISIBLE);
      voucherSwitch.setVisibility(View.VISIBLE);
      technicalTitleView.setVisibility(View.VISIBLE);
      bidirectionalSwitch.setVisibility(View.VISIBLE);
      if (SettingKey.CUSTOMER_HANDLING.getIntValue() != 0) {
        customerSwitch.setVisibility(View.VISIBLE);
      }
      if (SettingKey.ENABLE_DEPOSIT_HANDLING.isEnabled()) {
        depositVoucherPrintSwitch.setVisibility(View.VISIBLE);
      }

      printPausePicker.setVisibility(View.VISIBLE);
      qrCodeSwitch.setVisibility(View.VISIBLE);
      invoiceTitleView.setVisibility(View.VISIBLE);
      invoiceCopySwitch.setVisibility(View.VISIBLE);
      invoiceFormSpinner.setVisibility(View.VISIBLE);
      voucherTitleView.setVisibility(View.VISIBLE);
      voucherCopySwitch.setVisibility(View.VISIBLE);
      voucherCancelationSwitch.setVisibility(View.VISIBLE);
      voucherFormSpinner.setVisibility(View.VISIBLE);
      miscTitleView.setVisibility(View.VISIBLE);
      daldaFenSwitch.setVisibility(View.VISIBLE);
      paymentsSwitch.setVisibility(View.VISIBLE);
      barcodeSwitch.setVisibility(View.VISIBLE);

      protocolButton.setVisibility(View.VISIBLE);
      logoSwitch.setVisibility(View.VISIBLE);
      invoicePaymentsFilterSelection.setVisibility(View.VISIBLE);
      invoiceSortingSpinner.setVisibility(View.VISIBLE);
      invoicePrintFormEditButton.setVisibility(View.VISIBLE);
      voucherProductGroupsFilterSelection.setVisibility(View.VISIBLE);
      voucherPrintFormEditButton.setVisibility(View.VISIBLE);
      voucherSortingSpinner.setVisibility(View.VISIBLE);

      newButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
      copyButton.setVisibility(View.VISIBLE);

      // The voucher keyword field needs both this tier and a license version of at least 3.6; on
      // older versions it stays hidden from the reset.
      if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
        voucherKeywordEdit.setVisibility(View.VISIBLE);
      }

      sendTestDataButton.setVisibility(View.VISIBLE);

      if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_4)) {
        invoiceSortingSpinner.setVisibility(View.VISIBLE);
      }
    } else if (isBaseLicense) {
      driverSelection.setVisibility(View.VISIBLE);
      paperWidthSelection.setVisibility(View.VISIBLE);
      invoiceFormSpinner.setVisibility(View.VISIBLE);
      qrCodeSwitch.setVisibility(View.VISIBLE);
    } else {
      // Any other licensed count, for example 0, gets the basic printer and receipt settings and
      // the test-print button.
      printerNameEdit.setVisibility(View.VISIBLE);
      printerStatusBox.setVisibility(View.VISIBLE);
      driverSelection.setVisibility(View.VISIBLE);
      paperWidthSelection.setVisibility(View.VISIBLE);
      drawerSwitch.setVisibility(View.VISIBLE);
      cutterSwitch.setVisibility(View.VISIBLE);
      headerTextSwitch.setVisibility(View.VISIBLE);
      footerTextSwitch.setVisibility(View.VISIBLE);
      invoiceSwitch.setVisibility(View.VISIBLE);
      voucherSwitch.setVisibility(View.VISIBLE);
      technicalTitleView.setVisibility(View.VISIBLE);
      bidirectionalSwitch.setVisibility(View.VISIBLE);

      sendTestDataButton.setVisibility(View.VISIBLE);
    }

    // Feature 2 adds controls on top of whatever tier branch ran, for example it reveals the print
    // pause picker for licensed count 3.
    if (isBidirectionalPrinting) {
      if (SettingKey.CUSTOMER_HANDLING.getIntValue() != 0) {
        customerSwitch.setVisibility(View.VISIBLE);
      }
      printPausePicker.setVisibility(View.VISIBLE);
      invoiceTitleView.setVisibility(View.VISIBLE);
      invoiceCopySwitch.setVisibility(View.VISIBLE);
      invoiceFormSpinner.setVisibility(View.VISIBLE);
      barcodeSwitch.setVisibility(View.VISIBLE);
      protocolButton.setVisibility(View.VISIBLE);
      logoSwitch.setVisibility(View.VISIBLE);
      invoicePrintFormEditButton.setVisibility(View.VISIBLE);
      // For tiers other than owner and main, the drawer and voucher switches are hidden again even
      // though the tier branch may have shown them; with licensed count 3 they were never shown.
      if (!isMainLicense && !isOwnerLicense) {
        drawerSwitch.setVisibility(View.GONE);
        voucherSwitch.setVisibility(View.GONE);
      }
    }

    // Permissions run after the license passes so they can hide buttons that a license tier made
    // visible; lacking CREATE hides both new and copy, since each adds a printer.
    if (!User.currentUser().hasPermission(PermissionKey.PRINTER, PermissionAction.CREATE)) {
      newButton.setVisibility(View.GONE);
      copyButton.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.PRINTER, PermissionAction.DELETE)) {
      deleteButton.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED)) {
      protocolButton.setVisibility(View.GONE);
    }

    // Capabilities come from the driver currently chosen in the selector; when it reports none,
    // the license and permission result stands unchanged.
    DriverCapabilities capabilities = (DriverCapabilities) driverSelection.getSelectedItem(false).getCapabilities();
    if (capabilities != null) {
      final boolean printerTechnicalGroup =
          capabilities.barcodeMode;

      if (!capabilities.paperWidth) {
        paperWidthSelection.setVisibility(View.GONE);
      }
      // With capabilities present, these controls are hidden regardless of any capability flag.
      printPausePicker.setVisibility(View.GONE);
      drawerSwitch.setVisibility(View.GONE);
      cutterSwitch.setVisibility(View.GONE);
      if (!capabilities.logo) {
        logoSwitch.setVisibility(View.GONE);
      }
      if (!capabilities.header) {
        headerTextSwitch.setVisibility(View.GONE);
      }
      if (!capabilities.footer) {
        footerTextSwitch.setVisibility(View.GONE);
      }
      customerSwitch.setVisibility(View.GONE);

      if (!capabilities.qrCode) {
        qrCodeSwitch.setVisibility(View.GONE);
      }
      if (!capabilities.invoicePrint) {
        invoiceSwitch.setVisibility(View.GONE);
      }

      if (!capabilities.invoiceCopy) {
        invoiceCopySwitch.setVisibility(View.GONE);
      }

      if (!capabilities.invoiceForm) {
        invoicePrintFormEditButton.setVisibility(View.GONE);
        invoiceFormSpinner.setVisibility(View.GONE);
      }

      if (!capabilities.invoicePayments) {
        invoicePaymentsFilterSelection.setVisibility(View.GONE);
      }

      // The invoice heading is hidden only when all four invoice capabilities are missing; a
      // single one keeps it.
      if (!capabilities.invoicePrint
          && !capabilities.invoiceCopy
          && !capabilities.invoiceForm
          && !capabilities.invoicePayments) {
        invoiceTitleView.setVisibility(View.GONE);
      }
      invoiceSortingSpinner.setVisibility(View.GONE);
      if (!capabilities.voucherPrint) {
        voucherSwitch.setVisibility(View.GONE);
      }

      if (!capabilities.voucherCopy) {
        voucherCopySwitch.setVisibility(View.GONE);
      }

      voucherCancelationSwitch.setVisibility(View.GONE);
      if (!capabilities.voucherForm) {
        voucherFormSpinner.setVisibility(View.GONE);
      }
      voucherPrintFormEditButton.setVisibility(View.GONE);
      if (!capabilities.voucherSorting) {
        voucherSortingSpinner.setVisibility(View.GONE);
      }

      if (!capabilities.voucherGroups) {
        voucherProductGroupsFilterSelection.setVisibility(View.GONE);
      }

      if (!capabilities.voucherKeyword) {
        voucherKeywordEdit.setVisibility(View.GONE);
      }

      // Likewise, the voucher heading survives if any of the six voucher capabilities is present.
      if (!capabilities.voucherPrint
          && !capabilities.voucherCopy
          && !capabilities.voucherForm
          && !capabilities.voucherSorting
          && !capabilities.voucherGroups
          && !capabilities.voucherKeyword) {
        voucherTitleView.setVisibility(View.GONE);
      }

      daldaFenSwitch.setVisibility(View.GONE);
      paymentsSwitch.setVisibility(View.GONE);
      miscTitleView.setVisibility(View.GONE);
      bidirectionalSwitch.setVisibility(View.GONE);

      // The barcodeMode capability alone decides both the barcode switch and the technical
      // heading, so without it the whole technical group disappears.
      if (!printerTechnicalGroup) {
        barcodeSwitch.setVisibility(View.GONE);
      }
      if (!printerTechnicalGroup) {
        technicalTitleView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Restarts polling for the current printer; calling stopPolling first guarantees at most one
   * scheduled job, so repeated calls from loadPrinterToForm do not stack up pollers.
   */
  public final void startPolling() {
    stopPolling();

    // Polling starts only while the bidirectional switch is checked; otherwise the method leaves
    // polling stopped.
    if (bidirectionalSwitch.isChecked(false)) {
      // The task is built with the printer current at this moment, so switching printers requires
      // a new startPolling call. With a fixed delay and initial delay 0 the first run starts
      // immediately and each later run begins 1.5 seconds after the previous one ends.
      final Runnable pollingTask = new BackgroundTask(this, currentPrinter);

      // Poll every 1.5 seconds
      pollingFuture = scheduler.scheduleWithFixedDelay(
          pollingTask,
          0,
          1500,
          TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Cancels the polling job if one exists; safe to call repeatedly because the future is cleared
   * after cancelling.
   */
  public final void stopPolling() {
    if (pollingFuture != null) {
      // Passing true interrupts a poll that is currently running instead of waiting for it to
      // finish.
      pollingFuture.cancel(true);
      pollingFuture = null;
    }
    // Restores the switch label on every call, even when no job was running.
    bidirectionalSwitch.setLabel(getString(R.string.lbl_printerBidirectionalEnabled));
  }

  /**
   * Rebuilds the printer list with a fresh adapter while keeping the scroll position and the
   * checked row of the current printer.
   */
  public final void refreshPrinterList() {
    // Returns immediately on a nested call while a refresh is in progress.
    if (updatingList) {
      return;
    }

    updatingList = true;
    // The scroll state is captured as the first visible row plus its pixel offset; for example,
    // row 5 whose top sits at -12 with padding 4 gives offset -16, later restored with
    // setSelectionFromTop(5, -16). An empty list gives offset 0.
    int scrollPosition = printerListView.getFirstVisiblePosition();
    View firstListItem = printerListView.getChildAt(0);
    int scrollOffset = firstListItem == null ? 0 : firstListItem.getTop() - printerListView.getPaddingTop();

    // A new adapter is created on every refresh, which is how status or name changes of the
    // current printer reach the list.
    PrinterListAdapter adapter = new PrinterListAdapter(this);
    printerListView.setAdapter(adapter);

    // Looks up the current printer in the new adapter; the scroll position is restored only when
    // it is still listed.
    int position = ((PrinterListAdapter) printerListView.getAdapter()).findPositionById(currentPrinter.id);
    if (position >= 0) {
      printerListView.setItemChecked(position, true);
      printerListView.setSelectionFromTop(scrollPosition, scrollOffset);
    } else {
      // When the current printer is no longer listed, the selection falls back to the id -1
      // record, so the form shows no printer on the next load.
      currentPrinter = Printer2.findById(-1L);
    }
    updatingList = false;
  }

  /**
   * Alias of refreshPrinterList.
   */
  public final void refreshList() {
    refreshPrinterList();
  }

  /**
   * Alias of saveFormToPrinter.
   */
  public final void saveFields() {
    saveFormToPrinter();
  }

  /**
   * Alias of loadPrinterToForm.
   */
  public final void updateViews() {
    loadPrinterToForm();
  }

  /**
   * Copies the form into the current printer, touching only controls whose change flag is set, so
   * untouched values are never rewritten. Most values go through printer setters; print pause,
   * voucher product groups and deposit voucher printing are compared here, logged with old and new
   * values, assigned and saved only when they differ.
   */
  public final void saveFormToPrinter() {
    EntityType entityType = EntityType.PRINTER;
    Printer2 printer = currentPrinter;

    // Nothing is written while no printer is selected.
    if (printer.id != -1L) {
      // The name is taken only after a user edit, read without triggering listeners.
      if (printerNameEdit.pendingUserEdit) {
        printer.setPrinterName(printerNameEdit.getTextSilently(true).toString());
      }
      // Driver and address are written together because the address belongs to the chosen driver.
      if (driverSelection.isChanged()) {
        printer.setPrinterDriver(driverSelection.getSelectedItem(true).getDriverName());
        printer.setPrinterAddress(driverSelection.getAddress(true));
      }
      if (paperWidthSelection.dirty) {
        printer.setPaperWidth((int) paperWidthSelection.parseValue(true));
      }
      // Print pause is compared first: if the picker was touched but still shows the old value, no
      // protocol entry and no save happen.
      if (printPausePicker.dirty) {
        int printPause = (int) printPausePicker.parseValue(true);
        int oldPrintPause = printer.printPause;
        if (oldPrintPause != printPause) {
          ProtocolEntry.logWithResource(R.string.lbl_printPause, printer.id, printer.name,
              Integer.toString(oldPrintPause), Integer.toString(printPause), entityType);
          printer.printPause = printPause;
          printer.save();
        }
      }
      if (drawerSwitch.dirty) {
        printer.setDrawerEnabled(drawerSwitch.isChecked(true));
      }
      if (cutterSwitch.dirty) {
        printer.setCutterEnabled(cutterSwitch.isChecked(true));
      }
      if (bidirectionalSwitch.dirty) {
        printer.setBidirectionalEnabled(bidirectionalSwitch.isChecked(true));
      }
      if (invoiceSwitch.dirty) {
        printer.setInvoicePrintEnabled(invoiceSwitch.isChecked(true));
      }
      if (invoiceCopySwitch.dirty) {
        printer.setInvoiceCopyPrintEnabled(invoiceCopySwitch.isChecked(true));
      }
      if (invoiceFormSpinner.refreshNeeded) {
        printer.setInvoicePrintForm((PrintFormType) invoiceFormSpinner.findSelectedItem(true));
      }
      // The payment-method filter is stored as labels joined with commas; for example labels Cash
      // and Card give "Cash,Card", while a null or empty selection stores an empty string.
      if (invoicePaymentsFilterSelection.isRefreshNeeded()) {
        List<PaymentMethod> paymentMethods = invoicePaymentsFilterSelection.getSelectedEntities(true);
        StringBuilder paymentMethodNames = new StringBuilder();
        if (paymentMethods != null) {
          for (PaymentMethod paymentMethod : paymentMethods) {
            if (paymentMethodNames.length() > 0) {
              paymentMethodNames.append(",");
            }
            paymentMethodNames.append(paymentMethod.getLabel());
          }
        }
        printer.setInvoicePaymentsFilter(paymentMethodNames.toString());
      }
      if (invoiceSortingSpinner.refreshNeeded) {
        printer.setInvoicePrintSorting((InvoicePrintSorting) invoiceSortingSpinner.findSelectedItem(true));
      }
      if (voucherSwitch.dirty) {
        printer.setVoucherPrintEnabled(voucherSwitch.isChecked(true));
      }
      if (voucherCopySwitch.dirty) {
        printer.setVoucherCopyPrintEnabled(voucherCopySwitch.isChecked(true));
      }
      if (voucherCancelationSwitch.dirty) {
        printer.setVoucherCancelationPrintEnabled(voucherCancelationSwitch.isChecked(true));
      }
      if (voucherFormSpinner.refreshNeeded) {
        printer.setVoucherPrintForm((PrintFormType) voucherFormSpinner.findSelectedItem(true));
      }
      if (voucherSortingSpinner.refreshNeeded) {
        printer.setVoucherPrintSorting((VoucherPrintSorting) voucherSortingSpinner.findSelectedItem(true));
      }
      // Product groups are stored as group ids joined with commas, for example ids 3 and 7 give
      // "3,7"; the string is compared with the stored value so that an unchanged selection is
      // neither logged nor saved.
      if (voucherProductGroupsFilterSelection.isRefreshNeeded()) {
        List<ProductGroup> productGroups = voucherProductGroupsFilterSelection.getSelectedEntities(true);
        StringBuilder productGroupIds = new StringBuilder();
        if (productGroups != null) {
          for (ProductGroup productGroup : productGroups) {
            if (productGroupIds.length() > 0) {
              productGroupIds.append(",");
            }
            productGroupIds.append(productGroup.groupId);
          }
        }
        String productGroupIdList = productGroupIds.toString();
        if (!printer.voucherProductGroups.equals(productGroupIdList)) {
          ProtocolEntry.logWithResource(R.string.lbl_voucherProductGroupsFilter, printer.id, printer.name,
              Printer2.formatProductGroups(printer.voucherProductGroups),
              Printer2.formatProductGroups(productGroupIdList), entityType);
          printer.voucherProductGroups = productGroupIdList;
          printer.save();
        }
      }
      if (voucherKeywordEdit.pendingUserEdit) {
        printer.setVoucherKeywordFilter(voucherKeywordEdit.getTextSilently(true).toString());
      }
      // Same compare, log and save pattern as the print pause, with both booleans formatted as
      // text for the protocol entry.
      if (depositVoucherPrintSwitch.dirty) {
        boolean depositVoucherPrintEnabled = depositVoucherPrintSwitch.isChecked(true);
        boolean oldDepositVoucherPrintEnabled = printer.depositVoucherPrintEnabled;
        if (oldDepositVoucherPrintEnabled != depositVoucherPrintEnabled) {
          ProtocolEntry.logWithResource(R.string.lbl_depositVoucherPrintEnabled, printer.id, printer.name,
              TextUtility.formatBoolean(oldDepositVoucherPrintEnabled),
              TextUtility.formatBoolean(depositVoucherPrintEnabled), entityType);
          printer.depositVoucherPrintEnabled = depositVoucherPrintEnabled;
          printer.save();
        }
      }
      if (daldaFenSwitch.dirty) {
        printer.setDaldaFenPrintEnabled(daldaFenSwitch.isChecked(true));
      }
      if (paymentsSwitch.dirty) {
        printer.setPaymentsPrintEnabled(paymentsSwitch.isChecked(true));
      }

      if (logoSwitch.dirty) {
        printer.setLogoPrintEnabled(logoSwitch.isChecked(true));
      }
      if (headerTextSwitch.dirty) {
        printer.setHeaderTextPrintEnabled(headerTextSwitch.isChecked(true));
      }
      if (footerTextSwitch.dirty) {
        printer.setFooterTextPrintEnabled(footerTextSwitch.isChecked(true));
      }
      if (customerSwitch.dirty) {
        printer.setCustomerPrintEnabled(customerSwitch.isChecked(true));
      }
      if (qrCodeSwitch.dirty) {
        printer.setQRCodeEnabled(qrCodeSwitch.isChecked(true));
      }
      // Checked maps to barcode mode 0 and unchecked to 1, the inverse of the check in
      // loadPrinterToForm.
      if (barcodeSwitch.dirty) {
        printer.setBarcodePrintMode(barcodeSwitch.isChecked(true) ? 0 : 1);
      }
    }
  }

  /**
   * Fills every control from currentPrinter and ends by recomputing visibility and restarting
   * polling; controls are filled before updateVisibility because visibility reads the driver
   * selector's current item.
   */
  public final void loadPrinterToForm() {
    // With licensed count 0 or 1 and no printers at all, a printer named after the generic printer
    // label is created inactive and becomes the current one, so the form has a record to edit.
    if (LicenseManager.getLicensedCount() == 0 || LicenseManager.getLicensedCount() == 1) {
      List<Printer2> existingPrinter = Printer2.listPrinters();
      if (existingPrinter.isEmpty()) {
        Printer2 printer = Printer2.createPrinter();
        printer.setPrinterName(getString(R.string.lbl_printer));
        printer.setStatus(ItemStatus.INACTIVE);

        currentPrinter = printer;
      }
    }
    // Keeps the printer field pointing at the same object as currentPrinter.
    printer = currentPrinter;
    // INVISIBLE rather than GONE keeps the layout space of the details table while no printer is
    // selected; visibility and polling are then not touched.
    if (currentPrinter.id == -1L) {
      findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
    } else {
      findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);

      entityInfoText.setText(currentPrinter.getPrinterName());

      // Only ACTIVE and INACTIVE set the toggles; any other status leaves them as they were.
      switch(currentPrinter.status) {
        case ACTIVE:
          statusActiveToggle.setChecked(true);
          statusInactiveToggle.setChecked(false);
          break;
        case INACTIVE:
          statusActiveToggle.setChecked(false);
          statusInactiveToggle.setChecked(true);
          break;
      }

      // The stored id list is turned into ProductGroup objects so the selection control can mark
      // them.
      List<Long> voucherProductGroupList = currentPrinter.getVoucherProductGroupIds();
      List<ProductGroup> voucherProductGroups =
          voucherProductGroupList.stream()
              .map(groupId -> ProductGroup.findById(groupId))
              .toList();

      printerNameEdit.setText(currentPrinter.name);
      driverSelection.setDriverKey(currentPrinter.getDriverType().key);
      driverSelection.setAddress(currentPrinter.address);
      paperWidthSelection.setValue(currentPrinter.paperWidth, false, true);
      printPausePicker.setValue(currentPrinter.printPause, false, true);
      drawerSwitch.setChecked(currentPrinter.drawerEnabled, true);
      cutterSwitch.setChecked(currentPrinter.cutterEnabled, true);
      bidirectionalSwitch.setChecked(currentPrinter.bidirectionalEnabled, true);

      invoiceSwitch.setChecked(currentPrinter.invoicePrintEnabled, true);
      invoiceCopySwitch.setChecked(currentPrinter.invoiceCopyPrintEnabled, true);
      PrintFormTypeAdapter printFormTypeAdapter = (PrintFormTypeAdapter) invoiceFormSpinner.getAdapter();
      // The static hasDescription flag is shared by every PrintFormTypeAdapter and is set from
      // whether the printer's driver class is PrinterDriverBelnoViaFacturX; onCreate also reads it
      // when filtering the invoice form list.
      boolean isBelnoviaDriver = currentPrinter.getDriverType().driverClass.equals(PrinterDriverBelnoViaFacturX.class);
      PrintFormTypeAdapter.hasDescription = isBelnoviaDriver;
      PrintFormType invoicePrintForm = currentPrinter.getEffectiveInvoicePrintForm();
      // Position lookups compare by identity, which suffices for enum constants; a value missing
      // from the adapter leaves the position at -1, which is passed on unchanged.
      int invoicePrintFormPosition = -1;
      for (int i = 0; i < printFormTypeAdapter.items.size(); i++) {
        if (printFormTypeAdapter.items.get(i) == invoicePrintForm) {
          invoicePrintFormPosition = i;
          break;
        }
      }
      invoiceFormSpinner.setSelectedItem(invoicePrintFormPosition, false, true);

      // Payment methods are selected on the filter control directly from the printer.
      invoicePaymentsFilterSelection.selectEntities(currentPrinter.getPaymentMethods(), true);
      PrintFormAdapter invoicePrintSortingAdapter = (PrintFormAdapter) invoiceSortingSpinner.getAdapter();
      InvoicePrintSorting invoicePrintSorting = currentPrinter.invoicePrintSorting;
      int invoicePrintSortingPosition = -1;
      for (int i = 0; i < invoicePrintSortingAdapter.items.size(); i++) {
        if (invoicePrintSortingAdapter.items.get(i) == invoicePrintSorting) {
          invoicePrintSortingPosition = i;
          break;
        }
      }
      invoiceSortingSpinner.setSelectedItem(invoicePrintSortingPosition, false, true);

      voucherSwitch.setChecked(currentPrinter.voucherPrintEnabled, true);
      voucherCopySwitch.setChecked(currentPrinter.voucherCopyPrintEnabled, true);
      voucherCancelationSwitch.setChecked(currentPrinter.voucherCancelationPrintEnabled, true);
      voucherProductGroupsFilterSelection.selectEntities(voucherProductGroups, true);
      voucherKeywordEdit.setTextKeepSelection(currentPrinter.voucherKeywords, true);
      ItemListAdapter voucherPrintFormAdapter = (ItemListAdapter) voucherFormSpinner.getAdapter();
      PrintFormType voucherPrintForm = currentPrinter.getEffectiveVoucherPrintForm();
      int voucherPrintFormPosition = -1;
      for (int i = 0; i < voucherPrintFormAdapter.items.size(); i++) {
        if (voucherPrintFormAdapter.items.get(i) == voucherPrintForm) {
          voucherPrintFormPosition = i;
          break;
        }
      }
      voucherFormSpinner.setSelectedItem(voucherPrintFormPosition, false, true);
      PrintFormListAdapter voucherPrintSortingAdapter = (PrintFormListAdapter) voucherSortingSpinner.getAdapter();
      VoucherPrintSorting voucherPrintSorting = currentPrinter.voucherPrintSorting;
      int voucherPrintSortingPosition = -1;
      for (int i = 0; i < voucherPrintSortingAdapter.items.size(); i++) {
        if (voucherPrintSortingAdapter.items.get(i) == voucherPrintSorting) {
          voucherPrintSortingPosition = i;
          break;
        }
      }
      voucherSortingSpinner.setSelectedItem(voucherPrintSortingPosition, false, true);

      depositVoucherPrintSwitch.setChecked(currentPrinter.depositVoucherPrintEnabled, true);
      daldaFenSwitch.setChecked(currentPrinter.daldaFenPrintEnabled, true);
      paymentsSwitch.setChecked(currentPrinter.paymentsPrintEnabled, true);

      logoSwitch.setChecked(currentPrinter.logoPrintEnabled, true);
      headerTextSwitch.setChecked(currentPrinter.headerTextPrintEnabled, true);
      footerTextSwitch.setChecked(currentPrinter.footerTextPrintEnabled, true);
      customerSwitch.setChecked(currentPrinter.customerPrintEnabled, true);
      // Only barcode mode 0 shows as checked; any other mode shows unchecked.
      barcodeSwitch.setChecked(currentPrinter.barcodePrintMode == 0, true);
      qrCodeSwitch.setChecked(currentPrinter.qrCodeEnabled, true);

      // Visibility is recomputed after the driver selector holds this printer's driver, because
      // the capability pass reads the selected driver.
      updateVisibility();

      // Polling restarts here, so selecting a printer also swaps the printer the background task
      // watches.
      startPolling();
    }
  }

  /**
   * Binds every view field, wires listeners and fills the spinner adapters, then chooses the
   * initial printer: the id -1 record, or the id saved by onSaveInstanceState when the activity is
   * being recreated.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_printers);

    printerListView = this.findViewById(R.id.printerListView);
    printerNameEdit = this.findViewById(R.id.printerNameInput);
    printerStatusBox = this.findViewById(R.id.printerStatusBox);
    statusActiveToggle = this.findViewById(R.id.printerStatusActiveTgBtn);
    statusInactiveToggle = this.findViewById(R.id.printerStatusInactiveTgBtn);
    driverSelection = this.findViewById(R.id.printerDriverSelection);
    paperWidthSelection = this.findViewById(R.id.paperWidthNumberPicker);
    printPausePicker = this.findViewById(R.id.printPauseNumberPicker);
    drawerSwitch = this.findViewById(R.id.drawerEnabled);
    cutterSwitch = this.findViewById(R.id.cutterEnabled);
    bidirectionalSwitch = this.findViewById(R.id.bidirectionalEnabled);

    logoSwitch = this.findViewById(R.id.logoPrintEnabled);
    headerTextSwitch = this.findViewById(R.id.headerTextPrintEnabled);
    footerTextSwitch = this.findViewById(R.id.footerTextPrintEnabled);
    customerSwitch = this.findViewById(R.id.customerPrintEnabled);
    qrCodeSwitch = this.findViewById(R.id.signatureQrcodeEnabled);
    invoiceSwitch = this.findViewById(R.id.invoicePrintEnabled);
    invoiceCopySwitch = this.findViewById(R.id.invoiceCopyPrintEnabled);
    invoiceFormSpinner = this.findViewById(R.id.invoicePrintFormSpinner);
    invoicePrintFormEditButton = this.findViewById(R.id.invoicePrintFormEditBtn);
    invoicePaymentsFilterSelection = this.findViewById(R.id.invoicePaymentsFilterSelection);
    invoiceSortingSpinner = this.findViewById(R.id.invoicePrintSorting);

    voucherSwitch = this.findViewById(R.id.voucherPrintEnabled);
    voucherCopySwitch = this.findViewById(R.id.voucherCopyPrintEnabled);
    voucherCancelationSwitch = this.findViewById(R.id.voucherCancelationPrintEnabled);
    voucherProductGroupsFilterSelection = this.findViewById(R.id.voucherPrintProductGroupsFilterSelection);
    voucherKeywordEdit = this.findViewById(R.id.voucherPrintKeywordEditText);
    voucherFormSpinner = this.findViewById(R.id.voucherPrintFormSpinner);
    voucherPrintFormEditButton = this.findViewById(R.id.voucherPrintFormEditBtn);
    voucherSortingSpinner = this.findViewById(R.id.voucherPrintSorting);
    depositVoucherPrintSwitch = this.findViewById(R.id.depositVoucherPrintEnabled);
    daldaFenSwitch = this.findViewById(R.id.daldaFenPrintEnabled);
    paymentsSwitch = this.findViewById(R.id.paymentsPrintEnabled);
    barcodeSwitch = this.findViewById(R.id.barcodePrintModeSwitch);
    invoiceTitleView = this.findViewById(R.id.invoiceTitle);
    voucherTitleView = this.findViewById(R.id.voucherTitle);
    miscTitleView = this.findViewById(R.id.miscTitle);
    technicalTitleView = this.findViewById(R.id.technicalTitle);
    newButton = this.findViewById(R.id.newBtn);
    copyButton = this.findViewById(R.id.copyBtn);
    deleteButton = this.findViewById(R.id.deleteBtn);
    protocolButton = this.findViewById(R.id.protocolBtn);

    entityInfoText = this.findViewById(R.id.entityInfoText);

    sendTestDataButton = this.findViewById(R.id.printerSendTestDataBtn);

    // Item clicks, switch toggles, name focus changes and driver selection are routed back into
    // this activity through listener objects that each receive it as an argument.
    printerListView.setOnItemClickListener(new ItemClickListener(7, this));

    bidirectionalSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));

    drawerSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));

    printerNameEdit.setOnFocusChangeListener(new ActivityFocusHandler(2, this));
    driverSelection.setDriverSelectListener(new SelectionListener(7, this));
    // The driver selector offers every PrinterDriverType constant.
    driverSelection.setDriverList(PrinterDriverType.values());

    // padding, textSize and textColor are static on each adapter class, so setting them here
    // applies to every instance of that class.
    PrintFormTypeAdapter invoicePrintFormAdapter = new PrintFormTypeAdapter();
    PrintFormTypeAdapter.padding = UIUtility.dpToPx(10);
    PrintFormTypeAdapter.textSize = UIUtility.getThemeDimension(this, R.attr.controlTextSize);
    PrintFormTypeAdapter.textColor = UIUtility.getThemeColor(this, R.attr.controlTextColor);
    // Copying into an ArrayList is required because the list returned by Arrays.asList is
    // fixed-size and its iterator's remove would throw UnsupportedOperationException.
    invoicePrintFormAdapter.items = new ArrayList<>(Arrays.asList(PrintFormType.values()));
    Iterator<PrintFormType> invoicePrintFormIterator = invoicePrintFormAdapter.items.iterator();
    while (invoicePrintFormIterator.hasNext()) {
      PrintFormType printFormType = invoicePrintFormIterator.next();
      // With hasDescription set, form types of category 3 and 4 are kept; otherwise only category
      // 3 stays. The flag is whatever value is in effect when onCreate runs, since
      // loadPrinterToForm has not yet run for this activity.
      if (PrintFormTypeAdapter.hasDescription) {
        if (printFormType.category != 3 && printFormType.category != 4) {
          invoicePrintFormIterator.remove();
        }
        continue;
      }
      if (printFormType.category != 3) {
        invoicePrintFormIterator.remove();
      }
    }
    invoiceFormSpinner.setAdapter(invoicePrintFormAdapter);

    // The payment filter is a multi-select list with a search filter over the filtered payment
    // methods.
    invoicePaymentsFilterSelection.setupEntities(EntityType.PAYMENTMETHOD,
        PaymentMethod.getFiltered(false, true, true), null);
    invoicePaymentsFilterSelection.setMultiselect(true);
    invoicePaymentsFilterSelection.showFilter = true;

    PrintFormAdapter invoicePrintSortingAdapter = new PrintFormAdapter();
    PrintFormAdapter.padding = UIUtility.dpToPx(10);
    PrintFormAdapter.textSize = UIUtility.getThemeDimension(this, R.attr.controlTextSize);
    PrintFormAdapter.textColor = UIUtility.getThemeColor(this, R.attr.controlTextColor);
    // The invoice sorting spinner offers every InvoicePrintSorting constant, unfiltered.
    invoicePrintSortingAdapter.items = new ArrayList<>(Arrays.asList(InvoicePrintSorting.values()));
    invoiceSortingSpinner.setAdapter(invoicePrintSortingAdapter);

    ItemListAdapter voucherPrintFormAdapter = new ItemListAdapter();
    ItemListAdapter.padding = UIUtility.dpToPx(10);
    ItemListAdapter.textSize = UIUtility.getThemeDimension(this, R.attr.controlTextSize);
    ItemListAdapter.textColor = UIUtility.getThemeColor(this, R.attr.controlTextColor);
    voucherPrintFormAdapter.items = new ArrayList<>(Arrays.asList(PrintFormType.values()));
    Iterator<PrintFormType> voucherPrintFormIterator = voucherPrintFormAdapter.items.iterator();
    while (voucherPrintFormIterator.hasNext()) {
      // The voucher form spinner keeps only form types of category 5.
      if (voucherPrintFormIterator.next().category != 5) {
        voucherPrintFormIterator.remove();
      }
    }
    voucherFormSpinner.setAdapter(voucherPrintFormAdapter);

    PrintFormListAdapter voucherPrintSortingAdapter = new PrintFormListAdapter();
    PrintFormListAdapter.padding = UIUtility.dpToPx(10);
    PrintFormListAdapter.textSize = UIUtility.getThemeDimension(this, R.attr.controlTextSize);
    PrintFormListAdapter.textColor = UIUtility.getThemeColor(this, R.attr.controlTextColor);
    voucherPrintSortingAdapter.items = new ArrayList<>(Arrays.asList(VoucherPrintSorting.values()));
    voucherSortingSpinner.setAdapter(voucherPrintSortingAdapter);

    // The voucher product-group filter is multi-select over all product groups.
    voucherProductGroupsFilterSelection.setupEntities(EntityType.PRODUCTGROUP, ProductGroup.getAll(), null);
    voucherProductGroupsFilterSelection.setMultiselect(true);
    voucherProductGroupsFilterSelection.showFilter = true;

    // Starts with no printer selected; onResume picks the first listed printer if this is not
    // replaced.
    currentPrinter = Printer2.findById(-1L);

    // On recreation the printer id saved under "currPrinterID" is restored.
    if (savedInstanceState != null) {
      currentPrinter = Printer2.findById(savedInstanceState.getLong("currPrinterID"));
    }
  }

  /**
   * Refreshes the list, selects the first listed printer when none is selected, loads the form,
   * then refreshes the list again.
   */
  @Override
  public final void onResume() {
    super.onResume();

    refreshPrinterList();
    Printer2 printer = currentPrinter;
    // A null or id -1 printer counts as no selection; with an empty list it stays that way and the
    // form remains hidden.
    if ((printer == null) || (printer.id == -1L)) {
      if (printerListView.getCount() > 0) {
        currentPrinter = (Printer2) printerListView.getItemAtPosition(DEFAULT_INDEX);
      }
    }
    // Loading can replace currentPrinter with a newly created printer, which is why the list is
    // refreshed a second time afterwards.
    loadPrinterToForm();
    refreshPrinterList();
  }

  /**
   * Stops polling, writes pending form edits to the printer, then clears database caches.
   */
  @Override
  public final void onPause() {
    stopPolling();
    super.onPause();

    saveFormToPrinter();

    DBManager.cleanupCaches();
  }

  /**
   * Saves only the current printer id; onCreate looks it up again on recreation.
   */
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putLong("currPrinterID", currentPrinter.id);
  }

  /**
   * Saves the form before replacing currentPrinter, otherwise unsaved edits of the previous
   * printer would be lost; then refreshes, loads and scrolls to the new printer's row.
   */
  public void onNewBtnClick(View v) {
    saveFormToPrinter();

    currentPrinter = Printer2.createPrinter();

    refreshPrinterList();
    loadPrinterToForm();
    // The new printer's position is looked up in the adapter installed by the refresh just before.
    int position = ((PrinterListAdapter) printerListView.getAdapter()).findPositionById(currentPrinter.id);
    printerListView.setSelection(position);
  }

  /**
   * Duplicates the current printer into a new record, saves it, selects it and appends the copy
   * label to its name.
   */
  public void onCopyBtnClick(View v) {
    if (currentPrinter.id == -1L) {
      AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
    } else {
      // Saving first makes the copy include edits still pending in the form.
      saveFormToPrinter();
      Printer2 oldPrinter = currentPrinter;

      ProtocolEntry.logCopied(oldPrinter.id, oldPrinter.name, EntityType.PRINTER);

      // Only the fields assigned below are taken over; every other field keeps the value
      // createPrinter gives it.
      Printer2 newPrinter = Printer2.createPrinter();
      newPrinter.name = oldPrinter.name;
      // The copy's sort index is one above the original's.
      newPrinter.sortIndex = oldPrinter.sortIndex + 1;
      newPrinter.status = oldPrinter.status;
      newPrinter.memoText = oldPrinter.memoText;
      newPrinter.driverName = oldPrinter.driverName;
      newPrinter.address = oldPrinter.address;
      newPrinter.paperWidth = oldPrinter.paperWidth;
      newPrinter.invoicePrintEnabled = oldPrinter.invoicePrintEnabled;
      newPrinter.invoiceCopyPrintEnabled = oldPrinter.invoiceCopyPrintEnabled;
      newPrinter.invoicePrintForm = oldPrinter.invoicePrintForm;
      newPrinter.invoicePrintFormCustom = oldPrinter.invoicePrintFormCustom;
      newPrinter.invoicePaymentMethods = oldPrinter.invoicePaymentMethods;
      newPrinter.voucherPrintEnabled = oldPrinter.voucherPrintEnabled;
      newPrinter.voucherCopyPrintEnabled = oldPrinter.voucherCopyPrintEnabled;
      newPrinter.voucherProductGroups = oldPrinter.voucherProductGroups;
      newPrinter.voucherKeywords = oldPrinter.voucherKeywords;
      newPrinter.voucherPrintForm = oldPrinter.voucherPrintForm;
      newPrinter.voucherPrintFormCustom = oldPrinter.voucherPrintFormCustom;
      newPrinter.depositVoucherPrintEnabled = oldPrinter.depositVoucherPrintEnabled;
      newPrinter.daldaFenPrintEnabled = oldPrinter.daldaFenPrintEnabled;

      newPrinter.drawerEnabled = oldPrinter.drawerEnabled;
      newPrinter.logoPrintEnabled = oldPrinter.logoPrintEnabled;
      newPrinter.headerTextPrintEnabled = oldPrinter.headerTextPrintEnabled;
      newPrinter.footerTextPrintEnabled = oldPrinter.footerTextPrintEnabled;
      newPrinter.customerPrintEnabled = oldPrinter.customerPrintEnabled;
      newPrinter.paymentsPrintEnabled = oldPrinter.paymentsPrintEnabled;
      newPrinter.bidirectionalEnabled = oldPrinter.bidirectionalEnabled;
      newPrinter.cutterEnabled = oldPrinter.cutterEnabled;
      newPrinter.voucherCancelationPrintEnabled = oldPrinter.voucherCancelationPrintEnabled;
      newPrinter.printPause = oldPrinter.printPause;
      newPrinter.voucherPrintSorting = oldPrinter.voucherPrintSorting;
      newPrinter.invoicePrintSorting = oldPrinter.invoicePrintSorting;
      newPrinter.barcodePrintMode = oldPrinter.barcodePrintMode;
      newPrinter.qrCodeEnabled = oldPrinter.qrCodeEnabled;

      // These four fields are set to null instead of being copied from the original.
      newPrinter.keywordLines = null;
      newPrinter.excludedLines = null;
      newPrinter.keywordLinesLower = null;
      newPrinter.excludedLinesLower = null;

      // Saved before renaming, so the rename applies to the stored copy.
      newPrinter.save();
      currentPrinter = newPrinter;

      // The copy label is resolved from the string resources.
      String copy = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_copy);
      String currName = currentPrinter.name;
      // The label is appended only once: with a label of "Copy", "Bar" becomes "Bar Copy", while
      // copying "Bar Copy" keeps that name. For an empty name the result " Copy" is trimmed to
      // "Copy".
      if (!currName.endsWith(copy)) {
        String newName = currName + " " + copy;
        currentPrinter.setPrinterName(newName.trim());
      }

      refreshPrinterList();
      loadPrinterToForm();
    }
  }

  /**
   * Asks for confirmation before deleting; the outcome is handled by the dismiss listener, which
   * receives the dialog and this activity.
   */
  public void onDeleteBtnClick(View v) {
    if (currentPrinter.id == -1L) {
      AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
    } else {
      // safety question
      final AlertDialog alertDialog = new AlertDialog(this);
      alertDialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
      alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
      alertDialog.setMessageResource(R.string.txt_dataDeleteWarning);
      alertDialog.show();
      // The listener is attached after show(); it holds the dialog so it can read which button
      // closed it.
      alertDialog.setOnDismissListener(new DialogDismissListener(this, alertDialog, 8));
    }
  }

  /**
   * Opens the protocol screen for the current printer, passing entity type 6 and the printer id as
   * extras.
   */
  public void onProtocolBtnClick(View v) {
    if (currentPrinter.id == -1L) {
      AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
    } else {
      Intent intent = new Intent(PrintersActivity.this, ProtocolActivity.class);
      intent.putExtra("entityTypeID", 6);
      intent.putExtra("entityID", currentPrinter.id);
      startActivity(intent);
    }
  }

  public void onCloseBtnClick(View v) {
    finish();
  }

  /**
   * The two status toggles act as a pair: each handler checks its own toggle, clears the other and
   * sets the status on the printer, then refreshes the list so the row reflects the new status.
   */
  public void onPrinterStatusActiveTgBtnClick(View v) {
    statusActiveToggle.setChecked(true);
    statusInactiveToggle.setChecked(false);
    currentPrinter.setStatus(ItemStatus.ACTIVE);

    refreshPrinterList();
  }

  public void onPrinterStatusInactiveTgBtnClick(View v) {
    statusActiveToggle.setChecked(false);
    statusInactiveToggle.setChecked(true);
    currentPrinter.setStatus(ItemStatus.INACTIVE);

    refreshPrinterList();
  }

  /**
   * Prints a test page on the current printer, opens the drawer if enabled, then reports the
   * driver status in a toast.
   */
  public void onPrinterSendTestDataBtnClick(View v) {
    // Saving first makes the test use the driver, address and options currently shown in the form.
    saveFormToPrinter();

    DBManager.cleanupCaches();
    // Polling is stopped so no background poll runs while the test data is written; startPolling
    // resumes it afterwards only if the bidirectional switch is checked.
    stopPolling();

    Printer2 printer = currentPrinter;

    Message2 status = PrintManager2.lastStatus;
    // The test form is rendered with an empty print-data map and empty text, and the resulting
    // bytes are sent to the printer's driver.
    printer.getPrinterDriver().writeData(printer, null,
        PrintFormType.TEST.getForm().print(printer, new ByteArrayMap(), ""), false);
    PrintManager2.lastStatus = printer.getPrinterDriver().getDeviceStatus();

    // The drawer is kicked only when the write left no error and the printer has the drawer
    // enabled; the kick is logged without a printer entity and the status is read again.
    if (!printer.getPrinterDriver().getDeviceStatus().isError() && printer.drawerEnabled) {
      printer.getPrinterDriver().kickoutDrawer(printer);
      ProtocolEntry.log(-1L, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_printerSendTestData), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_drawerOpened), EntityType.NONE);
      PrintManager2.lastStatus = printer.getPrinterDriver().getDeviceStatus();
    }

    startPolling();

    // A warning or error shows the status text; otherwise a success toast is shown.
    if (PrintManager2.lastStatus.isWarningOrError()) {
      AppUtils.showToastShort(this, PrintManager2.lastStatus.text);
    } else {
      AppUtils.showToastNoIcon(this, getString(R.string.lbl_printerSendTestDataSuccess), 900);
    }
  }

  /**
   * Opens the template editor for the invoice print form, showing the printer's custom template
   * when it holds any non-whitespace character and the form's default template otherwise.
   */
  public void onInvoicePrintFormEditBtnClick(View v) {
    saveFormToPrinter();

    Printer2 printerOrInvoiceGroup = currentPrinter;
    PrintForm printForm = printerOrInvoiceGroup.getEffectiveInvoicePrintForm().getForm();
    String defaultTemplate = printForm.getTemplate();
    String customTemplate = printerOrInvoiceGroup.invoicePrintFormCustom;

    PrintFormEditDialog dlg = new PrintFormEditDialog(this);
    dlg.printer = currentPrinter;
    dlg.printForm = printForm;
    // Scans by code points so that characters outside the basic plane are tested as one character;
    // for example "  \n" counts as empty while " x" does not.
    boolean isCustomTemplateEmpty = true;
    for (int i = 0, len = customTemplate.length(); i < len; ) {
      int codePoint = customTemplate.codePointAt(i);
      if (!Character.isWhitespace(codePoint)) {
        isCustomTemplateEmpty = false;
        break;
      }
      i += Character.charCount(codePoint);
    }
    if (isCustomTemplateEmpty) {
      dlg.setContent(defaultTemplate);
    } else {
      dlg.setContent(customTemplate);
    }
    // The last receipt is supplied as sample data for the editor's preview.
    ByteArrayMap printData = new ByteArrayMap();
    printData.put(PrintDataKey.OBJECT_RECEIPT, Receipt.getLast());

    dlg.printData = printData;
    // The dismiss listener gets the default template, the dialog and this activity, and is
    // registered before show().
    dlg.setOnDismissListener(new app.view.DialogDismissListener(this, defaultTemplate, dlg, 0));
    dlg.show();
  }

  /**
   * Same as the invoice editor but for the voucher print form and its custom template, with a
   * different code passed to the dismiss listener.
   */
  public void onVoucherPrintFormEditBtnClick(View v) {
    saveFormToPrinter();

    Printer2 printer = currentPrinter;
    PrintForm printForm = printer.getEffectiveVoucherPrintForm().getForm();
    String defaultTemplate = printForm.getTemplate();
    String customTemplate = printer.voucherPrintFormCustom;

    PrintFormEditDialog dlg = new PrintFormEditDialog(this);
    dlg.printer = currentPrinter;
    dlg.printForm = printForm;
    // Same whitespace-only test as in the invoice editor: an empty or blank custom template falls
    // back to the default.
    boolean isCustomTemplateEmpty = true;
    for (int i = 0, len = customTemplate.length(); i < len; ) {
      int codePoint = customTemplate.codePointAt(i);
      if (!Character.isWhitespace(codePoint)) {
        isCustomTemplateEmpty = false;
        break;
      }
      i += Character.charCount(codePoint);
    }
    if (isCustomTemplateEmpty) {
      dlg.setContent(defaultTemplate);
    } else {
      dlg.setContent(customTemplate);
    }
    ByteArrayMap printData = new ByteArrayMap();
    Receipt lastReceipt = Receipt.getLast();
    printData.put(PrintDataKey.OBJECT_RECEIPT, lastReceipt);

    dlg.printData = printData;
    dlg.setOnDismissListener(new app.view.DialogDismissListener(this, defaultTemplate, dlg, 1));
    dlg.show();
  }
}
