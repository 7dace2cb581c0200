/*
 * Shows receipt data on a built-in mini LCD through one static LcdSession that every instance of
 * this driver shares. Each screen method builds a text, usually a label and an amount separated by
 * "\n", and passes it to writeTS7003. writeTS7003 opens the panel, calls fullScreen, draws each
 * line, then closes the panel again, so no handle stays open between calls. The scale display is
 * ignored.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.pt.Cminilcd;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import java.util.regex.Pattern;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import lcd.LcdSession;
import logging.ExceptionLogger;

public class CustomerDisplayDriverNativeTS7003 extends DeviceDriver implements CustomerDisplay {
  /**
   * Created on the first write and then kept for the life of the process. Its lcd handle is
   * replaced on every write.
   */
  private static LcdSession displayTS7003;

  private static Pattern newLinePattern = Pattern.compile("\n");
  private static int COLOR_WHITE = 0xFFFFFF;
  private static int COLOR_BLACK = 0;
  private static int SCALE_FACTOR = 2;
  private static String NEW_LINE = "\n";
  private static int DISPLAY_LINE_SIZE = 19;

  public CustomerDisplayDriverNativeTS7003(String configValues) {
    super(configValues);
  }

  /**
   * Does a full open, draw and close cycle on every call. For example, "Total\n12.50 EUR" splits
   * into two lines drawn at y 100 and 200, and any line longer than 19 characters is cut. Every
   * Throwable is caught and passed to a_2.x with the class name, so a display failure never
   * reaches the caller.
   */
  private static void writeTS7003(String s) {
    try {
      // open the display, write each line and close it again
      if (displayTS7003 == null) {
        LcdSession session = new LcdSession();
        session.lcd = null;
        session.isOpen = false;
        displayTS7003 = session;
      }
      // isOpen turns true only when open() returns a non-negative value, and that flag alone
      // guards the fullScreen and close calls.
      displayTS7003.lcd = new Cminilcd();
      if (displayTS7003.lcd.open() >= 0) {
        displayTS7003.isOpen = true;
      }
      if (displayTS7003.isOpen) {
        displayTS7003.lcd.fullScreen(5);
      }

      // An empty text draws nothing, so clearDisplay gets only the open, fullScreen and close
      // cycle.
      if (s.length() > 0) {
        String[] lines = newLinePattern.split(s);
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].length() > DISPLAY_LINE_SIZE) lines[i] = lines[i].substring(0, DISPLAY_LINE_SIZE);
          displayTS7003.drawText(lines[i], i * 100 + 100, COLOR_WHITE, COLOR_BLACK, SCALE_FACTOR);
        }
      }
      // Resets the flag and drops the handle, so the next write starts from a fresh Cminilcd.
      if (displayTS7003.isOpen) {
        displayTS7003.lcd.close();
        displayTS7003.isOpen = false;
        displayTS7003.lcd = null;
      }
    } catch (Throwable e) {
      aavax.xml.stream.a_2.x(e, new StringBuilder("CustomerDisplayDriverNativeTS7003 "), " ", "Speedy");
    }
  }

  @Override
  public void clearDisplay() {
    writeTS7003("");
  }

  @Override
  public void setScaleDisplayEnabled(boolean enable, float weight, float unit, int updateType) {
  }

  @Override
  public void showExitScreen() {
    // A configured exit text wins; if it is null or empty, the thanks resource is used.
    String s = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getStringValue();
    if ((s == null) || (s.length() == 0)) {
      s = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_thanks);
    }
    writeTS7003(s);
  }

  @Override
  public void showReceiptTotal(Receipt receipt) {
    if (receipt.status != ReceiptStatus.PAYED_READONLY) {
      StringBuilder builder = new StringBuilder()
          .append(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountTotal))
          .append(NEW_LINE)
          .append(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append(" ");
      String s = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
      writeTS7003(s);
    } else {
      StringBuilder builder = new StringBuilder()
          .append(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountDrawback))
          .append(NEW_LINE)
          .append(Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat)).append(" ");
      String s = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
      writeTS7003(s);
    }
  }

  @Override
  public void showWelcomeScreen() {
    String s = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getStringValue();
    if ((s == null) || (s.length() == 0)) {
      s = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_welcome);
    }
    writeTS7003(s);
  }

  public void write(String s) {
    writeTS7003(s);
  }

  @Override
  public void writeReceiptPosition(ReceiptPosition receiptPos) {
    // The text is cut to 19 characters before newlines turn into spaces, so the item name stays
    // one line above the price.
    String s = receiptPos.getPosTextShort();
    if (s.length() > DISPLAY_LINE_SIZE) {
      s = s.substring(0, DISPLAY_LINE_SIZE);
    }
    s = s.replace("\n", " ");
    StringBuilder builder = new StringBuilder()
        .append(s)
        .append(NEW_LINE)
        .append(Utility.formatRounded(receiptPos.getSalesPriceGross(), 2, Utility.twoDecimalFormat)).append(" ");
    s = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
    writeTS7003(s);
  }

  @Override
  public void writeTestMessage() {
    String sData = SettingKey.CASHBOX_NAME.getStringValue() + NEW_LINE
        + Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds, false);
    write(sData);
  }

}
