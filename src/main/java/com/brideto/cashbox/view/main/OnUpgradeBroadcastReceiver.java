/*
 * Sets the upgradePending flag on the running MyApplication when its broadcast arrives and does
 * nothing else.
 */
package com.brideto.cashbox.view.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnUpgradeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ((MyApplication) context.getApplicationContext()).upgradePending = true;
    }
}
