/*
 * Edits the display layout of one customer group in a PelsaVioDisplayView. On first creation the
 * group and its stored displaySettings come from the intent. After recreation they come from the
 * saved state, including the layout edited so far. The close button and the save button go to
 * PelsaVioEditorClickListener with codes 0 and 1. A back-press callback is registered in onCreate.
 * showCancelDialog asks whether to leave and hands the answer to DismissHandler.
 */
package com.brideto.cashbox.view.pelsavio;

import android.os.Bundle;
import android.widget.TextView;

import app.pelsavio.BackPressCallback;
import app.pelsavio.PelsaVioEditorClickListener;
import app.pelsavio.CustomerStatistics;
import app.pelsavio.DismissHandler;
import app.customer.CustomerGroup;
import app.model.tse.AlertDialog;
import app.notification.ThemedActivity;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.HashMap;

public class PelsaVioEditorActivity extends ThemedActivity {

    public static final int DEFAULT_FLAG = 0;

    public CustomerGroup customerGroup = null;
    public PelsaVioDisplayView displayView;


    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customergroup_edit_layout);

        final TextView titleView = findViewById(R.id.titleTextView);
        displayView = findViewById(R.id.pelsaVioDisplay);
        final ButtonWithScaledImage btnSave = findViewById(R.id.saveBtn);
        final ButtonWithScaledImage btnClose = findViewById(R.id.closeBtn);

        // Taking the layout string from saved state on recreation keeps edits that were not yet
        // saved to the group.
        if(savedInstanceState==null) {
            customerGroup = CustomerGroup.getById(getIntent().getLongExtra("customerGroupID", -1));
            displayView.setLayoutData(customerGroup.displaySettings);
        }
        else {
            customerGroup = CustomerGroup.getById(savedInstanceState.getLong("customerGroupID", -1));
            displayView.setLayoutData(savedInstanceState.getString("layoutData", ""));
        }

        displayView.setEditModeEnabled(true);
        // An empty statistics map is passed, so no customer figures are supplied while editing.
        displayView.setData(customerGroup, new CustomerStatistics(new HashMap<>()));
        displayView.setOnItemClickedListener(new CustomerStatistics(this));

        titleView.setText(getString(R.string.lbl_graphicalEditor) + " - " + customerGroup.getText());
        btnClose.setOnClickListener(new PelsaVioEditorClickListener(this, 0));
        btnSave.setOnClickListener(new PelsaVioEditorClickListener(this, 1));

        final BackPressCallback backPressCallback = new BackPressCallback(1, this);

        h().a(backPressCallback);
    }

    /** The close button: asks whether to leave without saving. */
    public final void handleButtonClick() {
        showCancelDialog();
    }

    /**
     * Yes/no question about cancelling. The activity does nothing with the answer itself:
     * DismissHandler, built with code 0, receives it when the dialog closes.
     */
    public final void showCancelDialog() {
        final AlertDialog dialog = new AlertDialog(this);
        dialog.setMessageResource(R.string.lbl_cancelQuestion);
        dialog.setPositiveButtonResource(R.string.lbl_yes);
        dialog.setNegativeButtonResource(R.string.lbl_no);
        dialog.setOnDismissListener(new DismissHandler(this, dialog, 0));
        dialog.show();

    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These are the keys read back in onCreate. The layout is taken from the view, so it
        // includes edits not yet written to the group.
        outState.putLong("customerGroupID", customerGroup.groupId);
        outState.putString("layoutData", displayView.getLayoutData());
    }
}
