/*
 * Implements TseDriverApi by sending each TSE operation as a JSON request to a remote signing
 * server over HTTPS, then mapping the reply into Message2, TseInfo or TseTransaction results. Most
 * operations build a data object with an action name, a client ID, local and UTC timestamps and
 * the stored PIN and PUK, then hand it to callSpeedyServer. callSpeedyServer wraps the object in a
 * meta/data envelope, POSTs it and parses the reply. Each call records its outcome in the shared
 * deviceStatus field, which callers read afterwards, and returns the reply's data part for field
 * extraction. The credentials come only from startup, so calls made before it send empty strings.
 * The IP address the server reports is cached and tried before the configured address.
 */
package com.brideto.cashbox.model.devices.tse;

import android.os.CancellationSignal;
import android.os.StrictMode;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.smartcards.ApduChannel;
import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.model.tse2.TseTransaction;
import app.network.NetworkManager;
import app.ui.helpers.AppUtils;

import java.nio.file.Path;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class TSEDriver_SpeedyServer extends DeviceDriver implements TseDriverApi {
  /**
   * Appended to a host that contains no colon. An empty configured address therefore becomes
   * exactly this string, which the connection-error handler checks for.
   */
  private static final String DEFAULT_PORT = ":8180";
  /**
   * These are the exact PUK and PIN lengths that startup enforces. Each value is also put in place
   * of "$1" in the matching error text.
   */
  private static final int LENGTH_OF_PUK = 6;
  private static final int LENGTH_OF_PIN = 5;
  /**
   * The 2000 ms connect timeout limits how long an unreachable host blocks before callSpeedyServer
   * can fall back from the cached IP to the configured address. The read timeout gives the server
   * up to 30000 ms to answer.
   */
  private static final int CONNECT_TIMEOUT_MILLIS = 2000;
  private static final int READ_TIMEOUT_MILLIS = 30000;

  private ApduChannel smartcardReader;

  /**
   * Holds the outcome of the latest request or local failure. Every request path overwrites it,
   * and the Message2-returning operations hand back this field itself after their call.
   */
  protected Message2 deviceStatus = new Message2();
  /**
   * Agent name, version name and version code from the meta block of the last parsed reply. They
   * keep their earlier values when a call fails before meta is read.
   */
  private String serverText = "";
  private String serverVersionName = "";
  private int serverVersionCode = 0;

  /**
   * Credentials sent with requests. Only startup assigns them, after checking their lengths, so
   * before startup they go out as empty strings.
   */
  private String clientID = "";
  private String pin = "";
  private String puk = "";
  /**
   * The IPv4 address the server last reported for itself, or null. callSpeedyServer tries it
   * before the configured device address.
   */
  private String ipAdressCached = null;
  /**
   * Set only when a startup request ends with an info status. Every failure path in the HTTP call
   * clears it, so the next startup call contacts the server again.
   */
  private boolean isTseServerStartedUp = false;

  public TSEDriver_SpeedyServer(String useDebugMode) {
    super(useDebugMode);
  }

  @Override
  public void shutdown() {
    // nothing to do
  }

  @Override
  public Message2 getDeviceStatus() {
    // The status text gets server agent and version name put in front of it. Both are empty
    // strings until a reply's meta block has been read.
    Message2 message = deviceStatus.copy();
    message.prependText(serverText + " " + serverVersionName);
    return message;
  }

  @Override
  public Message2 changePIN(String oldPin, String newPin, String puk) {
    JSONObject tseRequest = new JSONObject();
    try {
      tseRequest.put("action", "changePIN");
      tseRequest.put("clientID", clientID);
      tseRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
      tseRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
      // Here puk is the parameter, which shadows the stored field, so the caller's PUK is sent
      // rather than the one saved by startup.
      tseRequest.put("puk", puk);
      tseRequest.put("pin", oldPin);
      tseRequest.put("pinNew", newPin);
    } catch (JSONException e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
      return deviceStatus;
    }
    // The reply data is discarded. Success or failure is read only from deviceStatus, which
    // callSpeedyServer has set.
    callSpeedyServer(tseRequest);
    return deviceStatus;
  }

  @Override
  public Message2 changePUK(String oldPuk, String newPuk) {
    JSONObject tseRequest = new JSONObject();
    try {
      tseRequest.put("action", "changePUK");
      tseRequest.put("clientID", clientID);
      tseRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
      tseRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
      tseRequest.put("pin", pin);
      tseRequest.put("puk", oldPuk);
      tseRequest.put("pukNew", newPuk);
    } catch (JSONException e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
      return deviceStatus;
    }
    callSpeedyServer(tseRequest);
    return deviceStatus;
  }

  @Override
  public TseInfo getInfo() {
    JSONObject tseRequest = new JSONObject();
    try {
      tseRequest.put("action", "getInfo");
      tseRequest.put("clientID", clientID);
      tseRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
      tseRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
      tseRequest.put("puk", puk);
      tseRequest.put("pin", pin);
    } catch (JSONException e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
      return new TseInfo(deviceStatus.copy());
    }
    // The first request is the info query. An error status stops here and returns a TseInfo built
    // from deviceStatus.copy().
    JSONObject response = callSpeedyServer(tseRequest);
    if(deviceStatus.isError()) {
      return new TseInfo(deviceStatus.copy());
    }

    // A success or warning status can still arrive without a data object, because callSpeedyServer
    // returns the reply's data field, which is optional.
    if(response == null) {
      Message2 errorMessage = Message2.newError();
      errorMessage.setText("No server response");
      return new TseInfo(errorMessage);
    }

    JSONObject certRequest = new JSONObject();
    try {
      certRequest.put("action", "getCertificate");
      certRequest.put("clientID", clientID);
      certRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
      certRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
      certRequest.put("puk", puk);
      certRequest.put("pin", pin);
    } catch (JSONException e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
      return new TseInfo(deviceStatus.copy());
    }
    // A second request for the certificate. Its reply only feeds certificateBase64, which defaults
    // to null.
    JSONObject certResponse = callSpeedyServer(certRequest);


    try {
      Message2 message = Message2.newInfo();
      // The message type comes from the data's msgType name and defaults to SUCCESS. It is
      // separate from the meta msgType already turned into deviceStatus.
      message.setTypeByName(AppUtils.getStringOrDefault(response, "msgType", "SUCCESS"));
      message.setText(AppUtils.getStringOrDefault(response, "msgText", ""));

      String tseManufacturer = AppUtils.getStringOrDefault(response, "tseManufacturer", "Swissbit");
      String tseDescription = AppUtils.getStringOrDefault(response, "tseDescription", "");
      String tseDirectoryPath = AppUtils.getStringOrDefault(response, "tseDirectoryPath", "");
      String tseSerialNrBase64 = AppUtils.getStringOrDefault(response, "tseSerialNrBase64", "");
      String certificateBase64 = AppUtils.getStringOrDefault(certResponse, "certificateBase64", null);
      // Numeric fields fall back to -1 and flags to false when a key is missing or can't be
      // converted, so -1 here stands for an absent value.
      long tseSize = response.optLong("tseSize", -1L);
      long tseCapacity = response.optLong("tseCapacity", -1L);
      String formFactor = AppUtils.getStringOrDefault(response, "formFactor", "");
      long hardwareVersion = response.optLong("hardwareVersion", -1L);
      long softwareVersion = response.optLong("softwareVersion", -1L);
      boolean isDevelopmentFirmware = response.optBoolean("isDevelopmentFirmware", false);
      time.DateTime certificateExpirationDateTimeUtc;
      // isNull is true both for a JSON null and for a missing key, so the local-time key is read
      // whenever the UTC key is absent.
      if(!response.isNull("certificateExpirationDateTimeUtc")) {
        certificateExpirationDateTimeUtc = Utility.parseDateTime(AppUtils.getStringOrDefault(response, "certificateExpirationDateTimeUtc", ""), Utility.isoDateTimeUtc, false);
      } else {
        // no ...Utc key in the response: parse as local time and convert to UTC
        String dateStr = AppUtils.getStringOrDefault(response, "certificateExpirationDateTime", null);
        time.DateTime localDateTime = Utility.parseDateTime(dateStr, Utility.isoDateTime, false);
        time.DateTime utcTime = localDateTime.C(time.Clock.i);
        certificateExpirationDateTimeUtc = utcTime;
      }
      String publicKeyBase64 = AppUtils.getStringOrDefault(response, "publicKeyBase64", "");
      long createdSignaturesCount = response.optLong("createdSignaturesCount", -1L);
      boolean hasValidTime = response.optBoolean("hasValidTime", false);
      byte[] customizationIdentifier = Utility.compressString(AppUtils.getStringOrDefault(response, "customizationIdentifier", ""), false);
      boolean hasChangedAdminPin = response.optBoolean("hasChangedAdminPin", false);
      boolean hasChangedPuk = response.optBoolean("hasChangedPuk", false);
      boolean hasChangedTimeAdminPin = response.optBoolean("hasChangedTimeAdminPin", false);
      boolean hasPassedSelfTest = response.optBoolean("hasPassedSelfTest", false);
      long registeredClients = response.optLong("registeredClients", -1L);
      long maxRegisteredClients = response.optLong("maxRegisteredClients", -1L);
      long startedTransactions = response.optLong("startedTransactions", -1L);
      long maxStartedTransactions = response.optLong("maxStartedTransactions", -1L);
      long timeSecsUntilNextSelftest = response.optLong("timeSecsUntilNextSelftest", -1L);
      long timeSecsSynchronisationInterval = response.optLong("timeSecsSynchronizationInterval", -1L);
      String tseInitializedDateTimeUtc = AppUtils.getStringOrDefault(response, "tseInitializedDateTimeUtc", "");
      time.DateTime tseInitializedDateTime = Utility.parseDateTime(tseInitializedDateTimeUtc, Utility.isoDateTimeUtc, true);

      return new TseInfo(
          message,
          tseManufacturer,
          tseDescription,
          tseSerialNrBase64,
          certificateBase64,
          tseDirectoryPath,
          tseSize,
          tseCapacity,
          formFactor,
          hardwareVersion,
          softwareVersion,
          isDevelopmentFirmware,
          certificateExpirationDateTimeUtc,
          tseInitializedDateTime,
          publicKeyBase64,
          createdSignaturesCount,
          hasValidTime,
          customizationIdentifier,
          hasChangedAdminPin,
          hasChangedPuk,
          hasChangedTimeAdminPin,
          hasPassedSelfTest,
          registeredClients,
          maxRegisteredClients,
          startedTransactions,
          maxStartedTransactions,
          timeSecsUntilNextSelftest,
          timeSecsSynchronisationInterval
      );
    } catch(Exception e) {
      // Any exception while reading fields or parsing dates becomes an error TseInfo carrying the
      // exception's simple class name and message, instead of propagating.
      Message2 errorMessage = Message2.newError();
      errorMessage.setText(e.getClass().getSimpleName() + " " + e.getMessage());
      return new TseInfo(errorMessage);
    }
  }

  @Override
  public Message2 updateFirmware(byte[] compressedFirmwareBytes) {
    JSONObject tseRequest = new JSONObject();
    try {
      tseRequest.put("action", "updateFirmware");
      tseRequest.put("clientID", clientID);
      tseRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
      tseRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
      tseRequest.put("puk", puk);
      tseRequest.put("pin", pin);
      // The caller's compressed firmware bytes are decompressed back to a string and sent under
      // firmwareBytes.
      tseRequest.put("firmwareBytes", Utility.decompressString(compressedFirmwareBytes, false));
    } catch (JSONException e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
      return deviceStatus;
    }
    callSpeedyServer(tseRequest);
    return deviceStatus;
  }

  @Override
  public Message2 startup(String clientID, String puk, String pin) {
    // Validation runs before any field is assigned, so a rejected call leaves the earlier
    // credentials and the startup flag untouched.
    if(clientID == null || clientID.length() == 0) {
      AppLogger.wtfTagged("Speedy", "TSEDriver_SpeedyServer.startup: no clientID given!");
      Message2 message = Message2.newError();
      message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
      return message;
    }
    if(puk.length() != LENGTH_OF_PUK) {
      AppLogger.wtfTagged("Speedy", "TSEDriver_SpeedyServer.startup: PUK has wrong length!");
      Message2 message = Message2.newError();
      message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_tsePUKWrongLength).replace("$1", Integer.toString(LENGTH_OF_PUK)));
      return message;
    }
    if(pin.length() != LENGTH_OF_PIN) {
      AppLogger.wtfTagged("Speedy", "TSEDriver_SpeedyServer.startup: PIN has wrong length!");
      Message2 message = Message2.newError();
      message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_tsePINWrongLength).replace("$1", Integer.toString(LENGTH_OF_PIN)));
      return message;
    }
    // Credentials are stored even when the server is already started, so later requests use the
    // newest values.
    this.clientID = clientID;
    this.puk = puk;
    this.pin = pin;

    // The server is contacted only while the flag is clear. Otherwise the previous deviceStatus is
    // returned unchanged.
    if(!isTseServerStartedUp) {
      JSONObject tseRequest = new JSONObject();
      try {
        tseRequest.put("action", "startup");
        tseRequest.put("clientID", clientID);
        tseRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
        tseRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
        tseRequest.put("puk", puk);
        tseRequest.put("pin", pin);
      } catch (JSONException e) {
        deviceStatus = Message2.newError();
        deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
        return deviceStatus;
      }
      callSpeedyServer(tseRequest);
      // Only an info-type status sets the flag. Any failed call clears it again inside
      // callSpeedyServer.
      if(deviceStatus.isInfo()) {
        isTseServerStartedUp = true;
      }
    }
    return deviceStatus;
  }

  @Override
  public Message2 purge(String authToken) {
    JSONObject tseRequest = new JSONObject();
    try {
      // A null or empty token selects purgeAll and any other value selects purge. The token itself
      // is not added to the request.
      if(authToken == null || authToken.length() == 0) {
        tseRequest.put("action", "purgeAll");
      } else {
        tseRequest.put("action", "purge");
      }

      tseRequest.put("clientID", clientID);
      tseRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
      tseRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
      tseRequest.put("puk", puk);
      tseRequest.put("pin", pin);
    } catch (JSONException e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
      return deviceStatus;
    }
    callSpeedyServer(tseRequest);
    return deviceStatus;
  }

  @Override
  public TseTransaction transactionStart(String clientID) {
    JSONObject tseRequest = new JSONObject();
    try {
      tseRequest.put("action", "startTransaction");
      // Sends the clientID argument rather than the stored one. transactionFinish does the same.
      tseRequest.put("clientID", clientID);
      tseRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
      tseRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
      tseRequest.put("puk", puk);
      tseRequest.put("pin", pin);
    } catch(JSONException e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
      return new TseTransaction(deviceStatus.copy());
    }
    JSONObject tseResponse = callSpeedyServer(tseRequest);
    // Only an error status returns early. A warning falls through and its data is parsed.
    if(deviceStatus.isError()) {
      return new TseTransaction(deviceStatus.copy());
    }

    Message2 message = Message2.newInfo();
    message.setTypeByName(AppUtils.getStringOrDefault(tseResponse, "msgType", "SUCCESS"));
    message.setText(AppUtils.getStringOrDefault(tseResponse, "msgText", ""));

    String tseSerialNr = AppUtils.getStringOrDefault(tseResponse, "tseSerialNrBase64", "");
    time.DateTime timeStampUtc;
    if(!tseResponse.isNull("timestampUtc")) {
      timeStampUtc = Utility.parseDateTime(AppUtils.getStringOrDefault(tseResponse, "timestampUtc", ""), Utility.isoDateTimeUtc, false);
    } else {
      // fallback key "timestampUTC": parse as local time and convert to UTC
      timeStampUtc = Utility.parseDateTime(AppUtils.getStringOrDefault(tseResponse, "timestampUTC", ""), Utility.isoDateTime, false).C(time.Clock.i);
    }
    long signatureCounter = tseResponse.optLong("signatureCounter", -1L);
    long transactionNumber = tseResponse.optLong("transactionNumber", -1L);
    String signatureBase64 = AppUtils.getStringOrDefault(tseResponse, "signatureBase64", "");
    String signatureAlgorithm = AppUtils.getStringOrDefault(tseResponse, "signatureAlgorithm", "");
    return new TseTransaction(message, tseSerialNr, timeStampUtc, signatureCounter, transactionNumber, signatureBase64, signatureAlgorithm);
  }

  /**
   * Closes a transaction on the server. The request echoes the serial number and transaction
   * number from transactionStart, together with the process type and data.
   */
  @Override
  public TseTransaction transactionFinish(String clientId, String tseSerialNrBase64, long transactionNr, String processType, String processData) {
    JSONObject tseRequest = new JSONObject();
    try {
      tseRequest.put("action", "finishTransaction");
      tseRequest.put("clientID", clientId);
      tseRequest.put("clientDateTime", new time.DateTime().j(Utility.isoDateTime));
      tseRequest.put("clientDateTimeUtc", SystemClock2.getCurrentTime().j(Utility.isoDateTimeUtc));
      tseRequest.put("puk", puk);
      tseRequest.put("pin", pin);
      tseRequest.put("tseSerialNrBase64", tseSerialNrBase64);
      tseRequest.put("transactionNumber", transactionNr);
      tseRequest.put("processType", processType);
      tseRequest.put("processData", processData);
    } catch (JSONException e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Error! " + e.getClass().toString() + " " + e.getMessage());
      return new TseTransaction(deviceStatus.copy());
    }

    JSONObject tseResponse = callSpeedyServer(tseRequest);
    if(deviceStatus.isError()) {
      return new TseTransaction(deviceStatus);
    }
    Message2 message = Message2.newInfo();
    message.setTypeByName(AppUtils.getStringOrDefault(tseResponse, "msgType", "SUCCESS"));
    message.setText(AppUtils.getStringOrDefault(tseResponse, "msgText", ""));

    String tseSerialNr = AppUtils.getStringOrDefault(tseResponse, "tseSerialNrBase64", "");
    time.DateTime timeStampUtc;
    if(!tseResponse.isNull("timestampUtc")) {
      timeStampUtc = Utility.parseDateTime(AppUtils.getStringOrDefault(tseResponse, "timestampUtc", ""), Utility.isoDateTimeUtc, false);
    } else {
      // fallback key "timestampUTC": parse as local time and convert to UTC
      timeStampUtc = Utility.parseDateTime(AppUtils.getStringOrDefault(tseResponse, "timestampUTC", ""), Utility.isoDateTime, false).C(time.Clock.i);
    }
    long signatureCounter = tseResponse.optLong("signatureCounter", -1L);
    long transactionNumber = tseResponse.optLong("transactionNumber", -1L);
    String signatureBase64 = AppUtils.getStringOrDefault(tseResponse, "signatureBase64", "");
    String signatureAlgorithm = AppUtils.getStringOrDefault(tseResponse, "signatureAlgorithm", "");
    return new TseTransaction(message, tseSerialNr, timeStampUtc, signatureCounter, transactionNumber, signatureBase64, signatureAlgorithm);
  }

  @Override
  public void exportTarFile(Path exportFile, CancellationSignal signal, Runnable progressCallback) {
    // Export is not offered here. The status becomes an error and the progress callback runs once.
    // The file path and cancellation signal are not used.
    deviceStatus = Message2.newError();
    deviceStatus.setText("Not supported!");
    progressCallback.run();
  }

  /**
   * Returns the reply's data object or null. deviceStatus always reflects the attempt that
   * produced the returned value.
   */
  private JSONObject callSpeedyServer(JSONObject tseRequest) {
    // try the IP address reported by the server first; on connection failures fall back to the configured address
    if(ipAdressCached != null && ! ipAdressCached.equals(getDeviceAddress())) {
      JSONObject tseResponse = callSpeedyServer(tseRequest, ipAdressCached);
      // The cached-address result is kept unless all three hold: it is null, the status is an
      // error, and the text names a connection problem. Those texts come from the two-argument
      // overload, which includes the exception's simple name. For example, an UnknownHostException
      // on the cached IP triggers the retry, while "Meta data missing" does not.
      if(tseResponse != null || ! deviceStatus.isError() || (
          ! deviceStatus.text.contains("failed to connect") &&
          ! deviceStatus.text.contains("not found") &&
          ! deviceStatus.text.contains("UnknownHostException") &&
          ! deviceStatus.text.contains("NoRouteToHostException"))) {
        return tseResponse;
      }

      AppLogger.errorTagged("Speedy", "TSEDriver_SpeedyServer.callSpeedyServer: failed connect with '" + deviceStatus.text + "'. Clear cached IP address '" + ipAdressCached + "' and re-try with configured address '" + getDeviceAddress() + "'...");
      // Clearing the cache before the retry means the configured address is used alone until a
      // later reply reports an IPv4 address again.
      ipAdressCached = null;
    }

    return callSpeedyServer(tseRequest, getDeviceAddress());
  }

  /**
   * Performs one blocking HTTPS POST to the given host and returns the reply's data object. Each
   * failure stage sets an error deviceStatus, clears isTseServerStartedUp and returns null.
   */
  private JSONObject callSpeedyServer(JSONObject tseRequest, String inTSEServerHost) {
    String tseServerHost = inTSEServerHost.contains(":") ? inTSEServerHost : inTSEServerHost + DEFAULT_PORT;

    JSONObject body = new JSONObject();
    HttpURLConnection con;
    try {
      // Replaces the calling thread's StrictMode policy with one that permits everything, so
      // network I/O on this thread is not flagged. The change stays in effect for the thread after
      // this method returns.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);

      String urlString = "https://" + tseServerHost + "/sign_tse" ;
      URL url = new URL(urlString);

      NetworkManager.getInstance().enableTLS(url.toString(), null, false);

      con = (HttpURLConnection) url.openConnection();
      con.setReadTimeout(READ_TIMEOUT_MILLIS);
      con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setRequestMethod("POST");
      con.setUseCaches(false);
      con.setAllowUserInteraction(false);
      con.setRequestProperty("connection", "close");
      con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

      // In the envelope, login fields go under meta and the operation under data. data is left out
      // when tseRequest is null.
      JSONObject meta = new JSONObject();
      meta.put("user", "USER_PLACEHOLDER");
      meta.put("password", "PASSWORD_PLACEHOLDER");
      body.put("meta", meta);
      if(tseRequest != null) {
        body.put("data", tseRequest);
      }
    } catch(Exception e) {
      // Setup failures end here before any bytes are sent. One example is a malformed URL built
      // from a bad host string.
      deviceStatus = Message2.newError();
      deviceStatus.setText("Exception creating request! " + e.getClass().getSimpleName() + " " + e.getMessage());
      isTseServerStartedUp = false;
      return null;
    }
    try {
      AppLogger.warnTagged("Speedy", "TSEDriver_SpeedyServer.callServer: call " + con.getURL().toString() + " ...");
      long t1 = System.currentTimeMillis();

      // getOutputStream opens the connection implicitly, so the later connect() call has no
      // further effect. The body is written as UTF-8 JSON.
      OutputStream outputStream = con.getOutputStream();
      outputStream.write(body.toString().getBytes("UTF-8"));
      outputStream.flush();
      con.connect();

      // Any status other than 200 becomes an error built from the code and the server message, and
      // the body is not read.
      int responseCode = con.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        deviceStatus = Message2.newError();
        deviceStatus.setText("Http error! " + NetworkManager.httpStatusMessage(responseCode, con.getResponseMessage()));
        isTseServerStartedUp = false;
        return null;
      }
      long t2 = System.currentTimeMillis();
      AppLogger.warnTagged("Speedy", "TSEDriver_SpeedyServer.callServer: finished in " + (t2 - t1) + " millis");
    } catch (ConnectException | SocketTimeoutException | NoRouteToHostException | UnknownHostException e) {
      // Equality with DEFAULT_PORT means the configured address was empty. The user is then told
      // the device address is missing instead of seeing the raw exception.
      if(tseServerHost.equals(DEFAULT_PORT)) {
        deviceStatus = Message2.newError();
        deviceStatus.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error) + "\n\n" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_deviceAddressMissing));
      } else {
        deviceStatus = Message2.newError();
        deviceStatus.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error) + "\n\n" + e.getClass().getSimpleName() + " " + e.getMessage());
      }
      AppLogger.warnTagged("Speedy", "TSEDriver_SpeedyServer.callServer: call " + con.getURL().toString() + " failed with " + e.getClass().getSimpleName() + " " + e.getMessage());
      isTseServerStartedUp = false;
      return null;
    } catch (Exception e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Exception sending request! " + e.getClass().getSimpleName() + " " + e.getMessage());
      AppLogger.warnTagged("Speedy", "TSEDriver_SpeedyServer.callServer: call " + con.getURL().toString() + " failed with " + e.getClass().getSimpleName() + " " + e.getMessage());
      isTseServerStartedUp = false;
      return null;
    }

    ByteArrayOutputStream outputStr = new ByteArrayOutputStream();
    try {
      // Reads exactly Content-Length bytes, one at a time. If no length is declared (-1) or the
      // length is zero, nothing is read, the body stays empty and the JSON parse below fails.
      int contentLength = con.getContentLength();
      InputStream in = con.getInputStream();
      if(contentLength > 0 && in != null) {
        for(int i = 0; i < contentLength; i++) {
          outputStr.write(in.read());
        }
      }
      con.disconnect();
    } catch(Exception e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Exception receiving response! " + e.getClass().getSimpleName() + " " + e.getMessage());
      isTseServerStartedUp = false;
      return null;
    }

    try {
      // An empty or non-JSON body throws here, and the final catch reports it as a processing
      // error.
      JSONObject response = new JSONObject(outputStr.toString("UTF-8"));
      JSONObject meta = response.optJSONObject("meta");
      JSONObject data = response.optJSONObject("data");
      // meta is required. data is optional and may be null even on success.
      if(meta == null) {
        deviceStatus = Message2.newError();
        deviceStatus.setText("Error! Meta data missing in server response!");
        isTseServerStartedUp = false;
        return null;
      }
      // Server identity is recorded before the message type is checked, so getDeviceStatus shows
      // it even after an error reply.
      serverText = meta.optString("agent", "");
      serverVersionName = meta.optString("versionName", "");
      serverVersionCode = meta.optInt("versionCode", 0);

      String ipAdressUsedByServer = AppUtils.getStringOrDefault(meta, "ipAddress", "");
      // Only a non-blank IPv4 string is cached. Anything else, such as an empty value, clears the
      // cache, so the next call goes to the configured address.
      if(ipAdressUsedByServer == null || ipAdressUsedByServer.length() <= 1 || ! NetworkManager.isIpv4Address(ipAdressUsedByServer)) {
        AppLogger.errorTagged("Speedy", "TSEDriver_SpeedyServer.callServer: cannot cache IP address. Response data: '" + ipAdressUsedByServer + "'");
        ipAdressCached = null;
      } else {
        AppLogger.warnTagged("Speedy", "TSEDriver_SpeedyServer.callServer: cache IP address '" + ipAdressUsedByServer + "'");
        ipAdressCached = ipAdressUsedByServer;
      }

      // The meta msgType maps S to success and W to a warning with msgText. E, any other value or
      // a missing key becomes an error that also clears the startup flag.
      switch(meta.optString("msgType", "E")) {
        case "S":
          deviceStatus = Message2.frozenInstance;
          break;
        case "W":
          deviceStatus = Message2.newWarning();
          deviceStatus.setText(AppUtils.getStringOrDefault(meta, "msgText", ""));
          break;
        case "E":
        default:
          deviceStatus = Message2.newError();
          deviceStatus.setText(AppUtils.getStringOrDefault(meta, "msgText", ""));
          isTseServerStartedUp = false;
          break;
      }

      // data is returned for S, W and E replies alike, so callers check deviceStatus before using
      // it.
      return data;
    } catch (Exception e) {
      deviceStatus = Message2.newError();
      deviceStatus.setText("Exception processing response! " + e.getClass().getSimpleName() + " " + e.getMessage());
      isTseServerStartedUp = false;
      return null;
    }
  }
}
