package com.brideto.cashbox.view.main;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.commonslib.model.FilePermissionHelper;
import com.pepperm.cashbox.demo.R;

import app.cashbox.ui.AppStartResultListener;
import app.log.AppLogger;
import app.misc.TaggedAdapter;
import app.model.tse.AlertDialog;
import app.model.tse.BaseActivity;
import app.startup2.AppStartup;
import startup.DialogResult;

/**
 * The launcher activity. It shows the start-up progress while AppStartup runs the start-up task,
 * and AppStartup.finalizeInit takes over once that task has finished. Other activities come here
 * while the application is not initialized yet, so this one is not a ThemedActivity (which would
 * send it back to itself).
 */
public class ApplicationStartActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS = 0;

    public ProgressBar progressBar;
    public TextView progressTextView;
    public FilePermissionHelper filePermissionHelper;
    public CancellationSignal cancellationSignal;
    public AlertDialog storagePermissionDialog;
    public AlertDialog locationPermissionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug("ApplicationStartActivity.onCreate: start application initialization.");
        setContentView(R.layout.activity_application_start);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressTextView = (TextView) findViewById(R.id.progressTextView);
        this.progressBar.setMax(100);
        // A granted storage permission, asked for by the update that finalizeInit may start,
        // completes the start-up.
        this.filePermissionHelper = FilePermissionHelper.create(this, new AppStartResultListener(this, 0));
        this.cancellationSignal = AppStartup.startCancellable(this, new TaggedAdapter(this), new DialogResult(this));
    }

    @Override
    public void onDestroy() {
        CancellationSignal signal = this.cancellationSignal;
        this.cancellationSignal = null;
        if (signal != null) {
            signal.cancel();
        }
        if (storagePermissionDialog != null && storagePermissionDialog.isShowing()) {
            storagePermissionDialog.dismiss();
        }
        if (locationPermissionDialog != null && locationPermissionDialog.isShowing()) {
            locationPermissionDialog.dismiss();
        }
        super.onDestroy();
    }
}
