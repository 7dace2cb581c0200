/*
 * Responds to system broadcasts that the clock, date or time zone changed. It clears the zone and
 * offset cached in SystemClock2, writes a protocol entry with the new local time and zone id, and
 * then restarts clock synchronisation.
 */
package com.brideto.cashbox.model.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;

import app.log.AppLogger;

import app.settings3.EntityType;

import app.files2.Utility;

import app.cashbox.data.ProtocolEntry;

public class SystemClockBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only these three actions lead to work here; the intent filter may deliver others, and
        // those are ignored.
        if ("android.intent.action.TIME_SET".equals(intent.getAction())
                || "android.intent.action.DATE_CHANGED".equals(intent.getAction())
                || "android.intent.action.TIMEZONE_CHANGED".equals(intent.getAction())) {

            AppLogger.warnTagged("Speedy", "SystemClockBroadcastReceiver called...");

            // The cache is reset before the protocol entry is built, and that entry reads
            // getCurrentTime and getZone.
            SystemClock2.zone = null;
            SystemClock2.offsetSeconds.set(0);

            // The text resource holds $1 and $2 placeholders, which take the current time
            // formatted to minutes and the zone id.
            ProtocolEntry
                    .log(-1L, context.getString(R.string.lbl_androidsettings), context.getString(R.string.txt_clockSet)
                            .replace("$1", SystemClock2.getCurrentTime().format(Utility.dotDateTimeMinutes))
                            .replace("$2", SystemClock2.getZone().id),
                            EntityType.NONE);

            SystemClock2.startSyncIfConfigured();
            // This posts the sync runnable at once as well, so the corrected clock is synced
            // without waiting for a scheduled run.
            SystemClock2.handler.post(SystemClock2.syncRunnable);
        }
    }
}
