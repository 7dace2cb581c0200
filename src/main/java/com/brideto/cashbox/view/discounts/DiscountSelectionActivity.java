/*
 * Shows the discounts for one usage, passed in the starting intent as "discountUsage" (default 0),
 * in a dialog-style window. onCreate sends list item clicks and the close button to handlers built
 * with code 1 and reads the usage value. onResume then builds the list from it.
 */
package com.brideto.cashbox.view.discounts;

import android.os.Bundle;
import android.widget.ListView;

import app.pelsavio.ViewActionListener;
import app.ui.handlers.ItemClickHandler;
import app.notification.ThemedActivity;
import app.selection.DiscountSelectionAdapter;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

/**
 * Activity für die Auswahl eines Rabattes über ein Dialogfenster.
 */
public class DiscountSelectionActivity extends ThemedActivity {
    public int discountUsage                 = 0;

    public ListView discountListView;

    @SuppressWarnings("unused")
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discount_selection);

        discountListView = findViewById(R.id.discountListView);
        final ButtonWithScaledImage btnClose = findViewById(R.id.closeBtn);

        discountListView.setOnItemClickListener(new ItemClickHandler(1, this));
        btnClose.setOnClickListener(new ViewActionListener(1, this));

        discountUsage = getIntent().getIntExtra("discountUsage", 0);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume rather than once in onCreate, so the list is
        // current after returning to this screen. discountUsage is already set because onCreate
        // runs before onResume.
        discountListView.setAdapter(new DiscountSelectionAdapter(discountUsage));
    }
}
