/*
 * Runs a background thread that sends cash-register receipts to a remote digital-receipt service
 * over HTTPS and reports each outcome back through a ResultCallback. Callers start the thread,
 * then queue PushRequest items with addRequest; run takes them one at a time, loads the Receipt
 * and dispatches to the push, mark-printed, cancel or self-test method. Each of these first gets
 * an OAuth2 bearer token from getAccessToken, which keeps one TokenInfo per scope in tokenCache
 * and, based on its timestamps, reuses, refreshes or re-requests it. The push path builds a JSON
 * bill with createBillJson (totals, VAT groups, lines, discounts, fiscal signature data, a
 * rendered PDF) and posts it with sendBillRequest. Each HTTP status code is mapped to a Message2
 * result and logged.
 */
package app.receipts;

import androidx.annotation.NonNull;

import dateformat.DateConstants;

import android.net.Uri;

import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.pepperm.cashbox.demo.R;

import java.net.URLEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.cashbox.data.Certificate2;

import app.db.CommonUtils;

import app.settings3.Country;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;

import app.startup2.AppStartup;

import app.helper.DbUtility;

import device.DeviceSession;

import app.records.RecordHeader;

import json.JsonUtils;

import app.log.AppLogger;

import text.util.StringUtils;

import app.network.NetworkHttpRequest;
import app.network.NetworkManager;

import app.report2.CashRegisterReportUtils;

import payment.driver.PaymentProvider;
import payment.driver.TerminalInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.product.Product;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;

import app.async.ReceiptStatus;

import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;
import auth.TokenInfo;

import static app.files2.Utility.roundTo;

/**
 * One worker thread owns the queue and the token cache, so every network call for this store runs
 * in sequence, in the order requests were queued.
 */
public final class AnybillReceiptWorker extends Thread {
  /**
   * Token scope for bill push, mark-printed and cancel calls; the self-test uses the customer and
   * store scopes below.
   */
  private static final String URL_SCOPE_BILL = "https://ad.anybill.de/vendor/bill offline_access";
  private static final String URL_SCOPE_CUSTOMER = "https://ad.anybill.de/vendor/customer";
  private static final String URL_SCOPE_STORE = "https://ad.anybill.de/vendor/store";
  /**
   * Base of every API path built below, such as the bill, customer and store endpoints.
   */
  private static final String URL_EMPLOYMENT_API = "https://vendor.anybill.de/api/v3";
  private static final String URL_PUSH = URL_EMPLOYMENT_API+"/bill?DisplayTarget=PosDisplay";
  /**
   * Token endpoint used here only for the refresh grant; password grants go through
   * CashRegisterReportUtils.requestAccessTokenWithPassword.
   */
  private static final String URL_TOKEN = "https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor";
  private static final String CLIENT_ID = "YOUR_CLIENT_ID";
  /**
   * Bounded to 20 entries; addRequest uses offer, so a full queue rejects a request at once
   * instead of blocking the caller.
   */
  public final LinkedBlockingQueue<PushRequest> requestQueue = new LinkedBlockingQueue<>(20);
  /**
   * Set by start and checked by addRequest and by the run loop; the loop ends only after this
   * turns false and take returns or is interrupted.
   */
  public final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Maps a scope string to its last TokenInfo; read and written by getAccessToken, which the run
   * loop calls on this worker thread.
   */
  public final HashMap<String, TokenInfo> tokenCache = new HashMap<>();

  /**
   * Credentials for the password grant, sent again whenever no cached token for a scope can be
   * reused or refreshed.
   */
  public final String username;
  public final String password;
  /**
   * Store identifier placed in each bill (cut to 36 characters) and used as the path segment of
   * the store lookup in the self-test.
   */
  public final String storeId;

  /**
   * The constructor does not start the thread; start must be called before addRequest will accept
   * anything.
   */
  public AnybillReceiptWorker(String username, String password, String storeId) {
    super();
    this.username = username;
    this.password = password;
    this.storeId = storeId;
  }

  
  @Override
  public final synchronized void start() {
    // running is set before the thread starts, so an addRequest made right after start returns is
    // accepted and run does not see false and exit at once.
    running.set(true);
    super.start();
  }

  /**
   * Returns true only when the thread is running and the queue had room; false means the request
   * was dropped and its callback will never be called.
   */
  public final boolean addRequest(PushRequest requestData) {
    if(running.get()) {
      // offer does not wait: with 20 requests already queued it returns false.
      return requestQueue.offer(requestData);
    }
    else {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.addRequest: thread is not running.";
      AppLogger.wtfTagged("Speedy", errorMessage);
      return false;
    }
  }

  @Override
  public final void run() {
    while(running.get()) {
      try {
        // Blocks until a request arrives; an interrupt lands in the catch below and the loop
        // checks running again.
        final PushRequest requestData = requestQueue.take();
        // The request's timestamp field is the key used to load the receipt, so the receipt must
        // already be stored when the request is processed.
        final Receipt r = Receipt.getById(requestData.timestamp);
        // Type 1 pushes a bill, 3 marks it printed, 2 cancels it and 10 runs the self-test; any
        // other value is only logged and produces no callback.
        switch(requestData.type) {
          case 1:     doPushRequest(r, requestData.opened, requestData.callback); break;
          case 3:     doMarkPrintedRequest(r, requestData.callback); break;
          case 2:     doMarkCanceledRequest(r, requestData.callback); break;
          case 10:    doSelfTestRequest(requestData.callback); break;
          default:
            AppLogger.wtfTagged(
                "Speedy",
                "DigitalReceiptDriverAnybill.NetworkWorkerThread.run: unknown operation '" + requestData.type + "'."
            );
        }
      }
      catch(InterruptedException ex) {
        // ignore interruption
      }
    }
  }

  /**
   * On success this returns state 0 with the TokenInfo in data. Callers must check both the
   * state and data for null. Failures are logged here; callers pass the Message2 in content on to
   * their callback.
   */
  public final @NonNull DeviceSession getAccessToken(String scope) {
    // A null entry, which also results when an earlier failed result stored no token, sends the
    // call straight to a new password grant.
    TokenInfo cachedToken = tokenCache.get(scope);
    DeviceSession accessToken;
    if(cachedToken==null) {
      // get a new access token
      accessToken = CashRegisterReportUtils.requestAccessTokenWithPassword(
          scope,
          this.username,
          this.password
      );
    }
    else {
      // Both limits are compared with wall-clock milliseconds: before validUntil the token is
      // reused, between validUntil and refreshableUntil it is refreshed, and after that a new
      // password grant is made.
      final long currentTimeMillis = System.currentTimeMillis();
      if(currentTimeMillis<cachedToken.validUntil) {
        // cachedToken is valid
        accessToken = new DeviceSession(0, Message2.frozenInstance, cachedToken);
      }
      else if(currentTimeMillis<cachedToken.refreshableUntil) {
        // cachedToken can be refreshed
        try {
          final Charset charset = StandardCharsets.UTF_8;
          // Form-encoded refresh grant; each value is URL-encoded in UTF-8 so characters such as
          // '+' or '&' in the token or scope cannot break the body.
          final String requestBody = "refresh_token=" + URLEncoder.encode(cachedToken.refreshToken, charset)
              + "&grant_type=refresh_token&client_id="
              + URLEncoder.encode(CLIENT_ID, charset) + "&scope="
              + URLEncoder.encode(scope, charset) + "&response_type=token";
          final HashMap<String, String> headers = new HashMap<>();
          headers.put("Content-Type", "application/x-www-form-urlencoded");
          // Each request in this class calls enableTLS on the target host right before it is sent.
          NetworkManager.getInstance().enableTLS(Uri.parse(URL_TOKEN).getHost(), null, true);
          final NetworkHttpRequest refreshRequest = new NetworkHttpRequest();
          final String response = refreshRequest.requestWithHeaders(URL_TOKEN, NetworkManager.UTF8_CHARSET, requestBody, headers, false, "POST");
          // The status code and body are turned into a DeviceSession whose val is the state, base8
          // the TokenInfo and content a Message2.
          accessToken = CashRegisterReportUtils.parseTokenResponse(refreshRequest.lastResponseCode, response);
        }
        catch (Exception ex) {
          final String errorMessage = "OAuth2Helper.requestRefreshedAccessTokenGrantTypePassword: Failed to create request for access token from '" + URL_TOKEN + "'. "+ex.getClass()+" "+ex.getMessage();
          AppLogger.wtfTagged("Speedy", errorMessage);
          final Message2 responseMessage = Message2.newError();
          responseMessage.setResource(R.string.txt_oAuthErrorUnknown);
          // Any exception while building or sending the refresh gives state 10 with no token,
          // which is not state 2, so no password grant follows.
          accessToken = new DeviceSession(10, responseMessage, null);
        }
        // A refresh that ends in state 2 falls back to a full password grant, so the caller gets a
        // new token instead of the failed refresh result.
        if(accessToken.val==2) {
          // get a new access token
          accessToken = CashRegisterReportUtils.requestAccessTokenWithPassword(
              scope,
              this.username,
              this.password
          );
        }
      }
      else {
        // cachedToken is expired, get a new access token
        accessToken = CashRegisterReportUtils.requestAccessTokenWithPassword(
            scope,
            this.username,
            this.password
        );
      }
    }

    // Every branch above has assigned accessToken by now, so the cache update and logging below
    // cover cached, refreshed and newly requested tokens alike.
    final int state = accessToken.val;
    // Whatever token the result holds is stored, including null on failure, which clears the
    // scope's entry and makes the next call start with a password grant.
    tokenCache.put(scope, (TokenInfo) accessToken.base8);
    if (state!=0) {
      final String errorMessage = StringUtils
          .builderOf(state, "DigitalReceiptDriverAnybill.NetworkWorkerThread.getAccessToken: failed with result ", " ")
          .append(((Message2) accessToken.content).text)
          .toString();
      AppLogger.wtfTagged("Speedy", errorMessage);
    }

    return accessToken;
  }

  /**
   * Deletes the bill stored under the receipt UUID with an HTTP DELETE; only status 204 counts as
   * success and is reported as the shared Message2.frozenInstance.
   */
  public final void doMarkCanceledRequest(@NonNull final Receipt receipt, @NonNull final ResultCallback callback) {
    final DeviceSession accessTokenResult = getAccessToken(URL_SCOPE_BILL);
    final TokenInfo accessToken = (TokenInfo) accessTokenResult.base8;
    // A failed token lookup is reported with the Message2 that getAccessToken put in content, and
    // no request is sent.
    if(accessTokenResult.val!=0 || accessToken==null) {
      callback.onResult((Message2) accessTokenResult.content, receipt.receiptUuid);
      return;
    }

    try {
      final String receiptUuid = receipt.receiptUuid;
      final Uri uri = Uri.parse(URL_EMPLOYMENT_API+"/bill/"+receiptUuid);
      final HashMap<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/json");
      headers.put("Authorization", CashRegisterReportUtils.formatTokenPair(accessToken));

      NetworkManager.getInstance().enableTLS(uri.getHost(), null, true);
      final NetworkHttpRequest pushRequest = new NetworkHttpRequest();
      // The DELETE carries an empty body; the bill is chosen only by the UUID in the path.
      final String response = pushRequest.requestWithHeaders(uri.toString(), NetworkManager.UTF8_CHARSET, "", headers, false, "DELETE");
      final int responseCode = pushRequest.lastResponseCode;
      final Message2 responseMessage;

      if(responseCode==204) {
        responseMessage = Message2.frozenInstance;
      }
      else if(responseCode==401 || responseCode==403) {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: request failed, access token or vendor API user not authorized. "+response;
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.txt_oAuthErrorUnauthorized);
      }
      else if(responseCode==404) {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: request failed, receipt UUID was not found on server. "+response;
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorReceiptNotFound);
      }
      else if(responseCode==444) {    // HTTP 444 is an nginx response code and stands for "Connection Closed Without Response"
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_services_http_444);
      }
      else if(responseCode==503) {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: request failed with code 503, probably due to incorrect certificate fingerprint.";
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
      }
      else {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: request failed with status "+responseCode+". "+response;
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
        responseMessage.appendNewline();
        responseMessage.appendText(responseCode+" "+response);
      }
      callback.onResult(responseMessage, receiptUuid);
    }
    catch (Exception ex) {
      // Exceptions from parsing the URI or sending the request are logged and reported as an
      // internal error, so the callback is still called.
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: error sending DELETE request. "+ex.getClass()+" "+ex.getMessage();
      AppLogger.wtfTagged("Speedy", errorMessage);
      final Message2 responseMessage = Message2.newError();
      responseMessage.appendResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
      callback.onResult(responseMessage, receipt.receiptUuid);
    }
  }

  /**
   * Tells the service that the bill with this receipt UUID was printed, using a POST with an empty
   * body to the bill's printed path; success is status 200 only, where the cancel call expects
   * 204.
   */
  public final void doMarkPrintedRequest(@NonNull final Receipt receipt, @NonNull final ResultCallback callback) {
    final DeviceSession accessTokenResult = getAccessToken(URL_SCOPE_BILL);
    final TokenInfo accessToken = (TokenInfo) accessTokenResult.base8;
    // As in the cancel path, no token means the token error goes to the callback and nothing is
    // sent.
    if(accessTokenResult.val!=0 || accessToken==null) {
      callback.onResult((Message2) accessTokenResult.content, receipt.receiptUuid);
      return;
    }

    try {
      final String receiptUuid = receipt.receiptUuid;
      final Uri uri = Uri.parse(URL_EMPLOYMENT_API+"/bill/"+receiptUuid+"/printed");
      final HashMap<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/json");
      headers.put("Authorization", CashRegisterReportUtils.formatTokenPair(accessToken));

      NetworkManager.getInstance().enableTLS(uri.getHost(), null, true);
      final NetworkHttpRequest pushRequest = new NetworkHttpRequest();
      final String response = pushRequest.requestWithHeaders(uri.toString(), NetworkManager.UTF8_CHARSET, "", headers, false, "POST");
      final int responseCode = pushRequest.lastResponseCode;
      final Message2 responseMessage;

      if(responseCode==200) {
        responseMessage = Message2.frozenInstance;
      }
      else if(responseCode==401 || responseCode==403) {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: request failed, access token or vendor API user not authorized. "+response;
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.txt_oAuthErrorUnauthorized);
      }
      else if(responseCode==404) {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: request failed, receipt UUID was not found on server. "+response;
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorReceiptNotFound);
      }
      else if(responseCode==444) {    // HTTP 444 is an nginx response code and stands for "Connection Closed Without Response"
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_services_http_444);
      }
      else if(responseCode==503) {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: request failed with code 503, probably due to incorrect certificate fingerprint.";
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
      }
      else {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: request failed with status "+responseCode+". "+response;
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
        responseMessage.appendNewline();
        responseMessage.appendText(responseCode+" "+response);
      }
      callback.onResult(responseMessage, receiptUuid);
    }
    catch (Exception ex) {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: error sending POST request. "+ex.getClass()+" "+ex.getMessage();
      AppLogger.wtfTagged("Speedy", errorMessage);
      final Message2 responseMessage = Message2.newError();
      responseMessage.appendResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
      callback.onResult(responseMessage, receipt.receiptUuid);
    }
  }

  /**
   * Builds the bill JSON for a receipt and posts it; openBill is passed through to createBillJson,
   * where it becomes the hospitality-bill flag.
   */
  public final void doPushRequest(
      @NonNull final Receipt receipt,
      final boolean openBill,
      @NonNull final ResultCallback callback
  ) {
    final DeviceSession accessTokenResult = getAccessToken(URL_SCOPE_BILL);
    final TokenInfo accessToken = (TokenInfo) accessTokenResult.base8;
    // The UUID is read before the token check so the same value is passed to every callback,
    // including the token-failure one.
    final String receiptUuid = receipt.receiptUuid;
    if(accessTokenResult.val!=0 || accessToken==null) {
      callback.onResult((Message2) accessTokenResult.content, receiptUuid);
      return;
    }

    try {
      // JSON building can throw, for example through JSONException or while reading fiscal data,
      // and the catch below turns that into an internal error.
      final JSONObject requestData = createBillJson(this.storeId, receipt, openBill);
      final Message2 responseMessage = sendBillRequest(accessToken, requestData.toString());
      callback.onResult(responseMessage, receiptUuid);
    }
     catch (Exception ex) {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doPushRequest: error sending POST request. "+ex.getClass()+" "+ex.getMessage();
      AppLogger.wtfTagged("Speedy", errorMessage);
      final Message2 responseMessage = Message2.newError();
      responseMessage.appendResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
      callback.onResult(responseMessage, receiptUuid);
    }
  }

  /**
   * Static and free of worker state, so it can send an already-built bill body with any valid
   * token; the caller gets a Message2 back instead of a callback.
   */
  public static Message2 sendBillRequest(final TokenInfo accessToken, final String requestData) {
    final Uri uri = Uri.parse(URL_PUSH);
    final HashMap<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("Authorization", CashRegisterReportUtils.formatTokenPair(accessToken));

    NetworkManager.getInstance().enableTLS(uri.getHost(), null, true);
    final NetworkHttpRequest pushRequest = new NetworkHttpRequest();
    final String response = pushRequest.requestWithHeaders(uri.toString(), NetworkManager.UTF8_CHARSET, requestData, headers, false, "POST");
    final int responseCode = pushRequest.lastResponseCode;
    final Message2 responseMessage;

    // Both 200 and 204 count as a successful push.
    if(responseCode==200 || responseCode==204) {
      responseMessage = Message2.frozenInstance;
    }
    else if(responseCode==400) {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: request failed, data invalid.\n"+response;
      AppLogger.wtfTagged("Speedy", errorMessage);
      responseMessage = Message2.newError();
      responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
    }
    else if(responseCode==401 || responseCode==403) {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: request failed, access token or vendor API user not authorized. "+response;
      AppLogger.wtfTagged("Speedy", errorMessage);
      responseMessage = Message2.newError();
      responseMessage.setResource(R.string.txt_oAuthErrorUnauthorized);
    }
    else if(responseCode==404) {
      // A 404 whose body mentions PreGeneratedBill (case-insensitive) means the account does not
      // accept receipt IDs generated on the register; any other 404 is shown as user or store not
      // found.
      if(Utility.containsIgnoreCase(response, "PreGeneratedBill")) {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: request failed, POS generated IDs not enabled for this user. "+response;
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorPosGeneratedIdsDisabled);
      }
      else {
        final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: request failed, user or store not found. "+response;
        AppLogger.wtfTagged("Speedy", errorMessage);
        responseMessage = Message2.newError();
        responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotFound);
      }
    }
    else if(responseCode==409) {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: UUID already exists. "+response;
      AppLogger.errorTagged("Speedy", errorMessage);
      responseMessage = Message2.newWarning();
      responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorDuplicate);
    }
    else if(responseCode==444) {    // HTTP 444 is an nginx response code and stands for "Connection Closed Without Response"
      responseMessage = Message2.newError();
      responseMessage.setResource(R.string.lbl_services_http_444);
    }
    else if(responseCode==503) {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: request failed with code 503, probably due to incorrect certificate fingerprint.";
      // For 503 the message, tagging and logging come from CommonUtils.createRuntimeRequest with
      // the internal-error resource and this log text.
      responseMessage = CommonUtils.createRuntimeRequest(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal, "Speedy", errorMessage);
    }
    else {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: request failed with status "+responseCode+". "+response;
      AppLogger.wtfTagged("Speedy", errorMessage);
      responseMessage = Message2.newError();
      responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
      responseMessage.appendNewline();
      responseMessage.appendText(responseCode+" "+response);
    }
    return responseMessage;
  }

  /**
   * Builds the request body as an object holding storeId and a bill with id, cashRegister, head,
   * data, security and misc sections. Text fields are cut with truncate to the lengths set here.
   * Amounts go through roundTo with 2 decimals for totals and VAT groups and 5 for per-line
   * values. It has side effects: it may fill Product.searchTermsCache and renders a PDF file into
   * the app cache directory.
   */
  public static @NonNull JSONObject createBillJson(
      final @NonNull String storeId,
      final @NonNull Receipt receipt,
      final boolean openBill
  ) throws JSONException {
    final JSONObject requestData = new JSONObject();
    requestData.put("storeId", truncate(36, storeId));
    final JSONObject receiptData = new JSONObject();
    final Country currentCountry = Country.getCurrent();
    // Country.OTHER has no usable ISO code, so "DE" is sent instead; every other country sends its
    // isoAlpha2 value.
    receiptData.put("countryCode", currentCountry==Country.OTHER ? "DE" : currentCountry.isoAlpha2);
    final String billId = receipt.receiptUuid;
    final long receiptId = receipt.receiptId;
    // The bill id is the receipt UUID, the same key used later by the printed and cancel calls.
    receiptData.put("id", billId);

    final JSONObject cashbox = new JSONObject();
    cashbox.put("serialNumber", truncate(256, SettingKey.APP_UUID.getString()));
    cashbox.put("number", Long. toString(SettingKey.CASHBOX_ID.getLong()));
    // The cash-register version is sent as this fixed string, not read from the app.
    cashbox.put("version", "4.4.20");
    receiptData.put("cashRegister", cashbox);

    final JSONObject head = new JSONObject();
    // The numeric receiptId is sent as text in head.id; the receipt number shown to customers goes
    // separately into head.number.
    head.put("id", truncate(128, Long.toString(receiptId)));
    head.put("number", truncate(128, receipt.getReceiptNumber()));
    head.put("date", Utility.formatDateTimeOrNull(receipt.receiptDateTime, DateConstants.DATE_TIME_FORMAT, false));
    receiptData.put("head", head);

    final JSONObject data = new JSONObject();
    data.put("currency", AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getString(), true));
    data.put("fullAmountInclVat", Utility.roundTo(receipt.getAmountSumGross(), 2));

    // Terminal data is resolved from the stored payment transaction data before the payment method
    // is checked, so this lookup runs for cash receipts too.
    final TerminalInfo terminalInfo = PaymentProvider.fromTransactionData(receipt.getPaymentTransactionData()).driver.getTransactionData(receipt.getPaymentTransactionData());
    final JSONArray paymentTypes = new JSONArray();
    final JSONObject paymentType = new JSONObject();
    // Only one payment entry is ever sent; its amount is the amount given, rounded, not the
    // receipt total.
    paymentType.put("name", truncate(50, receipt.getPaymentMethod(true)));
    paymentType.put("amount", Utility.roundTo(receipt.getAmountGiven(), 2));
    {
      String paymentMethodType;
      final JSONObject paymentDetails;
      final JSONObject paymentTypeExtension = new JSONObject();
      final PaymentMethod paymentMethod =  PaymentMethod.findByName(receipt.getPaymentMethod(false), false);

      // The extension type is Cash with given and returned amounts for cash methods, CardPayment
      // with terminal fields when terminal data exists, and Miscellaneous without details for all
      // else.
      if(paymentMethod.isCash()) {
        paymentMethodType = "Cash";
        paymentDetails = new JSONObject();
        paymentDetails.put("amountGiven", receipt.getAmountGiven());
        paymentDetails.put("amountReturned", receipt.amountChange);
        paymentTypeExtension.put("paymentDetails", paymentDetails);
      }
      else if(terminalInfo!=null) {
        paymentMethodType = "CardPayment";
        paymentDetails = new JSONObject();
        // Terminal fields are mapped one to one: token to terminalId, timestamp to
        // terminalDateTime, merchantId to traceNumber, description to cardPan (23 characters) and
        // config to cardSequenceNumber.
        paymentDetails.put("terminalId", truncate(30, terminalInfo.token));
        paymentDetails.put(
            "terminalDateTime",
            Utility.formatDateTimeOrNull(new time.DateTime(terminalInfo.timestamp), DateConstants.DATE_TIME_FORMAT, false)
        );
        paymentDetails.put("traceNumber", terminalInfo.merchantId);
        paymentDetails.put("cardPan", truncate(23, terminalInfo.description));
        paymentDetails.put("cardSequenceNumber", terminalInfo.config);
        paymentTypeExtension.put("paymentDetails", paymentDetails);
      }
      else {
        paymentMethodType = "Miscellaneous";
      }
      paymentTypeExtension.put("type", paymentMethodType);
      paymentType.put("extension:anybill", paymentTypeExtension);
    }
    paymentTypes.put(paymentType);
    data.put("paymentTypes", paymentTypes);

    {
      // Three parallel sums keyed by roundTo(taxPercentage, 2): gross, net and tax per rate. For
      // example two 19.0 positions with gross 11.90 and 5.95, net 10.00 and 5.00 and tax 1.90 and
      // 0.95 give one group of 17.85, 15.00 and 2.85.
      final HashMap<Double, Double> vatAmountInclVatOfRate = new HashMap<>();
      final HashMap<Double, Double> vatAmountExclVatOfRate = new HashMap<>();
      final HashMap<Double, Double> vatAmountsOfRate = new HashMap<>();
      final JSONArray vatAmounts = new JSONArray();

      // All positions that getPositions returns feed these sums; the status filter used for the
      // lines further down is not applied here.
      for(ReceiptPosition pos: receipt.getPositions()) {
        double vatPercentage = roundTo(pos.taxPercentage, 2);
        Double vatAmountInclVat = vatAmountInclVatOfRate.get(vatPercentage);
        if(vatAmountInclVat==null) {
          vatAmountInclVat = 0.0;
        }
        vatAmountInclVat += pos.getSalesTotalGross();
        vatAmountInclVatOfRate.put(vatPercentage, vatAmountInclVat);

        Double vatAmountExclVat = vatAmountExclVatOfRate.get(vatPercentage);
        if(vatAmountExclVat==null) {
          vatAmountExclVat = 0.0;
        }
        vatAmountExclVat += pos.getSalesTotalNet();
        vatAmountExclVatOfRate.put(vatPercentage, vatAmountExclVat);

        Double vatAmount = vatAmountsOfRate.get(vatPercentage);
        if(vatAmount==null) {
          vatAmount = 0.0;
        }
        vatAmount += pos.getTaxTotal();
        vatAmountsOfRate.put(vatPercentage, vatAmount);
      }

      // The rate keys were put into all three maps in the same iteration, so each lookup here
      // finds the matching sum; the output order follows HashMap iteration and is not sorted by
      // rate.
      for(Map.Entry<Double, Double> vatEntry: vatAmountsOfRate.entrySet()) {
        final Double vatPercentage = vatEntry.getKey();
        final JSONObject vatAmount = new JSONObject();
        vatAmount.put("percentage", vatPercentage);

        Double vatAmountInclVat = vatAmountInclVatOfRate.get(vatPercentage);
        if(vatAmountInclVat==null) {
          vatAmountInclVat = 0.0;
        }
        vatAmount.put("inclVat", Utility.roundTo(vatAmountInclVat, 2));

        Double vatAmountExclVat = vatAmountExclVatOfRate.get(vatPercentage);
        if(vatAmountExclVat==null) {
          vatAmountExclVat = 0.0;
        }
        vatAmount.put("exclVat", Utility.roundTo(vatAmountExclVat, 2));

        Double vatValue = vatEntry.getValue();
        if(vatValue==null) {
          vatValue = 0.0;
        }
        vatAmount.put("vat", Utility.roundTo(vatValue, 2));
        vatAmounts.put(vatAmount);
      }
      data.put("vatAmounts", vatAmounts);
    }

    final JSONArray lines = new JSONArray();
    for(ReceiptPosition pos: receipt.getPositions()) {
      // Cancelled and deleted positions get no line in the bill.
      if(pos.status == ReceiptStatus.CANCELED || pos.status == ReceiptStatus.DELETED) {
        continue;
      }
      long posId = pos.receiptPosId;

      // position type 3 is a pure text line
      if(pos.posType!=3) {
        final JSONObject line = new JSONObject();
        line.put("text", truncate(100, pos.getPosTextShort()));
        // Item lines allow 1028 characters of memo text, while text-only lines below are cut to
        // 512.
        line.put("additionalText", truncate(1028, pos.getMemoText()));

        {
          final JSONArray vatAmounts = new JSONArray();
          final JSONObject vatAmount = new JSONObject();
          // Each line carries its own single-rate VAT entry with gross, net and tax at 5 decimals,
          // besides the grouped totals above.
          vatAmount.put("percentage", roundTo(pos.taxPercentage, 2));
          vatAmount.put("inclVat", roundTo(pos.getSalesTotalGross(), 5));
          vatAmount.put("exclVat", roundTo(pos.getSalesTotalNet(), 5));
          vatAmount.put("vat", roundTo(pos.getTaxTotal(), 5));

          vatAmounts.put(vatAmount);
          line.put("vatAmounts", vatAmounts);
        }
        line.put("fullAmountInclVat", roundTo(pos.getSalesTotalGross(), 5));

        {
          final Product product = Product.getById(pos.productId);
          final JSONObject item = new JSONObject();
          // Products without number lines are identified by their numeric productId; otherwise the
          // first entry of searchTermsCache is used.
          if(product.getNumberLines().isEmpty()) {
            item.put("number", truncate(50, Long.toString(product.productId)));
          }
          else {
            // The cache is filled lazily from productNumber split on newlines, so "A1\nB2" gives
            // item number "A1"; the fill also stays on the Product object for later calls.
            if((product.searchTermsCache == null) && (product.productNumber.length() > 0)) {
              product.searchTermsCache = product.productNumber.trim().split("\n");
            }
            item.put("number", truncate(50, product.searchTermsCache[0]));
          }
          item.put("quantity", roundTo(pos.quantity, 5));
          item.put("pricePerUnit", roundTo(pos.getSalesPriceGross(), 5));
          {
            final JSONObject itemExtension = new JSONObject();
            itemExtension.put("customQuantityMeasure", pos.getQuantityUnit());
            item.put("extension:anybill", itemExtension);
          }
          line.put("item", item);
        }

        {
          final JSONObject lineExtension = new JSONObject();
          // sequenceNumber is the position's own id, giving text lines and item lines one shared
          // ordering key.
          lineExtension.put("sequenceNumber", posId);
          // getBasePriceGross(false) is the line amount before discounts, while fullAmountInclVat
          // above is the gross sales total after them.
          lineExtension.put("fullAmountInclVatBeforeDiscounts", roundTo(pos.getBasePriceGross(false), 5));

          final JSONArray discounts = new JSONArray();
          // Each discount sub-position is listed with its own VAT split: inclVat is the discounted
          // amount, exclVat the discount amount, and vat their difference, so 1.19 and 1.00 give
          // vat 0.19.
          for(ReceiptPositionDiscount discountPosition: pos.getSubPositions()) {
            final JSONObject discount = new JSONObject();
            discount.put("discountId", discountPosition.discountId);

            {
              final JSONArray vatAmounts = new JSONArray();
              final JSONObject vatAmount = new JSONObject();
              vatAmount.put("percentage", roundTo(discountPosition.getPosition().taxPercentage, 2));
              vatAmount.put("inclVat", roundTo(discountPosition.getDiscountedAmount(), 5));
              vatAmount.put("exclVat", roundTo(discountPosition.getDiscountAmount(), 5));
              vatAmount.put("vat", roundTo(discountPosition.getDiscountedAmount() - discountPosition.getDiscountAmount(), 5));

              vatAmounts.put(vatAmount);
              discount.put("vatAmounts", vatAmounts);
            }
            discount.put("fullAmountInclVat", roundTo(discountPosition.getDiscountedAmount(), 5));
            discounts.put(discount);
          }
          lineExtension.put("discounts", discounts);
          // isReturn is written only for negative quantities; for other lines the key is absent
          // rather than false.
          if(pos.quantity<0.0) {
            lineExtension.put("isReturn", true);
          }
          lineExtension.put("type", "Default");
          line.put("extension:anybill", lineExtension);
        }
        lines.put(line);
      }
      else {
        {
          // Text lines have no amounts, VAT or item, only text, memo and the Text type.
          final JSONObject line = new JSONObject();
          line.put("text", truncate(100, pos.getPosTextShort()));
          line.put("additionalText", truncate(512, pos.getMemoText()));
          final JSONObject lineExtension = new JSONObject();
          lineExtension.put("sequenceNumber", posId);
          lineExtension.put("type", "Text");
          line.put("extension:anybill", lineExtension);
          lines.put(line);
        }
      }
    }
    data.put("lines", lines);

    {
      final JSONObject dataExtension = new JSONObject();
      // Collects the distinct discounts of the whole receipt keyed by discountId, leaving out
      // discountType 1; when several positions share an id, the sub-position seen last supplies
      // the amounts.
      final HashMap<Long, ReceiptPositionDiscount> discounts = new HashMap<>();
      for(ReceiptPosition pos: receipt.getPositions()) {
        for(ReceiptPositionDiscount discount: pos.getSubPositions()) {
          if(discount.discountType!=1) {
            discounts.put(discount.discountId, discount);
          }
        }
      }

      final JSONArray discountsArray = new JSONArray();
      for(ReceiptPositionDiscount discount: discounts.values()) {
        final JSONObject discountObject = new JSONObject();
        // Each receipt-level discount is sent as a percentage, with its value from the discount's
        // percentage field rounded to 2 decimals.
        discountObject.put("id", truncate(64, Long.toString(discount.discountId)));
        discountObject.put("name", truncate(64, discount.text));
        discountObject.put("value", roundTo(discount.percentage, 2));
        discountObject.put("type", "Percentage");

        {
          final JSONArray vatAmounts = new JSONArray();
          final JSONObject vatAmount = new JSONObject();
          vatAmount.put("percentage", roundTo(discount.getPosition().taxPercentage, 2));
          vatAmount.put("inclVat", roundTo(discount.getDiscountedAmount(), 5));
          vatAmount.put("exclVat", roundTo(discount.getDiscountAmount(), 5));
          vatAmount.put("vat", roundTo(discount.getDiscountedAmount() - discount.getDiscountAmount(), 5));

          vatAmounts.put(vatAmount);
          discountObject.put("vatAmounts", vatAmounts);
        }
        // This total is rounded to 2 decimals, whereas the per-line discount totals above use 5.
        discountObject.put("fullAmountInclVat", roundTo(discount.getDiscountedAmount(), 2));

        discountsArray.put(discountObject);
      }
      dataExtension.put("discounts", discountsArray);

      {
        // Sums quantity times getBasePriceGross(true) over positions that are not cancelled, so 2
        // × 3.50 plus 1 × 1.20 gives 8.20; deleted positions are still counted here, unlike in the
        // lines list.
        double fullAmount = 0.0;
        for(ReceiptPosition pos: receipt.getPositions()) {
          if(pos.status==ReceiptStatus.CANCELED) {
            continue;
          }
          fullAmount += pos.quantity * pos.getBasePriceGross(true);
        }
        dataExtension.put("fullAmountInclVatBeforeDiscounts", roundTo(fullAmount, 5));
      }
      dataExtension.put("tip", roundTo(receipt.getAmountTip(), 5));
      data.put("extension:anybill", dataExtension);
    }
    receiptData.put("data", data);

    {
      // signature status 101 marks a signing failure
      boolean failure = receipt.signatureStatus==101;
      // The country is read again here; the fiscal section depends on it, with Germany sending TSE
      // data, Austria sending RKSV data and all others sending none.
      final Country country = Country.getCurrent();
      final JSONObject securityObject = new JSONObject();
      final JSONObject fiscalizationObject = new JSONObject();
      final boolean fiscalizationIsRequired;

      if(country==Country.GERMANY) {
        fiscalizationObject.put("type", "Tse");
        // In Germany a fiscal block is always required, even when the signature failed and no
        // signature fields can be filled.
        fiscalizationIsRequired = true;
        if (!failure) {
          try {
            // Certificate and signature are stored as JSON text; any missing key makes getString
            // throw, which is caught below and sets failure.
            final Certificate2 certificate = Certificate2.findById(receipt.certificateId);
            final JSONObject signatureData = new JSONObject(receipt.getSignature());
            final JSONObject certificateData = new JSONObject(certificate.certificate);

            // When certificateSerialNumber is empty the cardSerialNumber is converted by
            // compressString and shown as hex; otherwise cardSerialNumber is used as it is.
            String cardSn = certificate.certificateSerialNumber.isEmpty() ? Utility.bytesToHex(Utility.compressString(certificate.cardSerialNumber, false)) : certificate.cardSerialNumber;
            String signatureAlgorithm = signatureData.getString("signatureAlgorithm");
            String certificateBase64 = certificateData.getString("certificateBase64");
            String timestampStart = signatureData.getString("startTimestamp");
            String timestampEnd = signatureData.getString("finishTimestamp");
            String transactionNumber = signatureData.getString("transactionNumber");
            String signatureNumber = signatureData.getString("signatureCounter");
            String signature = signatureData.getString("signature");

            fiscalizationObject.put("serialNumber", truncate(64, cardSn));
            fiscalizationObject.put("signatureAlgorithm", signatureAlgorithm);
            fiscalizationObject.put("logTimeFormat", truncate(100, "unixTime"));
            fiscalizationObject.put("certificate", truncate(10000, certificateBase64));
            fiscalizationObject.put("timestampStart", timestampStart);
            fiscalizationObject.put("timestampEnd", timestampEnd);
            fiscalizationObject.put("transactionNumber", transactionNumber);
            fiscalizationObject.put("signatureNumber", signatureNumber);
            fiscalizationObject.put("signature", signature);
            final JSONObject fiscalizationExtension = new JSONObject();
            // getPrintData(1) supplies the inspection QR content that is also used in the Austrian
            // branch.
            fiscalizationExtension.put("posInspectionQrData", receipt.getPrintData(1));
            fiscalizationObject.put("extension:anybill", fiscalizationExtension);
          } catch (Exception ex) {
            final String logMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.createSecurityObject: Could not assemble TSE information. ";
            StringUtils.logException(ex, new StringBuilder(logMessage), " ", "Speedy");
            // Fields put before the exception stay in fiscalizationObject, and it is still
            // attached below because required is true; failure tells the server the data is
            // incomplete.
            failure = true;
          }
        }
      }
      else if(country==Country.AUSTRIA) {
        // In Austria a signature status of -1 means no fiscal block is required, so nothing is
        // filled and only the extension flags are sent.
        fiscalizationIsRequired = receipt.signatureStatus!=-1;
        fiscalizationObject.put("type", "Rksv");
        if (!failure && fiscalizationIsRequired) {
          try {
            String dataUrl = receipt.getPrintData(1);
            fiscalizationObject.put("posInspectionQrData", truncate(1024, dataUrl));
            final RecordHeader transactionNumber = RecordHeader.parse(receipt.getSignature());
            // RecordHeader.parse can return null, in which case transactionNumber is left out and
            // the rest is still sent.
            if(transactionNumber!=null) {
              fiscalizationObject.put("transactionNumber", transactionNumber.value);
            }

            final JSONObject erstOnlineIdData = new JSONObject();
            erstOnlineIdData.put("displayName", "Kassen-ID");
            erstOnlineIdData.put("value", Long.toString(receipt.cashboxId));

            final JSONObject additionalData = new JSONObject();
            additionalData.put("kassen-ID", erstOnlineIdData);

            fiscalizationObject.put("additionalData", additionalData);
          }
          catch(Exception ex) {
            final String logMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.createSecurityObject: Could not assemble RKSV information. ";
            StringUtils.logException(ex, new StringBuilder(logMessage), " ", "Speedy");
            failure = true;
          }
        }
      }
      else {
        fiscalizationIsRequired = false;
      }

      // The fiscal block is attached only when required, but the extension with the failure and
      // required flags is always sent, so other countries report failure from status 101 too.
      if(fiscalizationIsRequired) {
        securityObject.put("fiscalization", fiscalizationObject);
      }

      {
        final JSONObject securityObjectExtension = new JSONObject();
        securityObjectExtension.put("failure", failure);
        securityObjectExtension.put("required", fiscalizationIsRequired);
        securityObject.put("extension:anybill", securityObjectExtension);
      }
    
      receiptData.put("security", securityObject);
    }

    {
      final JSONObject miscObject = new JSONObject();
      // Footer text comes from settings, not from the receipt, and is cut to 4096 characters.
      miscObject.put("footerText", truncate(4096, SettingKey.FOOTER_TEXT.getString()));
      final JSONArray additionalReceipts = new JSONArray();

      {
        // Stays empty unless the PDF is rendered and read, and an empty value leaves
        // additionalReceipts as an empty array.
        String receiptPdfBase64 = "";
        // The file goes into the app cache directory under a sanitized name built from the receipt
        // id, so a later push of the same receipt writes the same file again.
        final File pdfFile = new File(
            DbUtility.appContext.getCacheDir(),
            FileHelper.sanitizeFileName("receipt_"+receiptId)+".pdf"
        );
        final PdfPrinterConfig pdfPrinter = new PdfPrinterConfig();
        pdfPrinter.type = "file";
        pdfPrinter.directory = pdfFile.getParent();
        pdfPrinter.filename = pdfFile.getName();
        // The second argument is true when the receipt is still OPEN; the result is read right
        // after from the static PrintManager2.lastStatus, so nothing may print in between.
        PrintManager2.printToPdf(receipt, receipt.status==ReceiptStatus.OPEN, pdfPrinter, false);
        if(PrintManager2.lastStatus.isInfo()) {
          try {
            final byte[] pdfBytes;
            final byte[] buffer = new byte[1024];
            int bytesRead;
            try (
                final FileInputStream inputStream = new FileInputStream(pdfFile);
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ) {
              // Reads the file in 1024-byte chunks until read returns -1, collecting all bytes in
              // memory before they are converted.
              bytesRead = inputStream.read(buffer, 0, buffer.length);
              while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer, 0, buffer.length);
              }
              outputStream.flush();
              pdfBytes = outputStream.toByteArray();
            }
            // The raw PDF bytes become the content string through Utility.decompressString with
            // false.
            receiptPdfBase64 = Utility.decompressString(pdfBytes, false);
          }
          catch (Exception ex) {
            // Read or conversion errors are only logged; the bill is still sent without the PDF
            // attachment.
            final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.createReceiptPdf: Could not create PDF file. ";
            StringUtils.logException(ex, new StringBuilder(errorMessage), " ", "Speedy");
          }
        }
        else {
          AppLogger.wtfTagged("Speedy", "DigitalReceiptDriverAnybill.NetworkWorkerThread.createReceiptPdf: Could not create PDF file. " + PrintManager2.lastStatus.text);
        }

        if(!receiptPdfBase64.isEmpty()) {
          final JSONObject additionalPdf = new JSONObject();
          additionalPdf.put("type", "BasicReceipt");
          additionalPdf.put("contentType", truncate(40, "application/pdf"));
          additionalPdf.put("content", receiptPdfBase64);
          // When present the PDF is the only additional receipt and is marked primary, not as a
          // print buffer.
          additionalPdf.put("isPrimaryReceipt", true);
          additionalPdf.put("isPrintBuffer", false);
          additionalReceipts.put(additionalPdf);
        }
      }
      miscObject.put("additionalReceipts", additionalReceipts);
      final JSONObject miscObjectExtension = new JSONObject();
      // The openBill flag from the push request becomes isHospitalityBill here and is not used
      // anywhere else in the bill.
      miscObjectExtension.put("isHospitalityBill", openBill);
      miscObject.put("extension:anybill", miscObjectExtension);

      receiptData.put("misc", miscObject);
    }

    requestData.put("bill", receiptData);
    return requestData;
  }

  /**
   * Checks the account in two stages: a customer-scope token and the activated endpoint, then a
   * store-scope token and the store lookup for storeId. Any failure in the first stage ends the
   * test with that message; only the store result is reported on success. Every callback gets an
   * empty UUID because no receipt is involved.
   */
  public final void doSelfTestRequest(@NonNull final ResultCallback callback) {
    try {
      final DeviceSession accessTokenResult = getAccessToken(URL_SCOPE_CUSTOMER);
      final TokenInfo accessToken = (TokenInfo) accessTokenResult.base8;
      if(accessTokenResult.val != 0 || accessToken == null) {
        callback.onResult((Message2) accessTokenResult.content, "");
        return;
      }

      {
        final HashMap<String, String> originalHeaders = new HashMap<>();
        originalHeaders.put("Content-Type", "application/json");
        originalHeaders.put("Accept", "application/json");
        originalHeaders.put("Authorization", CashRegisterReportUtils.formatTokenPair(accessToken));
        final Uri uri = Uri.parse(URL_EMPLOYMENT_API+"/customer/activated");

        NetworkManager.getInstance().enableTLS(uri.getHost(), null, true);
        final NetworkHttpRequest endpointRequest = new NetworkHttpRequest();
        final String response = endpointRequest.requestWithHeaders(uri.toString(), NetworkManager.UTF8_CHARSET, "", originalHeaders, false, "GET");
        final int responseCode = endpointRequest.lastResponseCode;
        final Message2 responseMessage;

        if(responseCode==200) {
          // A 200 body is parsed as JSON, so a body that is not JSON throws and is reported by the
          // outer catch as an internal error.
          final JSONObject responseDataJson = new JSONObject(response);
          String userActivated = JsonUtils.getStringOrDefault(responseDataJson, "type", "");
          // Only the type value "activated" passes; a missing type defaults to an empty string and
          // is shown as user not activated.
          if("activated".equals(userActivated)) {
              responseMessage = Message2.newInfo();
              responseMessage.setResource(R.string.txt_transmissionSuccess);
          }
          else {
            responseMessage = Message2.newError();
            responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotActivated);
          }
        }
        else if(responseCode==401 || responseCode==403) {
          final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: request failed, access token or vendor API user not authorized. "+response;
          AppLogger.wtfTagged("Speedy", errorMessage);
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.txt_oAuthErrorUnauthorized);
        }
        else if(responseCode==444) {    // HTTP 444 is an nginx response code and stands for "Connection Closed Without Response"
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.lbl_services_http_444);
        }
        else if(responseCode==503) {
          final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: request failed with code 503, probably due to incorrect certificate fingerprint.";
          AppLogger.wtfTagged("Speedy", errorMessage);
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
        }
        else {
          final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: request failed with status "+responseCode+". "+response;
          AppLogger.wtfTagged("Speedy", errorMessage);
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
          responseMessage.appendNewline();
          responseMessage.appendText(responseCode+" "+response);
        }

        // An info message means the first stage passed and is not sent; the test goes on with the
        // store check.
        if(responseMessage.isError()) {
          callback.onResult(responseMessage, "");
          return;
        }
      }

      // The store endpoint needs its own scope, so a second token is fetched and cached under that
      // scope.
      final DeviceSession storeAccessTokenResult = getAccessToken(URL_SCOPE_STORE);
      final TokenInfo storeAccessToken = (TokenInfo) storeAccessTokenResult.base8;
      if(storeAccessTokenResult.val != 0 || storeAccessToken == null) {
        callback.onResult((Message2) storeAccessTokenResult.content, "");
        return;
      }

      {
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Authorization", CashRegisterReportUtils.formatTokenPair(storeAccessToken));
        final Uri uri = Uri.parse(URL_EMPLOYMENT_API + "/store/"+this.storeId);

        NetworkManager.getInstance().enableTLS(uri.getHost(), null, true);
        final NetworkHttpRequest storeRequest = new NetworkHttpRequest();
        final String response = storeRequest.requestWithHeaders(uri.toString(), NetworkManager.UTF8_CHARSET, "", headers, false, "GET");
        final int responseCode = storeRequest.lastResponseCode;
        final Message2 responseMessage;

        // A 200 answer is enough here; the store data in the body is not read.
        if(responseCode==200) {
          responseMessage = Message2.newInfo();
          responseMessage.setResource(R.string.txt_transmissionSuccess);
        }
        else if(responseCode==401 || responseCode==403) {
          final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: request failed, access token or vendor API user not authorized. "+response;
          AppLogger.wtfTagged("Speedy", errorMessage);
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.txt_oAuthErrorUnauthorized);
        }
        else if(responseCode==404) {
          final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: request failed, storeId was not found on server. "+response;
          AppLogger.wtfTagged("Speedy", errorMessage);
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotFound);
        }
        else if(responseCode==444) {    // HTTP 444 is an nginx response code and stands for "Connection Closed Without Response"
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.lbl_services_http_444);
        }
        else if(responseCode==503) {
          final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: request failed with code 503, probably due to incorrect certificate fingerprint.";
          AppLogger.wtfTagged("Speedy", errorMessage);
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
        }
        else {
          final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: request failed with status "+responseCode+". "+response;
          AppLogger.wtfTagged("Speedy", errorMessage);
          responseMessage = Message2.newError();
          responseMessage.setResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
          responseMessage.appendNewline();
          responseMessage.appendText(responseCode+" "+response);
        }
        callback.onResult(responseMessage, "");
      }
    }
    catch (Exception ex) {
      final String errorMessage = "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: error sending POST request. "+ex.getClass()+" "+ex.getMessage();
      AppLogger.wtfTagged("Speedy", errorMessage);
      final Message2 responseMessage = Message2.newError();
      responseMessage.appendResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
      callback.onResult(responseMessage, "");
    }
  }

  /**
   * Returns at most maxLength characters: a 40-character text with maxLength 36 gives its first
   * 36, and a shorter text is returned as it is.
   */
  public static String truncate(final int maxLength, final @NonNull String text) {
    // When the length equals maxLength, substring still takes the whole text, so the result has
    // the same content.
    if(maxLength <= text.length()) {
      return text.substring(0, maxLength);
    }
    else {
      return text;
    }
  }
}
