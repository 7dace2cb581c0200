/*
 * Searches receipts and returns summary rows as JSON. After the same query-string credential check
 * as the single-receipt handler, it turns the non-null fields of the optional data.receipt filter
 * into an SQL WHERE clause joined with AND. It clamps the page size, rejects requests with no
 * criterion and by default limits ReceiptID to the configured number range. It then queries the
 * Receipts table and returns the rows under data.receiptList.
 */
package com.brideto.cashbox.model.restapi;

import android.database.Cursor;

import app.log.AppLogger;

import app.files2.Utility;

import app.db.CashboxDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import app.settings3.SettingKey;

import http.RequestHandler;
import http.HttpRequest;
import http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.NetworkManager;
import app.ui.helpers.AppUtils;

public class HttpRequestHandler_receiptGetList implements RequestHandler {
	/**
	 * The most rows one request can return; this value is also used when selectLimit is missing or
	 * negative.
	 */
	private static final int MAX_SELECT_LIMIT=100;
	
	@Override
	public HttpResponse handleRequest(HttpRequest request, String body, boolean isHttps) {
		AppLogger.warn("HttpRequestHandler_receiptGetList.handleRequest");

		HashMap<String,String> params= Utility.parseQueryString(request.uri.getQuery());
		String requestUser = params.get("user");
		String requestPassword = params.get("password");
		if(requestUser==null || requestPassword==null || requestUser.equals(SettingKey.API_USER.n())==false || requestPassword.equals(SettingKey.API_PASSWORD.n())==false) {
			return new HttpResponse(401, "Unauthorized", null, null);
		}

		try {
			JSONObject jsonBody = new JSONObject(body);
			JSONObject json = jsonBody.getJSONObject("data");
			String where = "";
			// optJSONObject gives null when "receipt" is absent, which leaves where empty and
			// leads to the 400 reply further down.
			JSONObject receiptJsonFilter = json.optJSONObject("receipt");
			if(receiptJsonFilter!=null) {
				// isNull is true both for a missing key and for a JSON null, so only fields that
				// are present and non-null add a condition. " AND " goes in only after the first
				// one, so receiptNumber plus memoText gives "ReceiptNumber like … AND MemoText
				// like …".
				if(receiptJsonFilter.isNull("receiptNumber")==false) {
					if(where.length()>0) {
						where += " AND ";
					}
					where += "ReceiptNumber like "+Utility.sqlEscape(AppUtils.getStringOrDefault(receiptJsonFilter, "receiptNumber", ""));
				}
				if(receiptJsonFilter.isNull("receiptDateTime")==false) {
					if(where.length()>0) {
						where += " AND ";
					}
					where += "ReceiptDateTime like "+Utility.sqlEscape(AppUtils.getStringOrDefault(receiptJsonFilter, "receiptDateTime", ""));
				}
				// getInt throws when the value is not numeric, and that exception ends in the
				// catch block with a 400.
				if(receiptJsonFilter.isNull("receiptStatus")==false) {
					if(where.length()>0) {
						where += " AND ";
					}
					where += "ReceiptStatusID = "+receiptJsonFilter.getInt("receiptStatus");
				}
				if(receiptJsonFilter.isNull("memoText")==false) {
					if(where.length()>0) {
						where += " AND ";
					}
					where += "MemoText like "+Utility.sqlEscape(AppUtils.getStringOrDefault(receiptJsonFilter, "memoText", ""));
				}
				// customerID and receiptIDExternal are compared with "=", while the text fields
				// use "like".
				if(receiptJsonFilter.isNull("customerID")==false) {
					if(where.length()>0) {
						where += " AND ";
					}
					where += "CustomerID = "+Utility.sqlEscape(AppUtils.getStringOrDefault(receiptJsonFilter, "customerID", ""));
				}
				if(receiptJsonFilter.isNull("customerNumber")==false) {
					if(where.length()>0) {
						where += " AND ";
					}
					where += "CustomerNumber like "+Utility.sqlEscape(AppUtils.getStringOrDefault(receiptJsonFilter, "customerNumber", ""));
				}
				if(receiptJsonFilter.isNull("receiptIDExternal")==false) {
					if(where.length()>0) {
						where += " AND ";
					}
					where += "ReceiptIDExternal = "+Utility.sqlEscape(AppUtils.getStringOrDefault(receiptJsonFilter, "receiptIDExternal", ""));
				}
			}
			// Both values default to -1 when they are absent.
			int selectLimit = json.optInt("selectLimit", -1);
			int selectOffset = json.optInt("selectOffset", -1);
			
			// A limit of 500 or -1 becomes 100, but 0 is kept and returns an empty list.
			if(selectLimit<0 || selectLimit>MAX_SELECT_LIMIT) {
				selectLimit = MAX_SELECT_LIMIT; // prevent huge selects (e.g. with selectLimit=1000000) 
			}
			
			String selectLimitClause;
			// A non-negative offset gives the SQLite "offset,limit" form, for example offset 200
			// with limit 50 gives "200,50"; a negative offset sends only the limit.
			if(selectOffset>=0) {
				selectLimitClause = selectOffset+","+selectLimit;
			}
			else {
				selectLimitClause = Integer.toString(selectLimit);
			}
			
			// This check comes before the number-range condition is added, so that condition alone
			// can never count as a selection criterion.
			if(where.length()==0) {
				return new HttpResponse(400, "No selection criteria given", null, null);
			}
			else {
				// By default the search is restricted to ReceiptIDs between NUMBER_RANGE_MIN_ID
				// and NUMBER_RANGE_MAX_ID, both inclusive; a client must send false to search all
				// receipts.
				boolean thisCashboxOnly = json.optBoolean("thisCashboxOnly", true);
	
				if(thisCashboxOnly) {
					where += " AND ReceiptID>="+SettingKey.NUMBER_RANGE_MIN_ID.m()+" AND ReceiptID<="+SettingKey.NUMBER_RANGE_MAX_ID.m();
				}
				
				
				JSONObject responseObj = new JSONObject();
				JSONObject metaObj = new JSONObject();
				JSONObject dataObj = new JSONObject();
	
				JSONArray receiptJsonList = new JSONArray();
	
				metaObj.put("cashboxName", SettingKey.CASHBOX_NAME.n());
				metaObj.put("appName", Utility.getSoftwareLabel());
				metaObj.put("appVersionName", "4.4.20");
				metaObj.put("appVersionCode", 40402000);
	
				// The column order fixes the cursor indexes read below (0 is ReceiptID, 10 is
				// CashboxName), so reordering this array means changing those indexes too.
				final String[] receiptColNames = new String[] {
						"ReceiptID", "ReceiptNumber", "ReceiptDateTime", "ReceiptStatusID", "MemoText", "CustomerID", "CustomerNumber", 
						"ReceiptIDExternal", "PosCount", "AmountSumGross", "CashboxName"
				};
				// Rows come back in ascending ReceiptID order, so offset and limit page through
				// that order.
				Cursor cur= CashboxDbHelper.getCheckedDatabase(false).query("Receipts", receiptColNames, where, null, null, null, "ReceiptID ASC", selectLimitClause);
				// moveToFirst is false for an empty result, which gives an empty receiptList in a
				// normal JSON reply.
				if (cur.moveToFirst()) {
					while (cur.isAfterLast()==false) {
						JSONObject receiptObj = new JSONObject();
						// NULL columns are replaced with defaults: -1 for ids, an empty string for
						// text and 0 for counts, status and amounts.
						receiptObj.put("receiptID", cur.isNull(0)?-1:cur.getLong(0));
						receiptObj.put("receiptNumber", cur.isNull(1)?"":cur.getString(1));
						receiptObj.put("receiptDateTime", cur.isNull(2)?"":cur.getString(2));
						receiptObj.put("receiptStatus", cur.isNull(3)?0:cur.getInt(3));
						receiptObj.put("memoText", cur.isNull(4)?"":cur.getString(4));
						receiptObj.put("customerID", cur.isNull(5)?-1:cur.getLong(5));
						receiptObj.put("customerNumber", cur.isNull(6)?"":cur.getString(6));
						receiptObj.put("receiptIDExternal", cur.isNull(7)?"":cur.getString(7));
						receiptObj.put("posCount", cur.isNull(8)?0:cur.getInt(8));
						receiptObj.put("amountSumGross", cur.isNull(9)?0d:cur.getDouble(9));
						receiptObj.put("cashboxName", cur.isNull(10)?"":cur.getString(10));
						
						receiptJsonList.put(receiptObj);
	
						cur.moveToNext();
					}
				}
				// The cursor is closed after all rows are copied into JSON and before the reply is
				// serialised.
				cur.close();
				dataObj.put("receiptList", receiptJsonList);
	
	
				responseObj.put("meta", metaObj);
				responseObj.put("data", dataObj);
				ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
				PrintWriter writer= new PrintWriter(responseStream, false);
				writer.write(responseObj.toString());
				writer.flush();
				writer.close();
	
				return new HttpResponse(NetworkManager.JSON_CONTENT_TYPE, responseStream);
			}
		}
		catch(Exception e) {
			// Errors are logged, and the client sees a 400 with only the exception class name.
			AppLogger.errorException("HttpRequestHandler_receiptGetList.handleRequest: unexpected exception.", e);
			return new HttpResponse(400, "Error: "+e.getClass().getName(), null, null);
		}
	}

}
