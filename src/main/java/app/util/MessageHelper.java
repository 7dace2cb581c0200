package app.util;

import android.content.Context;

import app.ui.helpers.AppUtils;

/** Shows a short text (such as a setting's hint) to the user in the app's message window. */
public final class MessageHelper {

    private MessageHelper() {
    }

    public static void showMessage(Context context, CharSequence message) {
        AppUtils.showToast(context, message);
    }
}
