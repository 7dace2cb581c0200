/*
 * Returns one receipt as JSON. It first checks the user and password query parameters against
 * SettingKey values, then reads data.receipt.receiptID from the JSON body and loads that receipt
 * with Receipt.getById. The reply holds a meta block and a data.receipt object that lists only
 * positions that are not deleted. Any exception while parsing or building the reply becomes a 400
 * whose message is the exception class name.
 */
package com.brideto.cashbox.model.restapi;

import app.async.ReceiptStatus;

import app.log.AppLogger;

import app.files2.Utility;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import http.RequestHandler;
import http.HttpRequest;
import http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;

import app.network.NetworkManager;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

public class HttpRequestHandler_receiptGet implements RequestHandler {

	@Override
	public HttpResponse handleRequest(HttpRequest request, String body, boolean isHttps) {
		AppLogger.warn("HttpRequestHandler_receiptGet.handleRequest");

		// Both parameters must be present and exactly equal to the API_USER and API_PASSWORD
		// setting values; otherwise the request gets 401 before the body is read.
		HashMap<String,String> params= Utility.parseQueryString(request.uri.getQuery());
		String requestUser = params.get("user");
		String requestPassword = params.get("password");
		if(requestUser==null || requestPassword==null || requestUser.equals(SettingKey.API_USER.n())==false || requestPassword.equals(SettingKey.API_PASSWORD.n())==false) {
			return new HttpResponse(401, "Unauthorized", null, null);
		}

		try {
			// getJSONObject throws JSONException when "data" or "receipt" is missing, so a body
			// without them ends in the catch block with a 400.
			JSONObject jsonBody = new JSONObject(body);
			JSONObject json = jsonBody.getJSONObject("data");
			long receiptId = -1;
			JSONObject receiptJsonFilter = json.getJSONObject("receipt");
			// A missing receiptID key is read as an empty string, and the starting value of -1 is
			// handed to parseLongOrDefault together with that text.
			receiptId = Utility.parseLongOrDefault(receiptId, AppUtils.getStringOrDefault(receiptJsonFilter, "receiptID", ""));

			Receipt receipt = Receipt.getById(receiptId);
			// A missing receipt, one with id -1 and a deleted receipt all get the same 400 reply,
			// so deleted receipts are never sent out.
			if(receipt==null || receipt.receiptId==-1 || receipt.status==ReceiptStatus.DELETED) {
				return new HttpResponse(400, "Invalid receiptID", null, null);
			}
			else {
				JSONObject responseObj = new JSONObject();
				JSONObject metaObj = new JSONObject();
				JSONObject dataObj = new JSONObject();

				JSONObject receiptObj = new JSONObject();

				// This meta block is built the same way as in the receipt list handler.
				metaObj.put("cashboxName", SettingKey.CASHBOX_NAME.n());
				metaObj.put("appName", Utility.getSoftwareLabel());
				metaObj.put("appVersionName", "4.4.20");
				metaObj.put("appVersionCode", 40402000);

				receiptObj.put("receiptID", receipt.receiptId);
				receiptObj.put("receiptNumber", receipt.getReceiptNumber());
				receiptObj.put("receiptDateTime", Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.iso_datetime_millis_format, false));
				receiptObj.put("receiptStatus", receipt.status.code);
				// The boolean closingStatus is sent as 1 or 0 rather than true or false.
				receiptObj.put("closingStatus", receipt.closingStatus?1:0);
				receiptObj.put("cashboxName", receipt.getCashboxName());
				receiptObj.put("customerID", receipt.customerId);
				receiptObj.put("customerNumber", receipt.getCustomerNumber());
				receiptObj.put("memoText", receipt.getMemoText());
				// Receipt money totals are rounded to 2 decimals, while position quantities and
				// prices below keep 6 decimals and taxPercentage keeps 2.
				receiptObj.put("amountSumNet", Utility.roundTo(receipt.amountSumNet, 2));
				receiptObj.put("amountSumGross", Utility.roundTo(receipt.getAmountSumGross(), 2));
				receiptObj.put("amountGiven", Utility.roundTo(receipt.getAmountGiven(), 2));
				receiptObj.put("amountTip", Utility.roundTo(receipt.getAmountTip(), 2));
				receiptObj.put("currency", SettingKey.CURRENCY.n());
				receiptObj.put("paymentMethod", receipt.getPaymentMethod(false));
				receiptObj.put("signature", receipt.getSignature());
				receiptObj.put("signatureStatus", receipt.signatureStatus);
				receiptObj.put("receiptIDExternal", receipt.getReceiptIdExternal());

				JSONArray posJsonList = new JSONArray();
				ArrayList<ReceiptPosition> positions = receipt.getPositions();
				// Deleted positions are skipped, so the positions array can be shorter than
				// getPositions() and is empty when every position is deleted.
				for(ReceiptPosition position : positions) {
					if(position.status!=ReceiptStatus.DELETED) {
						JSONObject posObj = new JSONObject();
						posObj.put("receiptPosID", position.receiptPosId);
						posObj.put("status", position.status.code);
						posObj.put("productID", position.productId);
						posObj.put("quantity", Utility.roundTo(position.quantity, 6));
						posObj.put("quantityUnit", position.getQuantityUnit());
						posObj.put("posText", position.getPosTextShort());
						posObj.put("memoText", position.getMemoText());
						posObj.put("salesPriceNetPerUnit", Utility.roundTo(position.salesPricePerUnit, 6));
						posObj.put("salesPriceNetTotal", Utility.roundTo(position.getSalesTotalNet(), 6));
						posObj.put("salesPriceGrossPerUnit", Utility.roundTo(position.getSalesPriceGross(), 6));
						posObj.put("salesPriceGrossTotal", Utility.roundTo(position.getSalesTotalGross(), 6));
						posObj.put("depositPriceNetPerUnit", Utility.roundTo(position.depositPricePerUnit, 6));
						posObj.put("depositPriceNetTotal", Utility.roundTo(position.getDepositTotal(), 6));
						posObj.put("depositPriceGrossPerUnit", Utility.roundTo(position.getDepositPriceGross(), 6));
						posObj.put("depositPriceGrossTotal", Utility.roundTo(position.getDepositTotalGross(), 6));
						posObj.put("taxPercentage", Utility.roundTo(position.taxPercentage, 2));
						posObj.put("taxTotalAmount", Utility.roundTo(position.getTaxTotal(), 6));
						posJsonList.put(posObj);
					}
				}
				receiptObj.put("positions", posJsonList);


				dataObj.put("receipt", receiptObj);


				responseObj.put("meta", metaObj);
				responseObj.put("data", dataObj);
				// The JSON text goes through a PrintWriter into an in-memory byte buffer, and
				// flushing pushes the characters into responseStream before it becomes the
				// response body.
				ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
				PrintWriter writer= new PrintWriter(responseStream, false);
				writer.write(responseObj.toString());
				writer.flush();
				writer.close();
				return new HttpResponse(NetworkManager.JSON_CONTENT_TYPE, responseStream);
			}
		}
		catch(Exception e) {
			// Errors are logged, and the client sees only the exception class name.
			AppLogger.errorException("HttpRequestHandler_receiptGet.handleRequest: unexpected exception.", e);
			return new HttpResponse(400, "Error "+e.getClass().getName(), null, null);
		}
	}

}
