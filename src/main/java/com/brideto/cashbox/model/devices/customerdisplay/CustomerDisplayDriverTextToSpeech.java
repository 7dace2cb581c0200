/*
 * Speaks receipt information through Android TextToSpeech instead of showing it on a screen.
 * Totals, receipt positions, the test message and write produce speech, and the other display
 * methods do nothing. speakText queues each utterance at a volume taken from settings.
 * writeReceiptPosition remembers what it last spoke so it does not repeat an unchanged position.
 * After shutdown the engine is null and every speak request is silently dropped.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.speech.tts.TextToSpeech;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import java.util.HashMap;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import logging.ExceptionLogger;

public class CustomerDisplayDriverTextToSpeech extends DeviceDriver implements CustomerDisplay {

  private TextToSpeech textToSpeechEngine = null;

  /**
   * One map is reused for every utterance; its volume entry is overwritten before each speak call.
   */
  private HashMap<String, String> params = new HashMap<>();
  /**
   * lastReceiptPos, lastQuantity, lastPosText and lastPrice hold what writeReceiptPosition last
   * spoke, to skip repeats.
   */
  private ReceiptPosition lastReceiptPos = null;
  private double lastQuantity = 0;
  private double lastPrice = 0;
  private String lastPosText = "";

  public CustomerDisplayDriverTextToSpeech(String configValues) {
    super(configValues);
    // The engine is built without an init listener, using the context from
    // DbUtility.requireContext().
    textToSpeechEngine = new TextToSpeech(DbUtility.requireContext(), null);
  }

  private void speakText(String s) {
    if (textToSpeechEngine != null) {
      // The setting is read as a percentage: 80 becomes "0.8", matching the 0 to 1 volume range
      // TextToSpeech expects.
      params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Double.toString(SettingKey.SOUND_VOLUME_TTS.getNumberValue()/100.0));
      // QUEUE_ADD places the text after any utterance still playing instead of cutting it off.
      textToSpeechEngine.speak(s, TextToSpeech.QUEUE_ADD, params);
    }
  }

  @Override
  public void clearDisplay() {
  }

  @Override
  public void setScaleDisplayEnabled(boolean enable, float weight, float unit, int updateType) {
  }

  @Override
  public void showExitScreen() {
  }

  @Override
  public void showReceiptTotal(Receipt receipt) {
    // An unpaid receipt gives one phrase: the total label, the gross sum and the currency.
    if (receipt.status != ReceiptStatus.PAYED_READONLY) {
      StringBuilder builder = new StringBuilder()
          .append(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountTotal)).append(" ")
          .append(Utility.formatRounded(receipt.getAmountSumGross(),2,Utility.twoDecimalFormat)).append(" ");
      String s = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
      speakText(s);
    } else {
      // A paid receipt speaks the given label, payment method, given amount and currency, then the
      // drawback label and the change. The currency string follows the change directly, with no
      // space.
      StringBuilder builder = new StringBuilder();
      ExceptionLogger.appendResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountGiven, builder, " ");
      builder.append(receipt.getPaymentMethod(true));
      builder.append(" ");
      builder.append(Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat));
      ExceptionLogger.appendSetting(SettingKey.CURRENCY, builder, ". ");
      ExceptionLogger.appendResourceString(DbUtility.appContext, R.string.lbl_receiptCashAmountDrawback, builder, " ");
      String s = builder.append(Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat))
          .append(SettingKey.CURRENCY.getStringValue()).toString();
      speakText(s);
    }
  }

  @Override
  public void showWelcomeScreen() {
  }

  @Override
  public void shutdown() {
    if (textToSpeechEngine != null) {
      // stop drops queued utterances before shutdown releases the engine.
      textToSpeechEngine.stop();
      textToSpeechEngine.shutdown();
    }
    // Setting the field to null makes later speakText calls do nothing.
    textToSpeechEngine = null;
  }

  public void write(String s) {
    speakText(s);
  }

  @Override
  public void writeReceiptPosition(ReceiptPosition receiptPos) {
    // Nothing is spoken when the same position object comes again with the same quantity, text and
    // total. If the quantity on that position goes from 1 to 2, it is spoken again, and so is any
    // different position object.
    if ((lastReceiptPos == receiptPos) && (lastQuantity == receiptPos.quantity) && (lastPosText.equals(receiptPos.getPosTextShort())) && (lastPrice == receiptPos.getSalesTotalGross())) {
    } else {
      lastReceiptPos = receiptPos;
      lastQuantity = receiptPos.quantity;
      lastPosText = receiptPos.getPosTextShort();
      lastPrice = receiptPos.getSalesTotalGross();
      StringBuilder builder = new StringBuilder().append(receiptPos.getPosTextShort()).append(" ")
          .append(Utility.formatRounded(receiptPos.getSalesTotalGross(),2, Utility.twoDecimalFormat)).append(" ");
      String s = ExceptionLogger.appendSettingAndBuild(SettingKey.CURRENCY, builder);
      speakText(s);
    }
  }

  @Override
  public void writeTestMessage() {
    // The time has minute resolution and is followed by the o'clock resource string.
    StringBuilder builder = new StringBuilder().append(SettingKey.CASHBOX_NAME.getStringValue()).append(". ")
        .append(Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeMinutes, false)).append(" ");
    String sData = ExceptionLogger.appendResourceStringAndBuild(DbUtility.appContext, R.string.lbl_oclock, builder);
    speakText(sData);
  }

}
