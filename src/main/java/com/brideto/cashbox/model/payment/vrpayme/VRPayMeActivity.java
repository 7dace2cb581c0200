/*
 * Runs one card-terminal operation per launch through an external payment app and returns the
 * outcome to the caller as an activity result. onCreate reads the transactionType extra and starts
 * an end-of-day clearing, a cancel, a refund or a payment. onActivityResult then routes the reply
 * by the same transactionType to a matching handler, which calls setResult and finish. The static
 * transactionRunning flag is also kept in the saved instance state; it blocks a second start while
 * a request is out, and it is cleared before every call to finish here. For end-of-day, the
 * terminal's receipt text is cut with the regular expressions into per-brand sections, and their
 * payment, cancel, refund and total lines become counts and amounts in a JSON object.
 */
package com.brideto.cashbox.model.payment.vrpayme;

import android.content.Intent;
import android.os.Bundle;

import app.notification.ThemedActivity;

import app.log.AppLogger;

import app.files2.Utility;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.helper.DbUtility;
import app.helper.CashboxUtils;

import app.dispatch2.PaymentRequest;
import app.dispatch2.ResultCode;
import app.dispatch2.ResultHolder;
import app.dispatch2.EntityType;
import results.InvalidResultException;
import app.dispatch2.AppNotInstalledException;
import app.dispatch2.MultiListener;
import app.dispatch2.DataClearingLauncher;
import app.dispatch2.PaymentResultCode;

import payment.driver.PaymentProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.helpers.AppUtils;

import app.receipt.Receipt;

import app.async.SystemClock2;

import core.AppController;

import payments.PaymentResult;

import enums.BarcodeTypes;

import com.pepperm.cashbox.demo.R;

public class VRPayMeActivity extends ThemedActivity {
  /**
   * Receipt loaded in onCreate from the receiptID extra. Its getAmountGiven supplies the payment,
   * refund and cancel amounts. Its referenceReceiptId points to the receipt whose stored payment
   * data a successful cancel copies into its result.
   */
  public Receipt transaction = null;
  /**
   * Static, so it is shared by every instance in the process and outlives a recreated activity. It
   * is set true when a request is started and set false before each finish. While it is true,
   * onCreate returns without starting anything, so a recreated activity waits for the pending
   * reply instead of sending a second request.
   */
  public static boolean transactionRunning = false;
  /**
   * Static copy of the refundAfterCancel extra. When set, a cancel that the terminal answers with
   * ResultCode.FAILURE is started again as a refund of the same receipt.
   */
  public static boolean refundAfterCancel = false;
  /**
   * Selects both the request onCreate starts and the handler onActivityResult uses: "terminalEOD",
   * "cancel" and "refund" are named, and any other value is handled as a payment. The default is
   * replaced in onCreate by the intent extra, and a saved value wins over that extra.
   */
  public String transactionType = "payment";

  /**
   * Each keyword pattern captures the text after its keyword up to the next newline. The filter
   * methods trim that capture and split it at the first space into a count and an amount.
   */
  public static final Pattern terminalRefPattern = Pattern.compile("Terminal-Ref(.*?)\\n");
  public static final Pattern transactionNrPattern = Pattern.compile("Transaktions Nr.(.*?)\\n");
  public static final Pattern receiptNrPattern = Pattern.compile("Beleg Nr.(.*?)\\n");
  public static final Pattern cardPaymentPattern = Pattern.compile("KARTENZAHLUNG(.*?)\\n");
  public static final Pattern cancelPattern = Pattern.compile("STORNO(.*?)\\n");
  public static final Pattern refundPattern = Pattern.compile("GUTSCHRIFT(.*?)\\n");
  /**
   * Unlike totalAmountPattern, this pattern has no trailing newline. Without MULTILINE, $ matches
   * only at the end of the input, and . does not cross a newline. So it matches only a GESAMTSUMME
   * on the last line of the text it is given.
   */
  public static final Pattern totalLastPattern = Pattern.compile("GESAMTSUMME(.*?)$");
  public static final Pattern totalAmountPattern = Pattern.compile("GESAMTSUMME(.*?)\\n");
  /**
   * The brand patterns use the DOTALL and case-insensitive flags. Each lazy section runs from the
   * first occurrence of the brand word, across lines, up to the first blank line: two line breaks,
   * each optionally preceded by carriage returns. Group 1 is that section without the blank line.
   */
  public static final Pattern masterCardPattern = Pattern.compile("(?si)(MasterCard.*?)((?:\\r*\\n){2})");
  /**
   * The two spaces after VISA keep this pattern off a "VISA ELECTRON" heading, which has only one
   * space there.
   */
  public static final Pattern visaPattern = Pattern.compile("(?si)(VISA {2}.*?)((?:\\r*\\n){2})");
  public static final Pattern amexPattern = Pattern.compile("(?si)(Amex.*?)((?:\\r*\\n){2})");
  public static final Pattern dinersPattern = Pattern.compile("(?si)(Diners.*?)((?:\\r*\\n){2})");
  /**
   * Either spelling starts the section. The outer alternation is group 1, so the whole section is
   * read the same way as for the other brands.
   */
  public static final Pattern girocardPattern = Pattern.compile("(?si)((Girokarte.*?)|(girocard.*?))((?:\\r*\\n){2})");
  public static final Pattern sepaElvPattern = Pattern.compile("(?si)((SEPA ELV.*?)|(SEPA Lastschrift.*?))((?:\\r*\\n){2})");
  public static final Pattern maestroPattern = Pattern.compile("(?si)(Maestro.*?)((?:\\r*\\n){2})");
  public static final Pattern visaElectronPattern = Pattern.compile("(?si)(VISA ELECTRON.*?)((?:\\r*\\n){2})");
  public static final Pattern vpayPattern = Pattern.compile("(?si)(VPAY.*?)((?:\\r*\\n){2})");

  /**
   * The saved flag is read before any intent extra, so a recreated activity knows a request is
   * still pending. A missing transactionType extra with no saved value makes the equals call
   * throw, and the catch turns that into an aborted result. For the non-end-of-day types, the
   * receipt and refundAfterCancel are loaded before the running check, so a recreated activity has
   * them ready when the reply reaches its handlers.
   */
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      AppLogger.warn("VRPayMeActivity.onCreate");
      if (savedInstanceState != null) {
        AppLogger.warn("VRPayMeActivity.onCreate savedInstanceState is: " + savedInstanceState);
        transactionRunning = savedInstanceState.getBoolean("transactionRunning", false);
      }
      transactionType = getIntent().getStringExtra("transactionType");
      // The saved value wins over the extra because setCancelTransactionResult can switch the type
      // to "refund" after launch.
      if (savedInstanceState != null && savedInstanceState.containsKey("transactionType")) {
        transactionType = savedInstanceState.getString("transactionType");
      }

      if(transactionType.equals("terminalEOD")) {
        if (transactionRunning) {
          AppLogger.warn("VRPayMeActivity.onCreate stopped EOD to prevent double execution because transaction is running");
          return;
        }
        performEndOfDay();
      } else {
        // A value of -1 marks a run without a stored receipt. It is still passed to
        // Receipt.getById, and performPayment then checks the receiptId of what comes back.
        long receiptID = getIntent().getLongExtra("receiptID", -1);
        if (receiptID == -1) {
            AppLogger.warn("VRPayMeActivity.onCreate: Function Test detected");
        }
        transaction = Receipt.getById(receiptID);
        refundAfterCancel = getIntent().getBooleanExtra("refundAfterCancel", false);

        if (transactionRunning) {
          AppLogger.warn("VRPayMeActivity.onCreate stopped to prevent double execution because transaction is running");
          return;
        }

        // A cancel targets the terminal's own transaction ID taken from the intent, rather than a
        // fresh identifier.
        if (transactionType.equals("cancel")) {
          String terminalTransactionID = getIntent().getStringExtra("terminalTransactionID");
          performCancel(terminalTransactionID);
        } else if (transactionType.equals("refund")) {
          performRefund();
        } else {
          performPayment();
        }
      }
    } catch (Exception e) {
      // Any exception here, including one thrown from a perform method outside its own catch, ends
      // the activity as aborted through finishWithFailure.
      AppLogger.wtfException("VRPayMeActivity.onCreate:", e);
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
    }
  }

  /**
   * onCreate reads both values back. Saving transactionType keeps a switch from cancel to refund
   * across a recreation.
   */
  @Override public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("transactionRunning", transactionRunning);
    outState.putString("transactionType", transactionType);
  }

  @Override public final void onDestroy() {
    super.onDestroy();
    AppLogger.warn("VRPayMeActivity.onDestroy");
  }

  /**
   * super is not called, so the back key never closes the activity. The activity ends only through
   * a result handler or a failure path.
   */
  @Override public final void onBackPressed() {
    AppLogger.warn("SoftpayPaymentActivity.onBackPressed");
  }

  /**
   * Starts the clearing through DataClearingLauncher, using an AppController that holds this
   * activity. The answer arrives in onActivityResult and goes to setEndOfDayResult. An
   * AppNotInstalledException gives the app-not-installed message, and any other exception gives
   * the aborted message; both finish through finishWithFailure.
   */
  public final void performEndOfDay() {
    try {
      AppLogger.warn("VRPayMeActivity.performEndOfDay");
      // The flag is set before the launch, so a recreation in between is stopped by the check in
      // onCreate. finishWithFailure clears it again if the launch throws.
      transactionRunning = true;

      // build data clearing request for explicit data clearing
      AppController appController = new AppController(0, false);
      appController.activity = this;
      appController.type = app.dispatch2.EntityType.COMPONENT;
      DataClearingLauncher dataClearingLauncher = new DataClearingLauncher(appController);
      dataClearingLauncher.launch();

    } catch (AppNotInstalledException e) {
      AppLogger.wtf("VRPayMeActivity.selectAppToUse failed because the VR PayMe App could not be found.");
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_vr_payme_appNotInstalled));
    } catch (Exception e) {
      AppLogger.warnException("VRPayMeActivity.performCancel failed with: ", e);
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
    }
  }

  /**
   * Builds the request with CashboxUtils.createVrPayMeSetup and starts it. The reply comes back
   * through setTransactionResult, which expects the payment request code because transactionType
   * is not "refund". A null transaction makes the receiptId read throw, which the general catch
   * turns into an aborted result.
   */
  public final void performPayment() {
    try {
      AppLogger.warn("VRPayMeActivity.performPayment");
      transactionRunning = true;

      if(transaction.receiptId == -1 && transaction.getAmountGiven() == 0) {
        // function test without a stored receipt and amount: send a fixed amount of 200
        PaymentRequest request = CashboxUtils.createVrPayMeSetup(this);
        request.amount = (int) Math.round(200.0);
        request.identifier = String.valueOf(UUID.randomUUID());
        request.start();
      } else {
        PaymentRequest request = CashboxUtils.createVrPayMeSetup(this);
        // The request amount is in cents. An amount given of 12.34 becomes round(1234.0), which is
        // 1234. Each request gets a new random UUID as its identifier.
        request.amount = (int) Math.round(100 * transaction.getAmountGiven());
        request.identifier = String.valueOf(UUID.randomUUID());
        request.start();
      }

    } catch (AppNotInstalledException e) {
      AppLogger.wtf("VRPayMeActivity.selectAppToUse failed because the VR PayMe App could not be found.");
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_vr_payme_appNotInstalled));
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.performPayment failed with: ", e);
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
    }
  }

  /**
   * Same flow as a payment, but the request is built by CashboxUtils.createVrPayMeCheck and
   * carries a negative amount. The reply goes to setTransactionResult, which accepts only the
   * refund request code while transactionType is "refund". setCancelTransactionResult also calls
   * this method for its cancel-then-refund fallback.
   */
  public final void performRefund() {
    try {
      AppLogger.warn("VRPayMeActivity.performRefund");
      transactionRunning = true;

			PaymentRequest request = CashboxUtils.createVrPayMeCheck(this);
			// The amount is negated cents. An amount given of 12.34 becomes round(-1234.0), which
			// is -1234.
			request.amount = (int) Math.round(-100 * transaction.getAmountGiven());
			// generate new uuid
			request.identifier = String.valueOf(UUID.randomUUID());
			request.start();

    } catch (AppNotInstalledException e) {
      AppLogger.wtf("VRPayMeActivity.selectAppToUse failed because the VR PayMe App could not be found.");
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_vr_payme_appNotInstalled));
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.performRefund failed with: ", e);
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
    }
  }

  /**
   * Built by CashboxUtils.createVrPayMeInit. The identifier is the terminalTransactionID passed
   * in, as it is, so the request names the transaction to reverse. The reply goes to
   * setCancelTransactionResult.
   */
  public final void performCancel(String terminalTransactionID) {
    try {
      AppLogger.warn("VRPayMeActivity.performCancel");
      transactionRunning = true;

			PaymentRequest request = CashboxUtils.createVrPayMeInit(this);
			// The cancel carries the same negated cent amount as a refund, taken from the receipt
			// loaded in onCreate.
			request.amount = (int) Math.round(-100 * transaction.getAmountGiven());
			request.identifier = terminalTransactionID;
			request.start();

    } catch (AppNotInstalledException e) {
      AppLogger.wtf("VRPayMeActivity.selectAppToUse failed because the VR PayMe App could not be found.");
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_vr_payme_appNotInstalled));
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.performCancel failed with: ", e);
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
    }
  }

  /**
   * Builds the end-of-day success JSON from the terminal's receipt text in result.text. If a
   * put fails, the partly filled object is returned, not an error object.
   */
  public static JSONObject getEndOfDayJSON(ResultHolder result) {
    String endOfDaySuccessString = result.text;
    JSONObject json = new JSONObject();

    try {
      AppLogger.warn("VRPayMeActivity.getEndOfDaySuccessJSON started, EOD String from terminal is: " + endOfDaySuccessString);

      json.put("provider", PaymentProvider.VR_PAYME.name().toLowerCase());
      json.put("isError", false);
      json.put("eodVersion", "2");

      // Each header field starts as "Value not found!" and is replaced only by a non-empty,
      // trimmed capture. So the key is written even when the text or the line is missing.
      String terminalID = "Value not found!";
      if (endOfDaySuccessString != null && !endOfDaySuccessString.isEmpty()) {
        Matcher matcher = terminalRefPattern.matcher(endOfDaySuccessString);
        try {
          if (matcher.find()) {
            terminalID = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
            if (terminalID == null || terminalID.isEmpty())
              terminalID = "Value not found!";
            else
              terminalID = terminalID.trim();
          }
        } catch (Exception e) {
          AppLogger.wtfException("VRPayMeActivity.filterTerminalIDFromEODReceipt", e);
        }
      }
      json.put("terminalID", terminalID);

      String transactionNr = "Value not found!";
      if (endOfDaySuccessString != null && !endOfDaySuccessString.isEmpty()) {
        Matcher matcher = transactionNrPattern.matcher(endOfDaySuccessString);
        try {
          if (matcher.find()) {
            transactionNr = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
            if (transactionNr == null || transactionNr.isEmpty())
              transactionNr = "Value not found!";
            else
              transactionNr = transactionNr.trim();
          }
        } catch (Exception e) {
          AppLogger.wtfException("VRPayMeActivity.filterTransactionNrFromEODReceipt", e);
        }
      }
      json.put("transactionNr", transactionNr);

      String receiptNrRange = "Value not found!";
      if (endOfDaySuccessString != null && !endOfDaySuccessString.isEmpty()) {
        Matcher matcher = receiptNrPattern.matcher(endOfDaySuccessString);
        try {
          if (matcher.find()) {
            receiptNrRange = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
            if (receiptNrRange == null || receiptNrRange.isEmpty())
              receiptNrRange = "Value not found!";
            else
              receiptNrRange = receiptNrRange.trim();
          }
        } catch (Exception e) {
          AppLogger.wtfException("VRPayMeActivity.filterReceiptNrRangeFromEODReceipt", e);
        }
      }
      json.put("fromToReceiptNumbers", receiptNrRange);

      // Each brand filter searches the whole receipt text on its own, so the order of calls only
      // sets the order of entries in cardData. An empty object means the brand heading was not
      // found or parsing failed, and such an object is left out.
      JSONArray cardDataArray = new JSONArray();

      JSONObject masterCardJson = filterMasterCard(endOfDaySuccessString);
      if(masterCardJson.length() > 0) {
        cardDataArray.put(masterCardJson);
      }
      JSONObject visaJson = filterVisa(endOfDaySuccessString);
      if(visaJson.length() > 0) {
        cardDataArray.put(visaJson);
      }
      JSONObject amexJson = filterAmex(endOfDaySuccessString);
      if(amexJson.length() > 0) {
        cardDataArray.put(amexJson);
      }
      JSONObject dinersJson = filterDiners(endOfDaySuccessString);
      if(dinersJson.length() > 0) {
        cardDataArray.put(dinersJson);
      }
      JSONObject girocardJson = filterGirocard(endOfDaySuccessString);
      if(girocardJson.length() > 0) {
        cardDataArray.put(girocardJson);
      }
      JSONObject sepaElvJson = filterSepaElv(endOfDaySuccessString);
      if(sepaElvJson.length() > 0) {
        cardDataArray.put(sepaElvJson);
      }
      JSONObject maestroJson = filterMaestro(endOfDaySuccessString);
      if(maestroJson.length() > 0) {
        cardDataArray.put(maestroJson);
      }
      JSONObject visaElectronJson = filterVisaElectron(endOfDaySuccessString);
      if(visaElectronJson.length() > 0) {
        cardDataArray.put(visaElectronJson);
      }
      JSONObject vPayJson = filterVpay(endOfDaySuccessString);
      if(vPayJson.length() > 0) {
        cardDataArray.put(vPayJson);
      }

      json.put("cardData", cardDataArray);

      // The overall total is read from the whole receipt, not from a brand section.
      // filterAmountTotal decides which line is used.
      JSONObject totalAmountJson = filterAmountTotal(endOfDaySuccessString);
      json.put("amountTotal", totalAmountJson);

    } catch (Exception e) {
      AppLogger.wtf("VRPayMeActivity.getEndOfDaySuccessJSON");
    }

    return json;
  }

  /**
   * Cuts this brand's section out of the receipt and reads its payment, cancel, refund and total
   * lines into sub-objects, then adds the fixed cardType label. It returns an empty object for
   * null or empty text, no match, an empty section or any exception. The eight brand filters below
   * follow the same steps, each with its own pattern and label.
   */
  public static JSONObject filterMasterCard(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject mcJSON = new JSONObject();
      String mcSection = "";

      Matcher matcher = masterCardPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          mcSection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (mcSection == null || mcSection.isEmpty())
            return new JSONObject();

          // The section is trimmed before each lookup, which removes any leading or trailing
          // whitespace. That is why its last total is read with totalLastPattern, while a payment,
          // cancel or refund line still has to be followed by a newline inside the section.
          AppUtils.putJsonObject(mcJSON, "payment", filterAmountPayment(mcSection.trim()));
          AppUtils.putJsonObject(mcJSON, "cancel", filterAmountCancel(mcSection.trim()));
          AppUtils.putJsonObject(mcJSON, "refund", filterAmountRefund(mcSection.trim()));
          AppUtils.putJsonObject(mcJSON, "total", filterAmountTotalLast(mcSection.trim()));
          AppUtils.putString(mcJSON, "cardType", "MasterCard");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterAmountPaymentFromEODReceipt", e);
        return new JSONObject();
      }

      return mcJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterMasterCardFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Same steps as filterMasterCard, using visaPattern. The section stops at the first blank line
   * after the heading, so the block that follows is not read into it.
   */
  public static JSONObject filterVisa(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject visaJSON = new JSONObject();
      String visaSection = "";

      Matcher matcher = visaPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          visaSection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (visaSection == null || visaSection.isEmpty())
            return new JSONObject();

          AppUtils.putJsonObject(visaJSON, "payment", filterAmountPayment(visaSection.trim()));
          AppUtils.putJsonObject(visaJSON, "cancel", filterAmountCancel(visaSection.trim()));
          AppUtils.putJsonObject(visaJSON, "refund", filterAmountRefund(visaSection.trim()));
          AppUtils.putJsonObject(visaJSON, "total", filterAmountTotalLast(visaSection.trim()));
          AppUtils.putString(visaJSON, "cardType", "VISA");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt", e);
        return new JSONObject();
      }

      return visaJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Same steps, using visaElectronPattern. A receipt with both VISA headings yields two separate
   * entries, because each pattern finds only its own heading.
   */
  public static JSONObject filterVisaElectron(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject visaElectronJSON = new JSONObject();
      String visaElectronSection = "";

      Matcher matcher = visaElectronPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          visaElectronSection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (visaElectronSection == null || visaElectronSection.isEmpty())
            return new JSONObject();

          AppUtils.putJsonObject(visaElectronJSON, "payment", filterAmountPayment(visaElectronSection.trim()));
          AppUtils.putJsonObject(visaElectronJSON, "cancel", filterAmountCancel(visaElectronSection.trim()));
          AppUtils.putJsonObject(visaElectronJSON, "refund", filterAmountRefund(visaElectronSection.trim()));
          AppUtils.putJsonObject(visaElectronJSON, "total", filterAmountTotalLast(visaElectronSection.trim()));
          AppUtils.putString(visaElectronJSON, "cardType", "VISA ELECTRON");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt", e);
        return new JSONObject();
      }

      return visaElectronJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Same steps, using amexPattern. The heading match ignores case, but the label written is the
   * fixed string, not the receipt's spelling.
   */
  public static JSONObject filterAmex(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject amexJSON = new JSONObject();
      String amexSection = "";

      Matcher matcher = amexPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          amexSection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (amexSection == null || amexSection.isEmpty())
            return new JSONObject();

          AppUtils.putJsonObject(amexJSON, "payment", filterAmountPayment(amexSection.trim()));
          AppUtils.putJsonObject(amexJSON, "cancel", filterAmountCancel(amexSection.trim()));
          AppUtils.putJsonObject(amexJSON, "refund", filterAmountRefund(amexSection.trim()));
          AppUtils.putJsonObject(amexJSON, "total", filterAmountTotalLast(amexSection.trim()));
          AppUtils.putString(amexJSON, "cardType", "Amex");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt", e);
        return new JSONObject();
      }

      return amexJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Same steps, using dinersPattern and its fixed label.
   */
  public static JSONObject filterDiners(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject dinersJSON = new JSONObject();
      String dinersSection = "";

      Matcher matcher = dinersPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          dinersSection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (dinersSection == null || dinersSection.isEmpty())
            return new JSONObject();

          AppUtils.putJsonObject(dinersJSON, "payment", filterAmountPayment(dinersSection.trim()));
          AppUtils.putJsonObject(dinersJSON, "cancel", filterAmountCancel(dinersSection.trim()));
          AppUtils.putJsonObject(dinersJSON, "refund", filterAmountRefund(dinersSection.trim()));
          AppUtils.putJsonObject(dinersJSON, "total", filterAmountTotalLast(dinersSection.trim()));
          AppUtils.putString(dinersJSON, "cardType", "Diners");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt", e);
        return new JSONObject();
      }

      return dinersJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Same steps. Either heading spelling gives the single label "Girokarte".
   */
  public static JSONObject filterGirocard(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject girocardJSON = new JSONObject();
      String girocardSection = "";

      Matcher matcher = girocardPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          girocardSection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (girocardSection == null || girocardSection.isEmpty())
            return new JSONObject();

          AppUtils.putJsonObject(girocardJSON, "payment", filterAmountPayment(girocardSection.trim()));
          AppUtils.putJsonObject(girocardJSON, "cancel", filterAmountCancel(girocardSection.trim()));
          AppUtils.putJsonObject(girocardJSON, "refund", filterAmountRefund(girocardSection.trim()));
          AppUtils.putJsonObject(girocardJSON, "total", filterAmountTotalLast(girocardSection.trim()));
          AppUtils.putString(girocardJSON, "cardType", "Girokarte");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt", e);
        return new JSONObject();
      }

      return girocardJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Same steps. Both SEPA headings end up under the label "SEPA ELV".
   */
  public static JSONObject filterSepaElv(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject sepaElvJSON = new JSONObject();
      String sepaElvSection = "";

      Matcher matcher = sepaElvPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          sepaElvSection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (sepaElvSection == null || sepaElvSection.isEmpty())
            return new JSONObject();

          AppUtils.putJsonObject(sepaElvJSON, "payment", filterAmountPayment(sepaElvSection.trim()));
          AppUtils.putJsonObject(sepaElvJSON, "cancel", filterAmountCancel(sepaElvSection.trim()));
          AppUtils.putJsonObject(sepaElvJSON, "refund", filterAmountRefund(sepaElvSection.trim()));
          AppUtils.putJsonObject(sepaElvJSON, "total", filterAmountTotalLast(sepaElvSection.trim()));
          AppUtils.putString(sepaElvJSON, "cardType", "SEPA ELV");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt", e);
        return new JSONObject();
      }

      return sepaElvJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Same steps, using maestroPattern and its fixed label.
   */
  public static JSONObject filterMaestro(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject maestroJSON = new JSONObject();
      String maestroSection = "";

      Matcher matcher = maestroPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          maestroSection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (maestroSection == null || maestroSection.isEmpty())
            return new JSONObject();

          AppUtils.putJsonObject(maestroJSON, "payment", filterAmountPayment(maestroSection.trim()));
          AppUtils.putJsonObject(maestroJSON, "cancel", filterAmountCancel(maestroSection.trim()));
          AppUtils.putJsonObject(maestroJSON, "refund", filterAmountRefund(maestroSection.trim()));
          AppUtils.putJsonObject(maestroJSON, "total", filterAmountTotalLast(maestroSection.trim()));
          AppUtils.putString(maestroJSON, "cardType", "Maestro");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt", e);
        return new JSONObject();
      }

      return maestroJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Same steps, using vpayPattern and its fixed label.
   */
  public static JSONObject filterVpay(String endOfDaySuccessString) {
    try {
      if(endOfDaySuccessString == null || endOfDaySuccessString.isEmpty())
        return new JSONObject();

      JSONObject vpayJSON = new JSONObject();
      String vpaySection = "";

      Matcher matcher = vpayPattern.matcher(endOfDaySuccessString);
      try {
        if (matcher.find()) {
          vpaySection = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
          if (vpaySection == null || vpaySection.isEmpty())
            return new JSONObject();

          AppUtils.putJsonObject(vpayJSON, "payment", filterAmountPayment(vpaySection.trim()));
          AppUtils.putJsonObject(vpayJSON, "cancel", filterAmountCancel(vpaySection.trim()));
          AppUtils.putJsonObject(vpayJSON, "refund", filterAmountRefund(vpaySection.trim()));
          AppUtils.putJsonObject(vpayJSON, "total", filterAmountTotalLast(vpaySection.trim()));
          AppUtils.putString(vpayJSON, "cardType", "VPAY");
        }
      } catch (Exception e) {
        AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt", e);
        return new JSONObject();
      }

      return vpayJSON;
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterVISAFromEODReceipt failed with ", e);
    }
    return new JSONObject();
  }

  /**
   * Reads the first KARTENZAHLUNG line of a section into count and amount. The capture is trimmed
   * and split at its first space, so "3   12,50" gives the count 3 and the text "12,50" for
   * Utility.parseDoubleLocale. A line with no space after the count fails on split[1], and a
   * non-numeric count fails in Long.valueOf. Both are caught and give an empty object, as does a
   * missing line.
   */
  public static JSONObject filterAmountPayment(String cardSection) {
    if(cardSection == null || cardSection.isEmpty())
      return new JSONObject();

    Matcher matcher = cardPaymentPattern.matcher(cardSection);

    JSONObject amountJSON = new JSONObject();
    try {
      if (matcher.find()) {
        String matchedGroup = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
        if (matchedGroup == null || matchedGroup.isEmpty())
          return new JSONObject();

        String[] split = matchedGroup.trim().split(" ", 2);
        String numberText = split[0].trim();
        String amountText = split[1].trim();
        long count = Long.valueOf(numberText);
        double amount = Utility.parseDoubleLocale(amountText, 0);
        AppUtils.putObject(amountJSON, "count", count);
        AppUtils.putObject(amountJSON, "amount", amount);
      }
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterAmountPaymentFromEODReceipt", e);
      return new JSONObject();
    }

    return amountJSON;
  }

  /**
   * Same parsing as filterAmountPayment, applied to the first GUTSCHRIFT line of the section.
   */
  public static JSONObject filterAmountRefund(String cardSection) {
    if(cardSection == null || cardSection.isEmpty())
      return new JSONObject();

    Matcher matcher = refundPattern.matcher(cardSection);

    JSONObject amountJSON = new JSONObject();
    try {
      if (matcher.find()) {
        String matchedGroup = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
        if (matchedGroup == null || matchedGroup.isEmpty())
          return new JSONObject();

        String[] split = matchedGroup.trim().split(" ", 2);
        String numberText = split[0].trim();
        String amountText = split[1].trim();
        long count = Long.valueOf(numberText);
        double amount = Utility.parseDoubleLocale(amountText, 0);
        AppUtils.putObject(amountJSON, "count", count);
        AppUtils.putObject(amountJSON, "amount", amount);
      }
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterAmountRefundFromEODReceipt", e);
      return new JSONObject();
    }

    return amountJSON;
  }

  /**
   * Same parsing as filterAmountPayment, applied to the first STORNO line of the section.
   */
  public static JSONObject filterAmountCancel(String cardSection) {
    if(cardSection == null || cardSection.isEmpty())
      return new JSONObject();

    Matcher matcher = cancelPattern.matcher(cardSection);

    JSONObject amountJSON = new JSONObject();
    try {
      if (matcher.find()) {
        String matchedGroup = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
        if (matchedGroup == null || matchedGroup.isEmpty())
          return new JSONObject();

        String[] split = matchedGroup.trim().split(" ", 2);
        String numberText = split[0].trim();
        String amountText = split[1].trim();
        long count = Long.valueOf(numberText);
        double amount = Utility.parseDoubleLocale(amountText, 0);
        AppUtils.putObject(amountJSON, "count", count);
        AppUtils.putObject(amountJSON, "amount", amount);
      }
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterAmountCancelFromEODReceipt", e);
      return new JSONObject();
    }

    return amountJSON;
  }

  /**
   * Applied to the whole receipt rather than to a section. Every GESAMTSUMME line followed by a
   * newline is matched, and only the last one is kept. For lines GESAMTSUMME 2, GESAMTSUMME 3 and
   * GESAMTSUMME 5, in that order and each ending in a newline, the line with 5 is used. With no
   * match, matchedGroup stays "" and an empty object is returned.
   */
  public static JSONObject filterAmountTotal(String totalSection) {
    if(totalSection == null || totalSection.isEmpty())
      return new JSONObject();

    Matcher matcher = totalAmountPattern.matcher(totalSection);

    JSONObject amountJSON = new JSONObject();
    try {
      String matchedGroup = "";
      // the last total line of the receipt wins
      while (matcher.find())
        matchedGroup = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);

      if (matchedGroup == null || matchedGroup.isEmpty())
        return new JSONObject();

      String[] split = matchedGroup.trim().split(" ", 2);
      String numberText = split[0].trim();
      String amountText = split[1].trim();
      long count = Long.valueOf(numberText);
      double amount = Utility.parseDoubleLocale(amountText, 0);
      AppUtils.putObject(amountJSON, "count", count);
      AppUtils.putObject(amountJSON, "amount", amount);
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterAmountTotalFromEODReceipt", e);
      return new JSONObject();
    }

    return amountJSON;
  }

  /**
   * Reads only a GESAMTSUMME on the last line of the text given. find skips earlier total lines
   * because their capture cannot reach the end of the input. Count and amount are split as in
   * filterAmountPayment.
   */
  public static JSONObject filterAmountTotalLast(String totalSection) {
    if(totalSection == null || totalSection.isEmpty())
      return new JSONObject();

    Matcher matcher = totalLastPattern.matcher(totalSection);

    JSONObject amountJSON = new JSONObject();
    try {
      if (matcher.find()) {
        String matchedGroup = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
        if (matchedGroup == null || matchedGroup.isEmpty())
          return new JSONObject();

        String[] split = matchedGroup.trim().split(" ", 2);
        String numberText = split[0].trim();
        String amountText = split[1].trim();
        long count = Long.valueOf(numberText);
        double amount = Utility.parseDoubleLocale(amountText, 0);
        AppUtils.putObject(amountJSON, "count", count);
        AppUtils.putObject(amountJSON, "amount", amount);
      }
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.filterAmountTotalFromEODReceipt", e);
      return new JSONObject();
    }

    return amountJSON;
  }

  /**
   * Failure counterpart of getEndOfDayJSON. It carries the same provider and eodVersion keys,
   * isError set to true, and the given message under errorMessage.
   */
  public static JSONObject getEndOfDayErrorJSON(String status) {
    JSONObject json = new JSONObject();

    try {
      json.put("errorMessage", status);
      json.put("provider", PaymentProvider.VR_PAYME.name().toLowerCase());
      json.put("isError", true);
      json.put("eodVersion", "2");
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.getEndOfDayErrorJSON: Failed with: ", e);
    }

    return json;
  }

  /**
   * Turns the clearing reply into the activity result. AppUtils.parseDataClearingResult builds the
   * ResultHolder, and BarcodeTypes.ordinalOf maps its code to the int that is switched on. 0 sends
   * the success JSON, and 2, 3 and 4 each send a two-line failureReason. 5 logs and then falls
   * through to the default, which sends an error JSON. An InvalidResultException finishes without
   * calling setResult, so the caller gets whatever result was set before, which is RESULT_CANCELED
   * by default.
   */
  public final void setEndOfDayResult(int requestCode, int resultCode, Intent data) {
    try {
      ResultHolder result = AppUtils.parseDataClearingResult(requestCode, resultCode, data);
      AppLogger.warn("VRPayMeActivity.setTransactionResult: Got result: " + result);

      int code = BarcodeTypes.ordinalOf(result.code);
      switch (code) {
        case 0:
          // The success JSON is built from result.text, the terminal's end-of-day receipt.
          setResult(RESULT_OK, new Intent().putExtra("successJSON", getEndOfDayJSON(result).toString()));
          break;
        case 2:
          setResult(RESULT_CANCELED, new Intent().putExtra("failureReason", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_not_onboarded)));
          break;
        case 3:
          setResult(RESULT_CANCELED, new Intent().putExtra("failureReason", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error)));
          break;
        case 4:
          setResult(RESULT_CANCELED, new Intent().putExtra("failureReason", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_paymentapp_update_needed)));
          break;
        case 5:
          AppLogger.wtf("VRPayMeActivity.setEndOfDayResult: Got result that the LIB-Version is too low!");
        default:
          setResult(RESULT_CANCELED, new Intent().putExtra("failreJSON", getEndOfDayErrorJSON(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted)).toString()));
      }
      transactionRunning = false;
      finish();
    } catch (InvalidResultException e) {
      AppLogger.wtf("VRPayMeActivity.setEndOfDayResult:" + data);
      transactionRunning = false;
      finish();
    }
  }

  /**
   * Handles payment and refund replies. AppUtils.getResultExtras takes the result bundle, and only
   * the request code that matches the current type is accepted: a refund needs the refund code,
   * and every other type needs the payment code. A mismatch throws InvalidResultException and ends
   * as an aborted failure. The parsed statusCode then picks the outcome.
   */
  public final void setTransactionResult(int requestCode, int resultCode, Intent data) {
    try {
      PaymentResult paymentResult2;
      if(transactionType.equals("refund")) {
        Bundle refundResult = AppUtils.getResultExtras(data, resultCode);
        if(requestCode == 0x8dc9) { //request code for VR Terminal Refund
          paymentResult2 = AppUtils.parsePaymentResult(refundResult.getInt("RESPONSE_STATUS"), refundResult);
        } else {
          throw new InvalidResultException("activity result is not encoding a refund result");
        }
      } else {
        Bundle paymentResult = AppUtils.getResultExtras(data, resultCode);
        if(requestCode == 0x8dc5) { //request code for VR Terminal payment
          paymentResult2 = AppUtils.parsePaymentResult(paymentResult.getInt("RESPONSE_STATUS"), paymentResult);
        } else {
          throw new InvalidResultException("activity result is not encoding a payment result");
        }
      }
      PaymentResultCode code = paymentResult2.statusCode;
      AppLogger.warn("VRPayMeActivity.setTransactionResult: Got result: " + code);

      switch (code) {
        case ABORTED:
          // ABORTED and the default case put the status code's string form in front of the aborted
          // message. Every code except SUCCESS ends through finishWithFailure, and UNKNOWN logs
          // first and falls through to the default.
          finishWithFailure(code + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
          break;
        case SUCCESS:
          // The receipt JSON is built before the flag is cleared and the activity finished.
          setResult(RESULT_OK, new Intent().putExtra("successJSON", buildReceiptJson(paymentResult2).toString()));
          transactionRunning = false;
          finish();
          break;
        case COMMUNICATION_FAILURE:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error));
          break;
        case NO_PAYMENT_APP_CONFIGURED:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_not_onboarded));
          break;
        case UNSUPPORTED_PAYMENT_APP_VERSION:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_paymentapp_update_needed));
          break;
        case UNKNOWN:
          AppLogger.wtf("VRPayMeActivity.setTransactionResult: Got result that the LIB-Version is too low!");
        default:
          finishWithFailure(code + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));

      }
    } catch (InvalidResultException e) {
      AppLogger.wtf("VRPayMeActivity.setTransactionResult:" + data);
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
    }
  }

  /**
   * Handles the cancel reply. The MultiListener from AppUtils.parseCancellationResult carries the
   * ResultCode in its target field. Otherwise SUCCESS returns the cancel JSON, and every other
   * code finishes through finishWithFailure.
   */
  public final void setCancelTransactionResult(int requestCode, int resultCode, Intent data) {
    try {
      MultiListener multiListener = AppUtils.parseCancellationResult(requestCode, resultCode, data);
      // A target that is not a ResultCode throws ClassCastException, and a null code throws in the
      // equals call below. Neither is an InvalidResultException, so both reach the catch in
      // onActivityResult.
      ResultCode code = (ResultCode) multiListener.target;
      AppLogger.warn("VRPayMeActivity.setCancelTransactionResult: Got result: " + multiListener);

      // A FAILURE while refundAfterCancel is set does not finish. A refund is started instead,
      // transactionRunning stays true, and the next onActivityResult goes to setTransactionResult.
      if(code.equals(ResultCode.FAILURE) && refundAfterCancel) {
        AppLogger.warn("VRPayMeActivity.setCancelTransactionResult: Cancel failed try refund instead");
        transactionType = "refund";
        // Writing the extra as well means onCreate also sees "refund" if it reads the intent
        // again.
        getIntent().putExtra("transactionType", transactionType);
        performRefund();
        return;
      }

      switch (code) {
        case SUCCESS:
          setResult(RESULT_OK, new Intent().putExtra("successJSON", writeCancelJsonReceipt(multiListener).toString()));
          transactionRunning = false;
          finish();
          break;
        case CANCEL:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
          break;
        case FAILURE:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
          break;
        case COMMUNICATION_FAILED:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error));
          break;
        case NOT_ONBOARDED:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_not_onboarded));
          break;
        case MINIMUM_VERSION_NOT_AVAILABLE:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_paymentapp_update_needed));
          break;
        case UNKNOWN_ERROR_CODE:
          AppLogger.wtf("VRPayMeActivity.setCancelTransactionResult: Got result that the LIB-Version is too low!");
        default:
          finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
      }
    } catch (InvalidResultException e) {
      AppLogger.wtfException("VRPayMeActivity.setCancelTransactionResult failed with: ", e);
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
    }
  }

  /**
   * Builds the cancel success JSON. Only the status code comes from the cancel reply. The amount,
   * PAN and the four other card fields are copied from the stored payment transaction data of the
   * receipt that transaction.referenceReceiptId points to. If that data is not JSON or lacks one
   * of the six keys, JSONObject.get or the constructor throws, and a two-key object with status
   * "error" replaces the result.
   */
  public final JSONObject writeCancelJsonReceipt(MultiListener multiListener) {
    AppLogger.debug("VRPayMeActivity.writeCancelJsonReceipt");

    JSONObject jsonObject = new JSONObject();
    try {
      String timestamp = SystemClock2.getCurrentTime().format(Utility.isoDateTime);
      jsonObject.put("provider", PaymentProvider.VR_PAYME.name().toLowerCase());
      jsonObject.put("status", "success");
      jsonObject.put("timestamp", timestamp);
      jsonObject.put("transactionType", transactionType);
      jsonObject.put("statusCode", multiListener.target);

      Receipt refundedReceipt = Receipt.getById(transaction.referenceReceiptId);
      JSONObject paymentTransactionData = new JSONObject(refundedReceipt.getPaymentTransactionData());
      jsonObject.put("amount", paymentTransactionData.get("amount"));
      jsonObject.put("PAN", paymentTransactionData.get("PAN"));
      jsonObject.put("cardBrand", paymentTransactionData.get("cardBrand"));
      jsonObject.put("userReference", paymentTransactionData.get("userReference"));
      jsonObject.put("cardType", paymentTransactionData.get("cardType"));
      jsonObject.put("terminalTransactionID", paymentTransactionData.get("terminalTransactionID"));


    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.writeCancelJsonReceipt: error while generating the json object: ", e);

      try {
        jsonObject = new JSONObject();
        jsonObject.put("provider", PaymentProvider.VR_PAYME.name().toLowerCase());
        jsonObject.put("status", "error");
      } catch (Exception e2) {
        AppLogger.wtfException("VRPayMeActivity.writeCancelJsonReceipt: error while generating replacement receipt text: ", e2);
        setResult(RESULT_CANCELED, new Intent().putExtra("failureReason", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted)));
        transactionRunning = false;
        finish();
      }
    }

    return jsonObject;
  }

  /**
   * Builds the success JSON for a payment or refund from the PaymentResult. result.amount is in
   * cents and is divided by 100 before formatting, so 1234 becomes 12.34 and is then written with
   * Utility.twoDecimalFormat. On an exception, the same two-key error object as in
   * writeCancelJsonReceipt replaces it.
   */
  public final JSONObject buildReceiptJson(PaymentResult result) {
    AppLogger.debug("VRPayMeActivity.writeJSONReceipt");

    JSONObject jsonObject = new JSONObject();
    try {
      String timestamp = SystemClock2.getCurrentTime().format(Utility.isoDateTime);
      jsonObject.put("provider", PaymentProvider.VR_PAYME.name().toLowerCase());
      jsonObject.put("status", "success");
      jsonObject.put("timestamp", timestamp);
      jsonObject.put("transactionType", transactionType);
      double paymentAmount = result.amount;
      paymentAmount = paymentAmount / 100d;
      jsonObject.put("amount", Utility.twoDecimalFormat.format(paymentAmount));
      jsonObject.put("statusCode", result.statusCode);
      jsonObject.put("PAN", result.pan);
      jsonObject.put("cardBrand", result.cardBrand);
      jsonObject.put("userReference", result.userReference);
      jsonObject.put("terminalTransactionID", result.terminalTransactionId);
      jsonObject.put("cardType", result.cardType);
    } catch (Exception e) {
      AppLogger.wtfException("VRPayMeActivity.writeJsonReceipt: error while generating the json object: ", e);

      try {
        jsonObject = new JSONObject();
        jsonObject.put("provider", PaymentProvider.VR_PAYME.name().toLowerCase());
        jsonObject.put("status", "error");
      } catch (Exception e2) {
        AppLogger.wtfException("VRPayMeActivity.writeJsonReceipt: error while generating replacement receipt text: ", e2);
        setResult(RESULT_CANCELED, new Intent().putExtra("failureReason", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted)));
        transactionRunning = false;
        finish();
      }
    }

    return jsonObject;
  }

  /**
   * Routes every reply by transactionType, so that field has to match the request that is pending.
   * "refund" and unlisted types both reach setTransactionResult, which tells them apart itself. A
   * null transactionType makes the string switch throw. That, and any other runtime exception from
   * the handlers, ends as an aborted failure.
   */
  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    try {

      switch (transactionType) {
        case "terminalEOD":
          setEndOfDayResult(requestCode, resultCode, data);
          break;
        case "cancel":
          setCancelTransactionResult(requestCode, resultCode, data);
          break;
        case "refund":
          setTransactionResult(requestCode, resultCode, data);
          break;
        default:
          setTransactionResult(requestCode, resultCode, data);
      }
    } catch (Exception e) {
      AppLogger.wtf("VRPayMeActivity.onActivityResult:" + data + " " + e);
      finishWithFailure(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted));
    }
  }

  /**
   * Common failure exit. The reason is returned under "failureReason" with RESULT_CANCELED. The
   * static flag is cleared before finish so the next launch can start a request.
   */
  public final void finishWithFailure(String reason) {
    Intent intent = new Intent();
    intent.putExtra("failureReason", reason);
    setResult(RESULT_CANCELED, intent);
    transactionRunning = false;
    finish();
  }

}
