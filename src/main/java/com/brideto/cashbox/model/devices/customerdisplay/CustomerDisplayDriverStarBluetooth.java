/*
 * Sends two rows of text to a customer display over Bluetooth. Each screen method builds an upper
 * text s and a lower text r, and writeTextViaBluetooth forces both to exactly 20 columns. It then
 * joins them, encodes them as CP437 and hands the bytes to a BackgroundTask, with no line
 * separator between the rows. clearDisplay has an empty body, so the calls to it before each
 * screen send nothing. Amounts are laid out with ColumnFormatter.alignColumns over the same 20
 * columns.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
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

public class CustomerDisplayDriverStarBluetooth extends DeviceDriverBluetooth implements CustomerDisplay {
  private static final String CODEPAGE = "CP437";
  private static final byte CLEAR_DISPLAY[] = new byte[] { (byte) 0x1B, 0x1D, 0x42, 0x43 };

  private static int DISPLAY_LINE_SIZE = 20;
  private static String NEW_LINE = "\r\n";

  private boolean isInitialized = false;

  public CustomerDisplayDriverStarBluetooth(String configValues) {
    super(configValues);
  }

  /**
   * Makes a new BackgroundTask for this driver on every write and passes the bytes to its execute
   * method, so this method returns once the task has been started.
   */
  private void writeBytesViaBluetooth(byte sendBytes[]) {
    BackgroundTask task = new BackgroundTask(2, this);
    task.execute(sendBytes);
  }

  /**
   * Brings both parts to exactly DISPLAY_LINE_SIZE. Longer text is cut to 20 characters, and
   * shorter text runs the loop once per missing column, for example 13 times for "Welcome". If
   * encoding fails, the error is logged and nothing is sent.
   */
  private void writeTextViaBluetooth(String s, String r) {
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
      // String.getBytes with a charset name throws only for an unknown charset. Characters that
      // CP437 cannot map become the charset's replacement byte.
      byte[] sendBytes = (s + r).getBytes(CODEPAGE);
      writeBytesViaBluetooth(sendBytes);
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
    if ((s == null) || (s.length() == 0)) {
      s = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_thanks);
    }
    writeTextViaBluetooth(s, "");
  }

  @Override
  public void showReceiptTotal(Receipt receipt) {
    clearDisplay();
    // For a receipt that is not yet paid, the upper row is the total label. The lower row is the
    // gross sum plus currency, placed by alignColumns with an empty left column.
    if (receipt.status != ReceiptStatus.PAYED_READONLY) {
      String s = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountTotal);
      StringBuilder builder = new StringBuilder()
          .append(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append(" ");
      String r = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
      r = ColumnFormatter.alignColumns("", r, DISPLAY_LINE_SIZE, 1, true, false);
      writeTextViaBluetooth(s, r);
    } else {
      // For a paid receipt, the upper row pairs the given label and payment method with the given
      // amount. The lower row pairs the drawback label with the change. alignColumns fits each
      // pair into one 20-column row.
      StringBuilder builder = new StringBuilder();
      ExceptionLogger.appendResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountGiven, builder, " ");
      String s = builder.append(receipt.getPaymentMethod(true)).toString();
      String r = aavax.xml.stream.a_2.e(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat, new StringBuilder(" "));
      s = ColumnFormatter.alignColumns(s, r, DISPLAY_LINE_SIZE, 1, true, false);
      String drawbackLabel = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountDrawback);
      r = aavax.xml.stream.a_2.e(receipt.amountChange, 2, Utility.twoDecimalFormat, new StringBuilder(" "));
      r = ColumnFormatter.alignColumns(drawbackLabel, r, DISPLAY_LINE_SIZE, 1, true, false);
      writeTextViaBluetooth(s, r);
    }
  }

  @Override
  public void showWelcomeScreen() {
    clearDisplay();
    String s = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getStringValue();
    if ((s == null) || (s.length() == 0)) {
      s = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_welcome);
    }
    writeTextViaBluetooth(s, "");
  }

  /**
   * The text goes on the upper row, and the empty r leaves the lower row as 20 padded columns.
   */
  public void write(String s) {
    clearDisplay();
    writeTextViaBluetooth(s, "");
  }

  @Override
  public void writeReceiptPosition(ReceiptPosition receiptPos) {
    clearDisplay();
    // The product is used only when quantity is not 1: its decimal places and number format shape
    // the quantity, which is followed by the unit and a space. For example, quantity 3 prefixes
    // the short text with the formatted 3, the unit and a space.
    Product product = Product.getById(receiptPos.productId);
    String displayPos = "";
    if (receiptPos.quantity != 1) {
      displayPos = Utility.formatRounded(receiptPos.quantity, product.getDecimalPlaces(receiptPos.quantity), product.getNumberFormat())
          + receiptPos.getQuantityUnit() + " ";
    }
    displayPos = displayPos + receiptPos.getPosTextShort();
    // Newlines become spaces. writeTextViaBluetooth later cuts the row to 20 characters, so a long
    // quantity prefix shortens the visible name.
    String s = displayPos.replace("\n", " ");
    StringBuilder builder = new StringBuilder()
        .append(Utility.formatRounded(receiptPos.getSalesTotalGross(), 2, Utility.twoDecimalFormat)).append(" ");
    String r = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
    // The lower row shows the position's total gross, not its unit price.
    r = ColumnFormatter.alignColumns("", r, DISPLAY_LINE_SIZE, 1, true, false);
    writeTextViaBluetooth(s, r);
  }

  @Override
  public void writeTestMessage() {
    // The cashbox name goes on the upper row and the timestamp, with seconds, on the lower row;
    // both are fitted to 20 columns.
    String s = SettingKey.CASHBOX_NAME.getStringValue();
    String r = Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false);
    writeTextViaBluetooth(s, r);
  }

}
