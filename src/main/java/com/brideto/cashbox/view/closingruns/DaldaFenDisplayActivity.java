/*
 * Shows one stored closing run for viewing. onCreate loads the DaldaFen whose id comes in the
 * intent extra, refreshes its receipt filter unless it is a collection, and starts
 * DaldaFenResultTask behind a wait dialog, handing the result to a ResultDispatcher with this
 * activity. The title depends on whether the run is a simulation, a collection or limited to one
 * user, and the licensed count decides whether the send button is visible. Close, print and send
 * clicks go to DaldaFenButtonListener instances on this activity.
 */
package com.brideto.cashbox.view.closingruns;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;
import app.camera.ResultDispatcher;
import app.daldafen.DaldaFenButtonListener;
import app.daldafen.DaldaFenResultTask;
import app.helper.DbUtility;
import app.notification.ThemedActivity;
import app.receipt.DaldaFen;
import app.settings3.LicenseManager;
import app.model.tse.SimpleAlertDialog;

/**
 * Eine Activity zur Anzeige eines Tagesabschlusses
 * 
 */
public class DaldaFenDisplayActivity extends ThemedActivity {

    public static final int defaultFlag = 0;
    public DaldaFen daldaFen;
    public SimpleAlertDialog progressDialog;
    public TextView titleView;
    public ButtonWithScaledImage sendButton;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        useLocalTheme = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closing_run_display);

        titleView = findViewById(R.id.titleTextView);

        final ButtonWithScaledImage closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new DaldaFenButtonListener(this, 0));

        final ButtonWithScaledImage printButton = findViewById(R.id.printBtn);
        printButton.setOnClickListener(new DaldaFenButtonListener(this, 1));

        sendButton = findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(new DaldaFenButtonListener(this, 2));

        // The id defaults to -1 when the extra is missing.
        daldaFen = DaldaFen.findById(this.getIntent().getLongExtra("DaldaFenDisplayActivity.daldaFenId",
                -1L));
        if (!daldaFen.collection) {
            daldaFen.updateReceiptFilter();
        }

        // Wartedialog
        progressDialog = new SimpleAlertDialog(DbUtility.requireContext());
        progressDialog.setTitle(R.string.lbl_wait);
        progressDialog.setIndeterminateVisible(true);
        progressDialog.setMessageResource(R.string.txt_generatePreview);
        progressDialog.show();

        final BaseAsyncTask task = new DaldaFenResultTask(daldaFen);
        task.addCallback(new ResultDispatcher(7, this));
        task.execute();

        final String title;
        // A real run shows the closing label and its number. For a simulation, a filterUserId of
        // -1 picks the general simulation label and any other value picks the per-user label.
        if (daldaFen.simulation) {
            if (daldaFen.collection) {
                title = getString(R.string.lbl_closingCollection);
            } else if (daldaFen.filterUserId == -1L) {
                title = getString(R.string.lbl_closingSim2);
            } else {
                title = getString(R.string.lbl_closingSimUser);
            }
        } else {
            title = getString(R.string.lbl_closing) + " " + daldaFen.number;
        }
        titleView.setText(title);



        // Counts 0 and 1 hide the send button and 2 and 3 show it; any other count keeps the
        // layout's visibility.
        final int licensedCount = LicenseManager.getLicensedCount();
        switch (licensedCount) {
            case 1:
            case 0:
                sendButton.setVisibility(View.GONE);
                break;
            case 3:
            case 2:
                sendButton.setVisibility(View.VISIBLE);
        }

        // On tablets the send button's text is removed.
        if(isTablet()) {
            sendButton.setText(null);
        }
    }


    /** The fragment manager of this activity, under the name the result listeners use. */
    public final FragmentManager l() {
        return getSupportFragmentManager();
    }
}
