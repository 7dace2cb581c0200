/*
 * Builds a demo-data import screen with a sector spinner filled by a FilterSpinnerAdapter, an
 * import button and a cancel button. The confirmation label and text field start hidden. The
 * spinner's DispatchCallback and the two DemoDataImportClickListener instances all receive this
 * activity. The three view fields are public, so code holding the activity can reach them.
 */
package com.brideto.cashbox.view.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.protocol.FilterSpinnerAdapter;

import app.notification.ThemedActivity;

import app.settings5.DemoDataImportClickListener;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import ui.peripherals.DispatchCallback;

public class DemoDataImportActivity extends ThemedActivity {
    public static final int DEFAULT_VALUE = 0;

    public SpinnerWithLabel sectorSpinner;
    public EditTextWithLabel confirmationEditText;
    public TextView confirmationTextView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees the local theme flag during its
        // own onCreate.
        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_demodata_import);

        sectorSpinner = findViewById(R.id.sectorSpinner);
        confirmationEditText = findViewById(R.id.confirmationEditText);
        confirmationTextView = findViewById(R.id.confirmationTextView);

        View importButton = findViewById(R.id.importBtn);
        View cancelButton = findViewById(R.id.cancelBtn);

        // Both confirmation views start GONE, so they take no layout space until code elsewhere
        // changes their visibility.
        confirmationTextView.setVisibility(View.GONE);
        confirmationEditText.setVisibility(View.GONE);

        sectorSpinner.setAdapter(new FilterSpinnerAdapter(this));
        sectorSpinner.setSelectedPosition(-1, false, true);
        sectorSpinner.setOnItemSelectedListener(new DispatchCallback(17, this));
        // Both buttons share one listener class, and the second argument tells the two instances
        // apart: 0 for import, 1 for cancel.
        importButton.setOnClickListener(new DemoDataImportClickListener(this,0));
        cancelButton.setOnClickListener(new DemoDataImportClickListener(this,1));
    }
}
