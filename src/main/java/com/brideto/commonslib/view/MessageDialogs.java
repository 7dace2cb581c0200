/*
 * Static helpers that route plain messages, errors and OperationResult values to the toast methods
 * of AppUtils, so callers need only a context.
 */
package com.brideto.commonslib.view;

import android.content.Context;

import app.ui.helpers.AppUtils;

import com.pepperm.cashbox.demo.R;

import core.shared.commons.util.OperationResult;

/**
 * Shows messages and operation results to the user in the app's message window.
 */
public final class MessageDialogs {
    /**
     * Not instantiable; every member is static.
     */
    private MessageDialogs() {
    }

    public static void showMessage(Context context, int messageId) {
        AppUtils.showToast(context, messageId);
    }

    /**
     * The duration goes to AppUtils unchanged; the two-argument form leaves it to AppUtils.
     */
    public static void showMessage(Context context, int messageId, int duration) {
        AppUtils.showToastWithDuration(context, messageId, duration);
    }

    public static void showTimed(Context context, CharSequence message, int duration) {
        AppUtils.showToastNoIcon(context, message, duration);
    }

    /**
     * Errors carry the stop icon and the error label as their title.
     */
    public static void showError(Context context, CharSequence message) {
        AppUtils.showToastMessage(context, R.drawable.stop, context.getString(R.string.lbl_error), message, 0, false);
    }

    /**
     * Passes 0 as the duration; showResultTimed passes the caller's.
     */
    public static void showResult(Context context, OperationResult result) {
        AppUtils.showResultToast(context, result, 0);
    }

    public static void showResultTimed(Context context, OperationResult result, int duration) {
        AppUtils.showResultToast(context, result, duration);
    }
}
