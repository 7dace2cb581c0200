/*
 * Drives a customer display over USB. Each screen method produces an upper text s and a lower text
 * r, and writeTextViaUSB makes each exactly 20 columns wide. It then encodes the joined 40
 * characters as CP437 and starts a BackgroundTask to send them. clearDisplay does nothing, so each
 * screen replaces the previous one only through the full 40-column block. The scale display is not
 * supported.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import format.ColumnFormatter;

public class CustomerDisplayDriverStarUSB extends DeviceDriverUSB implements CustomerDisplay {
  private static int DISPLAY_LINE_SIZE = 20;
  private static String NEW_LINE = "\r\n";

  private static final String CODEPAGE = "CP437";
  private static final byte CLEAR_DISPLAY[] = new byte[] { (byte) 0x1B, 0x1D, 0x42, 0x43 };

  private boolean isInitialized = false;

  public CustomerDisplayDriverStarUSB(String configValues) {
    super(configValues);
  }

  /**
   * Every write gets its own BackgroundTask tied to this driver, and execute receives the encoded
   * bytes.
   */
  private void writeBytesViaUSB(byte sendBytes[]) {
    BackgroundTask task = new BackgroundTask(3, this);
    task.execute(sendBytes);
  }

  /**
   * Long parts are truncated to 20 characters. Short parts run the loop once per missing column,
   * for example 6 times for a 14-character name. An exception while encoding is logged, and no
   * bytes are sent.
   */
  private void writeTextViaUSB(String s, String r) {
    if (s.length() > DISPLAY_LINE_SIZE) {
      s = s.substring(0, DISPLAY_LINE_SIZE);
    } else if (s.length() < DISPLAY_LINE_SIZE) {
      int blanks = DISPLAY_LINE_SIZE - s.length();
      for (int i = 0; i < blanks; i++) {
        s = aavax.xml.stream.a_2.h(s, " ");
      }
    }
    if (r.length() > DISPLAY_LINE_SIZE) {
      r = r.substring(0, DISPLAY_LINE_SIZE);
    } else if (r.length() < DISPLAY_LINE_SIZE) {
      int blanks = DISPLAY_LINE_SIZE - r.length();
      for (int i = 0; i < blanks; i++) {
        r = aavax.xml.stream.a_2.h(r, " ");
      }
    }

    try {
      // Characters outside CP437 become its replacement byte; an exception comes only if the
      // charset name is unknown.
      byte[] sendBytes = (s + r).getBytes(CODEPAGE);
      writeBytesViaUSB(sendBytes);
    } catch (Exception e) {
      ExceptionLogger.logException(e, new StringBuilder("CustomerDisplayDriverStarBluetooth: "), " ", "Speedy");
    }
  }

  @Override
  public void clearDisplay() {
  }

  @Override
  public void setScaleDisplayEnabled(boolean enable, float weight, float unit, int updateType) {
    // nicht unterstützt
  }

  @Override
  public void showExitScreen() {
    clearDisplay();
    String s = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getStringValue();
    // An exit text that is null or empty falls back to the thanks resource string.
    if ((s == null) || (s.length() == 0)) {
      s = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_thanks);
    }
    writeTextViaUSB(s, "");
  }

  @Override
  public void showReceiptTotal(Receipt receipt) {
    clearDisplay();
    // An unpaid receipt shows the total label above, and the gross sum with currency below, laid
    // out by alignColumns.
    if (receipt.status != ReceiptStatus.PAYED_READONLY) {
      String s = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountTotal);
      StringBuilder builder = new StringBuilder()
          .append(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append(" ");
      String r = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
      r = ColumnFormatter.alignColumns("", r, DISPLAY_LINE_SIZE, 1, true, false);
      writeTextViaUSB(s, r);
    } else {
      // A paid receipt shows two label-and-amount pairs: the given label and payment method with
      // the given amount, then the drawback label with the change. Each pair is squeezed into 20
      // columns.
      StringBuilder builder = new StringBuilder();
      ExceptionLogger.appendResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountGiven, builder, " ");
      String s = builder.append(receipt.getPaymentMethod(true)).toString();
      String r = aavax.xml.stream.a_2.e(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat, new StringBuilder(" "));
      s = ColumnFormatter.alignColumns(s, r, DISPLAY_LINE_SIZE, 1, true, false);
      String drawbackLabel = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountDrawback);
      r = aavax.xml.stream.a_2.e(receipt.amountChange, 2, Utility.twoDecimalFormat, new StringBuilder(" "));
      r = ColumnFormatter.alignColumns(drawbackLabel, r, DISPLAY_LINE_SIZE, 1, true, false);
      writeTextViaUSB(s, r);
    }
  }

  @Override
  public void showWelcomeScreen() {
    clearDisplay();
    String s = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getStringValue();
    if ((s == null) || (s.length() == 0)) {
      s = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_welcome);
    }
    writeTextViaUSB(s, "");
  }

  /**
   * Shows the text on the upper row only, because the lower row is an empty string padded to 20
   * columns.
   */
  public void write(String s) {
    clearDisplay();
    writeTextViaUSB(s, "");
  }

  @Override
  public void writeReceiptPosition(ReceiptPosition receiptPos) {
    clearDisplay();
    // A quantity other than 1 is formatted with the product's decimal places and number format,
    // then followed by the unit and a space in front of the short text.
    Product product = Product.getById(receiptPos.productId);
    String displayPos = "";
    if (receiptPos.quantity != 1) {
      displayPos = Utility.formatRounded(receiptPos.quantity, product.getDecimalPlaces(receiptPos.quantity), product.getNumberFormat())
          + receiptPos.getQuantityUnit() + " ";
    }
    displayPos = displayPos + receiptPos.getPosTextShort();
    // Newlines are turned into spaces so the name stays one row. Anything past 20 characters is
    // cut in writeTextViaUSB.
    String s = displayPos.replace("\n", " ");
    StringBuilder builder = new StringBuilder()
        .append(Utility.formatRounded(receiptPos.getSalesTotalGross(), 2, Utility.twoDecimalFormat)).append(" ");
    String r = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
    // The lower row carries the position's total gross with currency, aligned over 20 columns.
    r = ColumnFormatter.alignColumns("", r, DISPLAY_LINE_SIZE, 1, true, false);
    writeTextViaUSB(s, r);
  }

  @Override
  public void writeTestMessage() {
    // The cashbox name goes on the upper row and the current time, with seconds, on the lower row.
    String s = SettingKey.CASHBOX_NAME.getStringValue();
    String r = Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false);
    writeTextViaUSB(s, r);
  }

}
