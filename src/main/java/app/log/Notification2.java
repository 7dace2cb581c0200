/*
 * Notification record holding severity, time, group, message, details, an optional action and an
 * optional callback run on removal. buildText turns it into display text. equals and hashCode use
 * only the id.
 */
package app.log;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import app.files2.Utility;

import time.DateTime;

import java.util.Objects;

public final class Notification2 {
    public final ContextAction action;

    public final IdCallback callback;

    public final CharSequence details;
    public final int duration;
    public final boolean dismissable;

    public final String id;

    public final CharSequence message;
    public final int severity;

    public final DateTime time;
    public final int group;

    public Notification2(String str, int i, boolean z, DateTime dateTime, int i2, CharSequence charSequence, CharSequence charSequence2, ContextAction contextAction, int i3, IdCallback idCallback) {
        this.id = str;
        this.severity = i;
        this.dismissable = z;
        this.time = dateTime;
        this.group = i2;
        this.message = charSequence;
        this.details = charSequence2;
        this.action = contextAction;
        this.duration = i3;
        this.callback = idCallback;
    }

    /**
     * The label is chosen by severity: 20 is warning, 30 error, 40 priority, and any other value
     * info. Example: severity 30 with empty details gives the time with seconds, a space, the
     * error label, a newline and the message. Non-empty details are added after a blank line.
     * details must be non-null, since its length is read.
     */
    public final String buildText(Context ctx) {
        String string;
        int i = this.severity;
        if (i == 20) {
            string = ctx.getString(R.string.lbl_warning);
        } else if (i != 30) {
            string = i != 40 ? ctx.getString(R.string.lbl_info) : ctx.getString(R.string.lbl_priority);
        } else {
            string = ctx.getString(R.string.lbl_error);
        }
        String str = this.time.format(Utility.dotDateTimeSeconds) + " " + string + "\n" + ((Object) this.message);
        return this.details.length() > 0 ? str + "\n\n" + ((Object) this.details) : str;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj != null && Notification2.class == obj.getClass() && this.id.equals(((Notification2) obj).id);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Objects.hash(this.id);
    }
}
