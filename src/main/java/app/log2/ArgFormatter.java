/*
 * Renders one log argument as text, choosing how by the mode fixed at construction: mode 0 prints
 * the value itself, mode 1 prints a ComponentName's package, and any other mode prints an Intent's
 * target package.
 */
package app.log2;

import android.content.ComponentName;
import android.content.Intent;

import logging.LevelFilter;
import logging.ValueRenderer;

import markers.ConstructorMarker;

import payment.ServiceMarker;

import app.helper.CashboxUtils;

import java.util.Locale;

public final class ArgFormatter implements ValueRenderer {
    /**
     * Selects the branch taken in format; the no-argument constructor sets 0.
     */
    public final int mode;

    public ArgFormatter() {
        mode = 0;
    }

    @Override
    public final String format(Locale source, LevelFilter value, int value2, String value3, Object value4, boolean value5, Integer sourceRaw) {
        switch (mode) {
            case 0:
                // String.valueOf turns a null argument into "null". A ServiceMarker gets its
                // custom string only when the boolean flag is also set.
                return String.valueOf(value4 instanceof ServiceMarker && value5 ? CashboxUtils.getCustomString((ServiceMarker) value4) : value4);
            case 1:
                return ((ComponentName) value4).getPackageName();
            default: {
                // Modes other than 0 and 1 cast without checking, so a non-Intent argument throws
                // ClassCastException. An Intent with no component, or with a null package, falls
                // back to its own toString.
                Intent newIntent = (Intent) value4;
                ComponentName cn = newIntent.getComponent();

                if (cn != null) {
                    String packageName = cn.getPackageName();
                    if (packageName != null) {
                        return packageName;
                    }
                }

                return newIntent.toString();
            }
        }
    }

    public ArgFormatter(ConstructorMarker marker, int mode) {
        this.mode = mode;
    }
}
