/*
 * Contract each endpoint implements: handleRequest receives the parsed request, the UTF-8 body
 * (empty when none was read) and the connection's secure flag, and returns the response to send;
 * the constants are names and codes shared by implementations.
 */
package http;

import android.content.Context;

public interface RequestHandler {

    String KEY_META = "meta";
    String KEY_MESSAGES = "messages";
    String KEY_MESSAGE_TEXT = "messageText";
    String KEY_MESSAGE_CODE = "messageCode";
    String KEY_MESSAGE_REFERENCE = "messageReference";
    String KEY_MESSAGE_REFERENCE_ENTITY_TYPE = "entityType";

    String KEY_DATA = "data";

    String KEY_APP_NAME = "appName";
    String KEY_APP_VERSION_NAME = "appVersionName";
    String KEY_APP_VERSION_CODE = "appVersionCode";
    String KEY_PASSWORD = "password";
    String KEY_USER = "user";
    String KEY_CASHBOX_NAME = "cashboxName";

    int CODE_SUCCESS_GENERAL = 200;

    int CODE_WARNING_GENERAL = 100;
    int CODE_WARNING_INTERNAL = 110;
    int CODE_WARNING_INVALID_DATA = 111;

    int CODE_ERROR_INVALID_DATA = 411;
    int CODE_ERROR_INVALID_ID = 410;
    int CODE_ERROR_ENTITY_NOT_EDITABLE = 420;
    int CODE_ERROR_INTERNAL = 500;

    /**
     * Any exception thrown here is turned into a 500 by HttpConnection.
     */
    HttpResponse handleRequest(HttpRequest request, String requestBody, boolean secure);

    default void startup(Context context) {
    }

    default void shutdown() {
    }
}
