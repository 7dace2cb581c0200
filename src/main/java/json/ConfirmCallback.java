package json;

import com.google.gson.Gson;

/**
 * The Gson instance that turns the personalisation data into JSON.
 */
public final class ConfirmCallback {
    public static final Gson gson = new Gson();

    private ConfirmCallback() {
    }
}
