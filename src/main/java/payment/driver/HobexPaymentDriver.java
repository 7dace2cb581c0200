/*
 * Card payments through a TECS terminal client. execute may show a progress dialog and then starts
 * a PaymentTask. That task calls getHobexClient to parse the configuration and build a TecsClient,
 * then calls writeJsonReceipt to turn the terminal response into JSON. getTransactionData and
 * getPrintableText later read that JSON back, so the keys written in one place and read in the
 * others must stay in step. The tecsClient, host and port fields are shared between this driver
 * and its tasks.
 */
package payment.driver;

import android.content.Context;

import app.accounting.PaymentDriverBase;
import app.camera.TaskCallback;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.SimpleAlertDialog;
import app.receipt.Receipt;
import app.settings3.LicenseManager;
import app.settings4.FunctionTestPaymentMethod;
import app.startup.StatusUpdateCallback;
import app.ui.helpers.AppUtils;

import com.pepperm.cashbox.demo.R;

import time.DateTime;
import java.text.DecimalFormat;
import logging.ExceptionLogger;
import org.json.JSONException;
import org.json.JSONObject;
import payment.tecs.TecsClient;
import payment.tecs.TecsResponse;

/**
 * PaymentDriver für den Hobex Payment Adapter
 */

public final class HobexPaymentDriver extends PaymentDriverBase {
	
	@Override
	public final boolean isAvailable() {
		// Availability depends only on the license check; no terminal connection is tried here.
		return LicenseManager.hasLicensedFeature(6);
	}
	
	/**
	 * Terminal client used by PaymentTask; getHobexClient clears it and builds it again on each
	 * successful call, and leaves it null on failure.
	 */
	public TecsClient tecsClient;
	
	/**
	 * Port from the last parsed configuration, stored by getHobexClient together with host.
	 */
	public int port; 
	
	/**
	 * Host from the last parsed configuration; it also decides whether the client is created in
	 * test mode.
	 */
	public String host;
	
	/**
	 * Progress dialog for payments to non-local hosts; left null when the configuration names a
	 * local host.
	 */
	public SimpleAlertDialog progressDialog;
	
	
	@Override
	public final TerminalInfo getTransactionData(String transactionDataJSON){
		// create terminalInfo object from receipt.transactionData
		try {
			// Reads back the keys that writeJsonReceipt writes; a missing key becomes an empty
			// string, so a missing date reaches parseDateTime as empty text.
			JSONObject transactionData = new JSONObject(transactionDataJSON);
			
			String terminalId = AppUtils.getStringOrDefault(transactionData, "terminalID", "");					
			DateTime date  = Utility.parseDateTime(AppUtils.getStringOrDefault(transactionData,"transactionDate", ""), Utility.isoDateTime, false);
			String pan = AppUtils.getStringOrDefault(transactionData, "PAN", "");
			
			// The two fields that the stored JSON does not record are filled with -1L and "-1".
			return new TerminalInfo(terminalId, date, -1L, pan, "-1");
								
		}catch (Exception e){
			AppLogger.wtfSpeedy("PaymentDriverZVT.getTransactionData: Could not parse transactionDataJSON.", e);
			
			// Any exception while parsing returns null instead of propagating to the caller.
			return null;
		}
	}

	@Override
	public final void execute(Context currentActivity, String configuration, Receipt receipt, String name) {
		AppLogger.warnTagged("Speedy", "PaymentDriverHobex.execute: called for receiptID=" + receipt.receiptId + ", configuration='" + configuration + "', paymentMethod='" + name + "'...");

		if (configuration.toLowerCase().contains("localhost") || configuration.toLowerCase().contains("127.0.0.1")) {
			this.progressDialog = null;		
		} 
		else {
			// The dialog spins indefinitely and has no close button, so the user cannot dismiss it
			// while the task runs.
			this.progressDialog = new SimpleAlertDialog(currentActivity);
			this.progressDialog.setTitleText(name);
			this.progressDialog.setIndeterminateVisible(true);
			this.progressDialog.setCloseButtonVisible(false);
			this.progressDialog.busy = false;
			this.progressDialog.show();		
		}

		//	Erstellt, veranlasst, bearbeitet und überwacht die Payment-Transaktion.
		try {
			
			// The payment runs in the background task; the callback and listener are attached
			// before execute is called.
			final PaymentTask paymentTask = new PaymentTask(this, receipt, 
					configuration);

			paymentTask.addCallback(new TaskCallback(4, this));

			paymentTask.addListener(new StatusUpdateCallback(1, this));

			paymentTask.execute();

		} catch (final Exception exception) {

			aavax.xml.stream.a_2.u(exception, new StringBuilder("PaymentDriverHobex.execute caught "), " ", "Speedy");
		}
	}

	@Override
	public final void executeFunctionTest(Context context, String paymentProviderSecrets, FunctionTestPaymentMethod paymentMethod, String paymentMethodDriverString) {
		AppLogger.warnTagged("Speedy", "PaymentDriverHobex.executeFunctionTest");

	    // execute payment for a single test product
	    final Receipt receipt = new TestReceipt(-1L, 0 /* classType */, "" /* name */, 0L /* receiptNumber */, "" /* accountId */, -1L /* openedBy_UserId */, null /* openedOnDate */, "");

	    // The secrets string serves as the configuration. The TestReceipt's fixed 2.00 amount with
	    // no tip sends the task down the plain purchase path.
	    execute(context, paymentProviderSecrets, receipt, paymentMethodDriverString);
	}
	
	/**
	 * Parses the configuration and builds driver.tecsClient, writing failures into
	 * executionResult. Callers detect failure by finding tecsClient still null afterwards.
	 */
	public static void getHobexClient(HobexPaymentDriver driver, String configuration, ExecutionResult executionResult) {
		
		// Because the client is cleared first, any early return leaves the driver without a
		// client, and PaymentTask treats that as failure.
		driver.tecsClient = null;
		
		// Configuration: TID/Passwort/hostSource:port
		String hostSource, tid, password;
		int port;
		
		try {
			String [] param = configuration.split("/");
				if (param.length > 0) tid = param[0].trim(); 
				else tid = "";
				if (param.length > 1) password = param[1].trim();
				else password = "";
				if (param.length > 2) { // hostSource  (IP Adresse, default  127.0.0.1)
					String [] hostSourceAndPort = param[2].split(":", 2);
					if (hostSourceAndPort.length > 0 && hostSourceAndPort[0] != null)	hostSource = hostSourceAndPort[0].trim();
					else hostSource = "127.0.0.1";
					if (hostSourceAndPort.length > 1 && hostSourceAndPort[1] != null) { // port (digits)
						String portS = hostSourceAndPort[1].trim();
						// parseIntOrDefault gets 9990 as its fallback value, the same port used
						// when no port is given.
						port = Utility.parseIntOrDefault(portS, false, 9990);
					}
					else port = 9990;
				}	else
				{
					hostSource = "127.0.0.1";
					port = 9990;
				}
			} catch (Exception e) {
				// Returns without touching executionResult, so the result carries no code or
				// message from this step.
				AppLogger.errorTagged("Speedy", "PaymentDriverHobex.getHobexClient: wrong config detected: '" + configuration + "'. " + e.getClass() + " " + e.getMessage());
				return;			
			}
		
			try {
				
				// Verbindung in der Host & Port Konfiguration hat sich geändert bzw. wurde initialisiert:						
				if (driver.port != port || !driver.host.equals(hostSource)  ) {
					// A changed host or port replaces the stored connection settings before the
					// client is built.
					driver.tecsClient = null;
					driver.port = port;
					driver.host = hostSource;				
				}
			
				// Test mode is passed to TecsClient only for these two host names.
				final boolean isTest = driver.host.equals("tca.hobex.at") || driver.host.equals("tecstest.hobex.at");
				
				// Since the field was cleared at the start, every call that reaches this point
				// builds a fresh client.
				if (driver.tecsClient == null)
				{
					AppLogger.warnTagged("Speedy", "PaymentDriverHobex.getHobexClient: pre new TecsClient call");
					
				    // now build new terminal client instance
					driver.tecsClient = new TecsClient(tid, password, driver.host, driver.port, isTest);
					 			
					AppLogger.warnTagged("Speedy", "PaymentDriverHobex.getHobexClient: post new TecsClient call");
				}		
				
			} catch (Exception se) { // handle wrong configuration details!
				
	        	AppLogger.warnTagged("Speedy", "PaymentDriverHobex.getHobexClient caught exception: " + String.valueOf(se.getClass()) + " with message: " + se.getMessage());
				
				// Constructor failures, such as bad credentials, become a -1 result with a
				// localized message. The two known messages are matched by exact text, so any
				// other wording falls through to the generic abort message.
				executionResult.resultCode = -1;
				
				// Hard coded messages for hobex TID (must be number) and hobex PW (must be exactly 8 long)
				if (se.getMessage().equals("TID must be a number!")) {
					executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_hobex_tid_must_be_number);
				}
				else if (se.getMessage().equals("Password must not be 'null' and exactly 8 characters long!")) {
					executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_hobex_pw_not_fitting);
				}
				else {
					// The generic message replaces $1 with nothing and $2 with the exception class
					// and message.
					executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentAborted).replace("$1", "").replace("$2", "Execute failed with " + String.valueOf(se.getClass()) + " " + se.getMessage());
				}
			}
		}
	
	/**
	 * Builds the JSON stored with the payment; its keys must match those read by
	 * getTransactionData and getPrintableText.
	 */
	public static JSONObject writeJsonReceipt(HobexPaymentDriver driver, TecsResponse transactResult)
	{
		JSONObject receipt = new JSONObject();
		try {
			
			receipt.put("provider", PaymentProvider.HOBEX.name().toLowerCase());
			
			receipt.put("status", "success");
			
			// store a formatted date
			final DateTime date = new DateTime(transactResult.date.getTime());
			// Written in Utility.isoDateTime so that getTransactionData and getPrintableText can
			// parse it back with the same pattern.
			receipt.put("transactionDate", date.format(Utility.isoDateTime));
			
			// show the amount like 1.00 EUR
			DecimalFormat amountFormatter = new DecimalFormat("0.00");
			// The 0.00 pattern rounds to two decimal places, so 12.5 is stored as "12.50 EUR".
			// DecimalFormat uses the default locale's decimal separator, so a German locale writes
			// "12,50 EUR".
			String amountToStore = amountFormatter.format(transactResult.getAmount());
			receipt.put("amount", amountToStore + " EUR");
			
			receipt.put("terminalID", transactResult.terminalId);
			receipt.put("receiptNumber", transactResult.receiptNumber);
						
			// add the transaction type like PURCHASE or REFUND
			receipt.put("transactionType", transactResult.transactionType);

			receipt.put("brand", transactResult.brand);
			receipt.put("PAN", transactResult.pan);
			
			receipt.put("responseCode", transactResult.responseCode);
			// getPrintableText adds the signature block only when this value reads back as the
			// text "true".
			receipt.put("signature", transactResult.signature);			
			receipt.put("clientID", transactResult.clientId);
			
			return receipt;
			
		}catch (Exception e){
			
			// On any failure the partly filled object is dropped and a minimal one with status
			// error is returned; getPrintableText prints that as empty text.
			ExceptionLogger.logFailure(e, new StringBuilder("PaymentDriverHobex.writeJsonReceipt: error while generating the json object: "), " ", "Speedy");
			
			try{
				receipt = new JSONObject();
				receipt.put("provider", PaymentProvider.HOBEX.name().toLowerCase());
				receipt.put("status", "error");
				
			}catch (Exception e2){
				
				ExceptionLogger.logFailure(e2, new StringBuilder("PaymentDriverHobex.writeJsonReceipt: error while generationg replacement receipt text: "), " ", "Speedy");
				
			}
			
			return receipt;		
		}
	}
	
	@Override
	public final String getPrintableText(String transactionDataJSON) {
		// An empty string prints nothing. Otherwise the status field picks the branch, and any
		// status other than success also gives empty text.
		if(transactionDataJSON.length() == 0)
			return "";
		
		JSONObject transactionData;
		String status;
		try{
			
			transactionData = new JSONObject(transactionDataJSON);
			
			status = transactionData.get("status").toString();
			
		}
		catch (JSONException e){
			AppLogger.wtfTagged("Speedy", "PaymentDriverHobex.getPrintableText: error JSON does not contain any information on the transaction status or " + e.getClass().toString() + " " + e.getMessage());
			
			// A missing status or malformed JSON prints an ERROR line with the exception class and
			// message instead of throwing.
			return "ERROR " + e.getClass().getName() + (e.getMessage() != null ? " "+ e.getMessage():"");
		}
			
		if("error".equals(status)){
			return "";
			
		}
		else if("success".equals(status)){
		
			String receipt = null;
			try {
				// Builds printer markup in which each detail row is a localized label and a value
				// separated by <|> inside <justify>; missing keys show as empty values. The date
				// is parsed from isoDateTime and printed again in dotted form with seconds.
				receipt = "<hr>"; // (HORIZONTALE LINIE)
				
				// Zahlung Erfolgreich!
				receipt = receipt + "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) +"</bold><br></center>";					
				
				receipt = receipt+ "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_success) + "<br></center>";
							
				receipt = receipt+"<br>";
				
				// add the payment result information
						
				receipt = receipt+ "<justify>"+DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date)+"<|>"+ Utility.formatDateTimeOrNull(Utility.parseDateTime(AppUtils.getStringOrDefault(transactionData,"transactionDate",""), Utility.isoDateTime, false), Utility.dotDateTimeSeconds, false) +"</justify><br>";
							
				receipt = receipt+ "<justify>"+DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_amount)+"<|>"+AppUtils.getStringOrDefault(transactionData, "amount", "")+"</justify><br>";
							
				receipt = receipt+ "<justify>"+DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_payment_terminalID)+"<|>"+AppUtils.getStringOrDefault(transactionData, "terminalID", "")+"</justify><br>";
							
				receipt = receipt+ "<justify>"+DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_receipt)+"<|>"+AppUtils.getStringOrDefault(transactionData, "receiptNumber", "")+"</justify><br>";
							
				// The entry-mode row is filled from the transactionType value.
				receipt = receipt+ "<justify>"+DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_payment_entryMode)+"<|>"+AppUtils.getStringOrDefault(transactionData, "transactionType", "")+"</justify><br>";
						
				receipt = receipt+ "<justify>"+DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_payment_cardType)+"<|>"+AppUtils.getStringOrDefault(transactionData,"brand","")+"</justify><br>";
							
				receipt = receipt+ "<justify>"+DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_payment_personalAccountNumber)+"<|>"+AppUtils.getStringOrDefault(transactionData, "PAN", "")+"</justify><br>";
							
				receipt = receipt+ "<justify>"+DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_responseCode)+"<|>"+AppUtils.getStringOrDefault(transactionData, "responseCode", "")+"</justify><br>";


				// A missing signature key defaults to "false", so the signature block appears only
				// when the stored value is exactly "true".
				if (AppUtils.getStringOrDefault(transactionData,"signature", "false").equals("true")) {
					receipt = receipt + "<br><br><br>";
					receipt = receipt + "<hr3>";
					receipt = receipt + "<center><bold>"+DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentMethodDriver_signature_info)+"</bold><br></center>";					
					}
				
				return receipt;
			}
			catch (Exception e) {
				
				AppLogger.wtfTagged("Speedy", "PaymentDriverHobex.getPrintableText: error while generating the printable text" + e.getClass().toString() + " " + e.getMessage());
				
				// On failure, the markup built so far is returned with the exception appended, so
				// a partial receipt still prints.
				return receipt + e.getClass().getName() + (e.getMessage() != null ? " " + e.getMessage() : "") + "<br>";
			}
		}
		else
			return "";
		
	}

	public HobexPaymentDriver() {
		super(0);
	}

}
