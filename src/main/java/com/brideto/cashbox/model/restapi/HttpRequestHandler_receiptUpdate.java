/*
 * Handles an authenticated HTTP request that edits an open sales receipt from a JSON body. It
 * first checks the receipt and the requested header values, then locks the receipt. If the
 * receipt's number is out of range, it works on a copy instead. It then applies header fields,
 * creates or corrects positions, and finally sets the requested status. handleRequest drives this
 * flow and passes the positions array to updateReceiptPositions, which sends entries without
 * receiptPosID to createReceiptPosition and the rest to updatePosition. Problems with single
 * positions are collected as message objects and returned with the success response rather than
 * failing the whole request.
 */
package com.brideto.cashbox.model.restapi;

import app.group.User;

import android.content.Context;

import app.async.ReceiptStatus;

import app.log.AppLogger;

import app.files2.Message2;

import app.files2.Utility;

import java.util.HashMap;

import app.helper.DbUtility;

import app.receipt.position.ReceiptPositionProcedures;

import http.HttpRequest;
import http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.DBManager;

import app.ui.helpers.AppUtils;

import app.product.Product;

import app.receipt.ReceiptPosition;
import app.receipt.Receipt;

import app.settings3.EntityType;
import app.settings3.SettingKey;

import app.lock.LockManager;

import enums.BarcodeTypes;

/**
 * Wird zum Ändern bzw. Hinzufügen positionen für einen offenen Beleg verwendet.
 */
public class HttpRequestHandler_receiptUpdate extends HttpRequestHandler_receiptAbstract {
  /**
   * Passed as the requester name on every LockManager call in this class, so the lock request, the
   * status polls and the revoke all refer to the same requester.
   */
  private static final String LOCK_REQUESTER = "HttpRequestHandler_receiptUpdate";

  /**
   * Validates one new position entry and books it on the receipt. Returns a 411 message object at
   * the first failed check, or null on success so the caller adds nothing to the result array. The
   * checks run in order: required quantity and productID, status (code 2 when absent), receipt
   * type 0, existing product. Only after all of them is the position created, so a rejected entry
   * leaves the receipt unchanged.
   */
  private static JSONObject createReceiptPosition(Context p_context, User p_user, JSONObject p_jsonReceiptPosition, Receipt p_receipt, int p_posIndex,
      long p_receiptIdRequest) throws JSONException {
    // Every error message here reports -1 as the position ID because no position exists yet.
    long receiptPosId = -1;
    if (p_jsonReceiptPosition.isNull("quantity") || p_jsonReceiptPosition.isNull("productID")) {
      return HttpRequestHandler_receiptAbstract.createMessageObject(411,
          "Missing required fields on position.", p_posIndex, p_receiptIdRequest, receiptPosId);
    }

    ReceiptStatus originalStatus = ReceiptStatus.fromCode(p_jsonReceiptPosition.optInt("status", 2));
    if (originalStatus != ReceiptStatus.OPEN && originalStatus != ReceiptStatus.PAYED_READONLY) {
      // nur Status 'offen' oder 'bezahlt' sind bei diesem Request zulässig
      return HttpRequestHandler_receiptAbstract.createMessageObject(411,
          "Invalid status on new position.", p_posIndex, p_receiptIdRequest, receiptPosId);
    }

    if (p_receipt.receiptType != 0) {
      // Positionen dürfen natürlich nur auf Verkaufsbelegen gebucht werden.
      return HttpRequestHandler_receiptAbstract.createMessageObject(411,
          "Sales positions can only be created on sales receipts.", p_posIndex, p_receiptIdRequest, receiptPosId);
    }

    long productId = AppUtils.getLongOrDefault(p_jsonReceiptPosition, "productID", -1);
    Product product = Product.getById(productId);
    if (product.productId == -1) {
      // Beleg-Modus: Wenn die Produkt-ID ungültig ist, brechen wir diese Funktion ab.
      return HttpRequestHandler_receiptAbstract.createMessageObject(411,
          "productID invalid or does not exist.", p_posIndex, p_receiptIdRequest, receiptPosId);
    }

    // Stays null when the field is absent, and that null is passed on to createPosition as it is.
    Double salesPriceGross = null;
    if (!p_jsonReceiptPosition.isNull("salesPriceNetPerUnit")) {
      salesPriceGross = p_jsonReceiptPosition.getDouble("salesPriceNetPerUnit");
    }
    // The position is created before the optional fields below are applied, so each setter works
    // on the already booked position.
    ReceiptPosition rp = p_receipt.createPosition(p_context, p_user, 0, productId, p_jsonReceiptPosition.getDouble("quantity"), salesPriceGross, false);

    if (!p_jsonReceiptPosition.isNull("quantityUnit")) {
      rp.setQuantityUnit(p_jsonReceiptPosition.getString("quantityUnit"));
    }
    if (!p_jsonReceiptPosition.isNull("depositPriceNetPerUnit")) {
      ReceiptPositionProcedures.setDepositPrice(rp, p_jsonReceiptPosition.getDouble("depositPriceNetPerUnit"));
    }
    if (!p_jsonReceiptPosition.isNull("taxPercentage")) {
      // falls abweichend definiert, will der AI eine Sonder-MwSt. setzen
      ReceiptPositionProcedures.setDiscountRate(rp, p_jsonReceiptPosition.getDouble("taxPercentage"));
    }
    if (!p_jsonReceiptPosition.isNull("posText")) {
      ReceiptPositionProcedures.setPositionText(rp, p_jsonReceiptPosition.getString("posText"), false);
    }
    if (!p_jsonReceiptPosition.isNull("memoText")) {
      ReceiptPositionProcedures.setMemoText(rp, p_jsonReceiptPosition.getString("memoText"), false);
    }

    // The requested status is applied last, after all text and price fields have been set.
    ReceiptPositionProcedures.setPositionStatus(rp, originalStatus);

    // changedUserId des Belegs auf die Position übernehmen
    long originalChangedUserId = p_receipt.changedUserId;
    // After refresh, changedUserId is set in memory to the receipt's value read just before, so
    // the position carries the receipt's changing user.
    rp.refresh();
    rp.changedUserId = originalChangedUserId;

    return null;
  }

  /**
   * Applies corrections to an existing position. Only positions with status OPEN can change, and
   * CANCELED is the only status the request may set. Each field changes only when present and
   * non-null, so an entry with just receiptPosID succeeds without edits. Returns null on success
   * or a 420/411 message object.
   */
  private static JSONObject updatePosition(JSONObject p_jsonReceiptPosition, ReceiptPosition p_rp, int p_posIndex,
      long p_receiptIdRequest) throws JSONException {
    long receiptPosId = p_rp.receiptPosId;
    if (p_rp.status != ReceiptStatus.OPEN) {
      // Position ist bereits geschlossen.
      return HttpRequestHandler_receiptAbstract.createMessageObject(420, "Position " + receiptPosId + " is not editable.",
          p_posIndex, p_receiptIdRequest, receiptPosId);
    }
    // UNKNOWN stands for no requested status, so the status setter at the end is skipped.
    ReceiptStatus originalStatus = ReceiptStatus.UNKNOWN;
    if (!p_jsonReceiptPosition.isNull("status")) {
      originalStatus = ReceiptStatus.fromCode(p_jsonReceiptPosition.getInt("status"));
      if (originalStatus != ReceiptStatus.CANCELED) {
        // Nur Status STORNIERT ist zulässig.
        return HttpRequestHandler_receiptAbstract.createMessageObject(411,
            "Invalid status on position " + receiptPosId + ".", p_posIndex, p_receiptIdRequest, receiptPosId);
      }
    }

    // Captured before any setter runs and written back after refresh, so changedUserId stays as it
    // was before this correction.
    long originalChangedUserId = p_rp.changedUserId;
    if (!p_jsonReceiptPosition.isNull("quantity")) {
      ReceiptPositionProcedures.changeQuantity(p_rp, p_jsonReceiptPosition.getDouble("quantity"), false);
    }
    if (!p_jsonReceiptPosition.isNull("salesPriceNetPerUnit")) {
      ReceiptPositionProcedures.setSalesPriceFixed(p_rp, p_jsonReceiptPosition.getDouble("salesPriceNetPerUnit"));
    }
    if (!p_jsonReceiptPosition.isNull("depositPriceNetPerUnit")) {
      ReceiptPositionProcedures.setDepositPrice(p_rp, p_jsonReceiptPosition.getDouble("depositPriceNetPerUnit"));
    }
    if (!p_jsonReceiptPosition.isNull("posText")) {
      ReceiptPositionProcedures.setPositionText(p_rp, p_jsonReceiptPosition.getString("posText"), false);
    }
    if (!p_jsonReceiptPosition.isNull("memoText")) {
      ReceiptPositionProcedures.setMemoText(p_rp, p_jsonReceiptPosition.getString("memoText"), false);
    }
    if (originalStatus != ReceiptStatus.UNKNOWN) {
      ReceiptPositionProcedures.setPositionStatus(p_rp, originalStatus);
    }

    p_rp.refresh();
    p_rp.changedUserId = originalChangedUserId;
    return null;
  }

  /**
   * Processes the positions array in order and uses the array index as the position index in every
   * message. Example: with three entries where entry 1 names a missing receiptPosID, the result
   * holds one 410 object with index 1, while entries 0 and 2 are still applied.
   */
  private static JSONArray updateReceiptPositions(Context p_context, User p_user, JSONArray p_positionsArray, Receipt p_receipt) {
    JSONArray resultArray = new JSONArray();
    // Every lookup and message uses the receipt passed in, which may be the copy made in
    // handleRequest.
    long receiptIdRequest = p_receipt.receiptId;

    for (int i = 0; i < p_positionsArray.length(); i++) {
      try {
        JSONObject jsonReceiptPosition = p_positionsArray.getJSONObject(i);

        // A missing or JSON-null receiptPosID means a new position; any other value is treated as
        // the ID of a position to correct.
        if (jsonReceiptPosition.isNull("receiptPosID")) {
          // Beleg-Modus: Position anlegen
          JSONObject resultObject = createReceiptPosition(p_context, p_user, jsonReceiptPosition, p_receipt, i, receiptIdRequest);
          if (resultObject != null) {
            resultArray.put(resultObject);
          }
        } else {
          // Beleg-Korrektur (verändern, stornieren, stückzahl)
          long receiptPosId = AppUtils.getLongOrDefault(jsonReceiptPosition, "receiptPosID", -1);
          ReceiptPosition rp = ReceiptPosition.find(receiptIdRequest, receiptPosId, false);
          // find signals a missing position with ID -1; such an entry is reported with code 410
          // and skipped.
          if (rp.receiptPosId == -1) {
            String errorMessage = "Receipt position with ID '" + receiptPosId + "' does not exist.";
            resultArray.put(HttpRequestHandler_receiptAbstract.createMessageObject(410, errorMessage, i, receiptIdRequest, receiptPosId));
            continue;
          }

          JSONObject resultObject = updatePosition(jsonReceiptPosition, rp, i, receiptIdRequest);
          if (resultObject != null) {
            resultArray.put(resultObject);
          }
        }

      } catch (Exception e) {
        // An exception affects only this entry: it is reported as code 500 with the exception
        // class name and position -1, and the loop goes on with the next entry.
        resultArray.put(
            HttpRequestHandler_receiptAbstract.createMessageObject(500, e.getClass().getName(), i, receiptIdRequest, -1));

        AppLogger.wtfException("HttpRequestHandler_receiptUpdate.updateReceiptPositions: unexpected error processing receipt position.", e);
      }
    }
    return resultArray;
  }

  /**
   * Order matters here. Authentication, receipt checks and header validation all run before the
   * lock is requested, so rejected requests never reach LockManager, and changes are applied only
   * after the lock status has been confirmed.
   */
  @SuppressWarnings("nls")
  @Override
  public HttpResponse handleRequest(HttpRequest p_request, String p_bodyContent, boolean p_acceptGzip) {
    AppLogger.warn("HttpRequestHandler_receiptUpdate.handleRequest");

    HashMap<String, String> queryParameters = Utility.parseQueryString(p_request.uri.getQuery());
    String userName = queryParameters.get("user");
    String password = queryParameters.get("password");
    // Credentials come from the query string and must equal the configured API user and password.
    // The null checks come first, so missing parameters give 401 instead of an exception.
    if (userName == null || password == null || !userName.equals(SettingKey.API_USER.getValue()) || !password.equals(SettingKey.API_PASSWORD.getValue())) {
      // Authentifizierung fehlgeschlagen
      return new HttpResponse(401, "Unauthorized", null, null);
    }

    String originalBodyContent = p_bodyContent;
    try {
      JSONObject jsonRequest = new JSONObject(p_bodyContent);
      JSONObject jsonData = jsonRequest.getJSONObject("data");
      JSONObject jsonReceipt = jsonData.getJSONObject("receipt");

      // ID prüfen
      Receipt receipt = Receipt.getById(AppUtils.getLongOrDefault(jsonReceipt, "receiptID", -1));
      // A null result, ID -1 or DELETED status is rejected with 400 before any other check.
      if (receipt == null || receipt.receiptId == -1 || receipt.status == ReceiptStatus.DELETED) {
        return new HttpResponse(400, "receiptID invalid or does not exist.", null, null);
      }

      // Nur offene, nicht abgeschlossene Belege sind änderbar
      if (receipt.status != ReceiptStatus.OPEN || receipt.closingStatus) {
        return new HttpResponse(400, "Receipt is not editable", null, null);
      }
      long receiptIdRequest = receipt.receiptId;

      // UNKNOWN means the request sets no status, which later skips the whole status switch.
      ReceiptStatus receiptStatus = ReceiptStatus.UNKNOWN;
      if (!jsonReceipt.isNull("receiptStatus")) {
        receiptStatus = ReceiptStatus.fromCode(jsonReceipt.optInt("receiptStatus", -1));

        // Nur OFFEN, BEZAHLT und STORNIERT sind zulässig.
        if (receiptStatus != ReceiptStatus.OPEN && receiptStatus != ReceiptStatus.PAYED_READONLY && receiptStatus != ReceiptStatus.CANCELED) {
          return new HttpResponse(400, "Invalid receiptStatus on receipt.", null, null);
        }

        // wenn der Status BEZAHLT gesetzt werden soll, dann muss der gesamt-betrag durch amountGiven gezahlt sein, sonst
        // wird der Beleg abgewiesen.
        if (receiptStatus == ReceiptStatus.PAYED_READONLY && !jsonReceipt.isNull("amountGiven")) {
          // Both sides are compared as absolute values, with the sum rounded to two decimals. For
          // a sum of 12.35, an amountGiven of 10 is rejected while 20 or -20 passes. Without
          // amountGiven this check is skipped.
          double amountGiven = Math.abs(jsonReceipt.getDouble("amountGiven"));
          double amountSumGross = Math.abs(Utility.roundTo(receipt.getAmountSumGross(), 2));
          if (amountGiven < amountSumGross) {
            return new HttpResponse(400, "amountGiven is too small", null, null);
          }
        }
      }

      String receiptIdExternal = AppUtils.getStringOrDefault(jsonReceipt, "receiptIDExternal", null);
      // Validation runs only when the ID differs from the stored one, so resending the current ID
      // is never checked for uniqueness against the receipt itself.
      if (receiptIdExternal != null && !receipt.getReceiptIdExternal().equals(receiptIdExternal)) {
        // The limit counts UTF-16 chars: 40 passes, 41 is rejected.
        if (receiptIdExternal.length() > 40) {
          // ungültige externe ID, da zu lang
          return new HttpResponse(400, "receiptIDExternal too long.", null, null);
        }
        boolean receiptIdExternalValid = false;
        int codePoint;
        // Walks by code points so a surrogate pair is tested as one character, and stops at the
        // first non-whitespace one; an all-whitespace ID such as two spaces skips the uniqueness
        // lookup.
        for (int charCount = 0, i = 0; i < receiptIdExternal.length(); i += charCount) {
          codePoint = receiptIdExternal.codePointAt(i);
          charCount = Character.charCount(codePoint);
          if (!Character.isWhitespace(codePoint)) {
            // die externe ID enthält ein nicht-whitespace char
            receiptIdExternalValid = true;
            break;
          }
        }
        // Eindeutigkeit wird nur bei nicht-leerer externer ID geprüft
        if (receiptIdExternalValid) {
          long receiptIdByExternal = Receipt.getIdByExternalId(receiptIdExternal);
          // Any positive ID means another receipt already uses this external ID.
          if (receiptIdByExternal > 0) {
            // externe ID bereits in der db, also ungültig
            return new HttpResponse(400, "receiptIDExternal is not unique.", null, null);
          }
        }
      }

      // The lock is requested once; the loop below only polls its status and does not request it
      // again.
      LockManager.requestLock2(LOCK_REQUESTER, EntityType.RECEIPT, receipt.receiptId, receipt.getReceiptNumber(), false,
          false);
      // At most 10 polls with 500 ms pauses, so waiting lasts about five seconds. The status is
      // mapped through BarcodeTypes.indexOf; value 1 waits, value 2 proceeds and all other values
      // return 423.
      for (int attempt = 0; attempt < 10; attempt++) {
        int receiptAccessStatus = LockManager.getLockStatus(receiptIdRequest, LOCK_REQUESTER, EntityType.RECEIPT);
        switch (BarcodeTypes.indexOf(receiptAccessStatus)) {
          case 1:
            AppLogger.warn("HttpRequestHandler_receiptUpdate.handleRequest: we must wait for lock of receiptID " + receiptIdRequest + " ...");
            Utility.sleepMillis(500L);
            continue;
          case 2:
            // das Lock ist aktiv
            break;
          case 3: {
            String lockerName = receipt.getLabel();
            return new HttpResponse(423, "Could not lock receipt (locked by '" + lockerName + "')", null, null);
          }
          case 4:
            return new HttpResponse(423, "Could not lock receipt (denied)", null, null);
          default:
            return new HttpResponse(423, "Could not lock receipt (internal error)", null, null);
        }
        // Reached only from case 2; case 1 continues the loop and every other case returns.
        break;
      }

      // Re-reads the raw status after the loop. If all 10 polls kept waiting, or the status
      // differs by now, the request ends with a 423 timeout.
      if (LockManager.getLockStatus(receiptIdRequest, LOCK_REQUESTER, EntityType.RECEIPT) != 3) {
        return new HttpResponse(423, "Could not lock receipt (timeout)", null, null);
      }

      // Saved before any change so it can be restored when the request carries no userID.
      long originalChangedUserId = receipt.changedUserId;

      // Receipt ist ggfs. fremd und wird übernommen
      Receipt receiptOwn = receipt;
      // When isNumberInRange is false, the receipt is replaced by the copy returned from
      // copyAndPay, and every later change goes to that copy; if copying throws, the request stops
      // with 500.
      if (!receipt.isNumberInRange()) {
        try {
          receiptOwn = receipt.copyAndPay(LOCK_REQUESTER);
        } catch (Exception e) {
          AppLogger.errorException("HttpRequestHandler_receiptUpdate.handleRequest: failed to copy foreign receipt " + receipt.receiptId + ".", e);
          return new HttpResponse(500, "Internal error", null, null);
        }
      }

      // ID of the receipt actually being changed, used in log messages and when revoking the lock.
      long receiptId = receiptOwn.receiptId;
      if (!jsonReceipt.isNull("customerID")) {
        receiptOwn.setCustomerId(AppUtils.getLongOrDefault(jsonReceipt, "customerID", -1));
      }
      if (!jsonReceipt.isNull("customerNumber")) {
        receiptOwn.setCustomerNumber(AppUtils.getStringOrDefault(jsonReceipt, "customerNumber", ""));
      }
      if (!jsonReceipt.isNull("memoText")) {
        // Appends to the existing memo with a space and trims the result: an existing 'A' plus 'B'
        // gives 'A B', and an empty existing memo gives just 'B'.
        String memoText = receiptOwn.getMemoText() + " " + AppUtils.getStringOrDefault(jsonReceipt, "memoText", "");
        receiptOwn.setMemoText(memoText.trim());
      }
      // Compared again against receiptOwn, since a copy may hold a different external ID than the
      // original receipt.
      if (receiptIdExternal != null && !receiptOwn.getReceiptIdExternal().equals(receiptIdExternal)) {
        receiptOwn.setReceiptIdExternal(receiptIdExternal);
      }

      JSONArray resultArray;
      // Positions are applied before the status change, so the gross sum used below for
      // amountGiven and the tip includes them.
      if (!jsonReceipt.isNull("positions")) {
        JSONArray positionsArray = jsonReceipt.getJSONArray("positions");
        resultArray = updateReceiptPositions(DbUtility.appContext, User.currentUser(), positionsArray, receiptOwn);
      } else {
        resultArray = new JSONArray();
      }

      if (receiptStatus != ReceiptStatus.UNKNOWN) {
        switch (receiptStatus) {
          // There is no break here: after setting the payment data, control falls through into
          // CANCELED, so setStatus runs for both statuses. OPEN goes to default and leaves the
          // status unchanged.
          case PAYED_READONLY: {
            // Bezahlart und erhaltener Betrag von AI übernehmen
            if (!jsonReceipt.isNull("paymentMethod")) {
              receiptOwn.setPaymentMethod(AppUtils.getStringOrDefault(jsonReceipt, "paymentMethod", ""));
            }
            if (!jsonReceipt.isNull("amountGiven")) {
              double amountGiven = jsonReceipt.getDouble("amountGiven");
              receiptOwn.setAmountGiven(amountGiven);
              // Only the amount above the rounded sum is booked as tip: amountGiven 20 against a
              // sum of 12.35 gives a tip of 7.65. An exact or lower amount sets no tip.
              if (Math.abs(amountGiven) - Math.abs(Utility.roundTo(receiptOwn.getAmountSumGross(), 2)) > 0) {
                receiptOwn.setAmountTip(Math.abs(amountGiven) - Math.abs(Utility.roundTo(receiptOwn.getAmountSumGross(), 2)));
              }
            } else {
              // Without amountGiven, the unrounded gross sum is booked as the amount given.
              receiptOwn.setAmountGiven(receiptOwn.getAmountSumGross());
            }
            // Change is set to zero in this branch; any excess amount was booked as tip above.
            receiptOwn.setAmountChange(0.0);
          }
          case CANCELED: {
            Message2 statusMessage = receiptOwn.setStatus(receiptStatus);
            // A warning keeps the status change and is reported as code 110 with position -1. An
            // error resets the payment method and amount given, and ends the request with 500.
            if (statusMessage.isWarning()) {
              // Das soll ja eigentlich nicht passieren ...
              String warningMessage = "Warning while setting receipt status: " + statusMessage.text;
              resultArray.put(
                  HttpRequestHandler_receiptAbstract.createMessageObject(110, warningMessage, -1, receiptOwn.receiptId, -1));
              AppLogger.error(
                  "HttpRequestHandler_receiptUpdate.handleRequest: Receipt.setStatus(" + receiptStatus.name() + ") returned a warning for receiptID "
                      + receiptId + ": " + statusMessage.text);
            } else if (statusMessage.isError()) {
              // Das soll ja eigentlich nicht passieren ...
              AppLogger.wtf(
                  "HttpRequestHandler_receiptUpdate.handleRequest: Receipt.setStatus(" + receiptStatus.name() + ") returned an error for receiptID "
                      + receiptId + ": " + statusMessage.text);
              // zurücksetzen
              receiptOwn.setPaymentMethod("");
              receiptOwn.setAmountGiven(0.0);
              return new HttpResponse(500, "Could not set receiptStatus", null, null);
            }
            break;
          }
          default:
            break;
        }
      }

      // changedUserId ends as the request's userID when one is given; otherwise it is set back to
      // the value saved before the changes.
      if (!jsonReceipt.isNull("userID")) {
        long userId = AppUtils.getLongOrDefault(jsonReceipt, "userID", -1);
        receiptOwn.setChangedUserId(userId);
      } else {
        receiptOwn.setChangedUserId(originalChangedUserId);
      }
      HttpRequestHandler_receiptAbstract.handleVoucherPrint(jsonReceipt, receiptOwn, LOCK_REQUESTER);

      // The lock is revoked on this success path, after all changes and voucher handling.
      LockManager.revokeLock(receiptId, LOCK_REQUESTER, receiptOwn.getReceiptNumber(), EntityType.RECEIPT);

      DBManager.cleanupCaches();
      // Returns the final receipt together with all collected position messages.
      return HttpRequestHandler_receiptAbstract.createSuccessResponse(receiptOwn, resultArray);

    } catch (JSONException e) {
      AppLogger.wtfException("HttpRequestHandler_receiptUpdate.handleRequest: exception parsing body.", e);
      // na prima - wir geben einen Fehler aus
      boolean bodyHasContent = false;
      int codePoint;
      // Only JSON errors reach this point. The body is scanned by code point, so an empty or
      // all-whitespace body gets a different 400 message than malformed JSON.
      for (int i = 0; i < originalBodyContent.length(); i += Character.charCount(codePoint)) {
        codePoint = originalBodyContent.codePointAt(i);
        if (!Character.isWhitespace(codePoint)) {
          bodyHasContent = true;
          break;
        }
      }
      if (!bodyHasContent) {
        return new HttpResponse(400, "Body can not be empty.", null, null);
      } else {
        return new HttpResponse(400, "Body contains no valid JSON.", null, null);
      }
    } catch (Exception e) {
      AppLogger.wtfException("HttpRequestHandler_receiptUpdate.handleRequest: unexpected exception.", e);
    }

    // Reached only after an unexpected exception; every normal path returns earlier.
    return new HttpResponse(500, "Internal error.", null, null);
  }

}
