package com.brideto.cashbox.view.general;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.files2.Message2;
import app.pelsavio.ViewActionListener;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;

/**
 * Reads one NFC tag with the configured NFC sensor driver and returns its hex id as the result
 * (extra EXTRA_TAG_ID). The cancel button closes it without a result.
 */
public class NFCActivity extends AppCompatActivity implements NfcTagListener {
    public static final String EXTRA_TAG_ID = "nfcTagId";

    public NfcSensorDriver nfcSensorDriver;
    public TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        statusText = new TextView(this);
        statusText.setText(R.string.lbl_nfcsensor);
        root.addView(statusText);
        Button cancelBtn = new Button(this);
        cancelBtn.setText(android.R.string.cancel);
        cancelBtn.setOnClickListener(new ViewActionListener(10, this));
        root.addView(cancelBtn);
        setContentView(root);
        nfcSensorDriver = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getString(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcSensorDriver != null) {
            nfcSensorDriver.startListening(this, this);
        }
    }

    @Override
    protected void onPause() {
        if (nfcSensorDriver != null) {
            nfcSensorDriver.stopListening(this, this);
        }
        super.onPause();
    }

    @Override
    public void onCardPresenceChanged(boolean isPresent) {
    }

    /** A valid tag ends the activity with its id; an erroneous one shows the status and waits. */
    @Override
    public void onTagResult(Message2 status, String tagIdHexNormalized) {
        if (status != null && status.isError()) {
            statusText.setText(status.text);
            return;
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TAG_ID, tagIdHexNormalized));
        finish();
    }

    /** The cancel button: closes without a result. */
    public static void handleViewClick(NFCActivity activity, View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
