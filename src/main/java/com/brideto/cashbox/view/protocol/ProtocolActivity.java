/*
 * Runs a filtered list screen: the entity type, entity id, search text and date interval are
 * handed to a ProtocolLoader, whose result comes back through a ResultDispatcher tied to this
 * activity. At most one loader is held at a time, because loadProtocol cancels the current one
 * before starting the next. Loading starts in onStart. In onStop the running loader is cancelled
 * and any pending search runnable is removed. The spinner, date picker, close button and search
 * field each get a listener object carrying this activity and a numeric code, so their events
 * dispatch back here.
 */
package com.brideto.cashbox.view.protocol;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.async.DateIntervalEnum;
import app.camera.ResultDispatcher;
import app.pelsavio.TaskDispatcher;
import app.dialogs.ActivityTextWatcher;
import app.notification.ThemedActivity;
import app.protocol.ProtocolListAdapter;
import app.protocol.FilterSpinnerAdapter;
import app.protocol.ProtocolLoader;
import app.settings3.EntityType;
import app.softwareupdate.DialogClickListener;
import app.timerecord.ActivityEditorActionHandler;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.pepperm.cashbox.demo.R;
import ui.peripherals.DispatchCallback;

public class ProtocolActivity extends ThemedActivity {


    public static final int DEFAULT_FLAG = 0;
    public EditTextImproved searchEditText;
    public EditTextImproved searchHandler;
    public ListView protocolListView;

    /**
     * The same instance is passed to removeCallbacks on the search field in onStop, so a pending
     * post of it cannot run after the activity stops.
     */
    public final TaskDispatcher searchRunnable = new TaskDispatcher(29, this);
    /**
     * Holds only the latest request; it is null when nothing is loading or after onStop.
     */
    public ProtocolLoader protocolTask = null;

    public EntityType entityType = EntityType.DISPLAY_ALL;
    /**
     * Stays -1 when the intent has no "entityID" extra, because that is the default passed to
     * getLongExtra.
     */
    public long entityId = -1;

    public DateIntervalEnum dateInterval = DateIntervalEnum.THIS_MONTH;


    public final void reload() {
        loadProtocol();
    }

    public final void loadProtocol() {
        // The running loader is cancelled and dropped before a new one is built, so the field
        // never refers to a stale request.
        if (protocolTask != null) {
            protocolTask.cancel();
            protocolTask = null;
        }
        // A null text from the field becomes an empty search string, so the loader always gets a
        // non-null query.
        CharSequence text = searchEditText.getText();
        protocolTask = new ProtocolLoader(entityType, entityId, (text == null ? "" : text).toString(),
                                          dateInterval);
        // The callback is added before execute so that it is already registered when the loader
        // starts.
        protocolTask.addCallback(new ResultDispatcher(5, this));
        protocolTask.execute();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_protocol);
        SpinnerWithLabel entitySelectionSpinner = (SpinnerWithLabel) findViewById(R.id.entitySelectionSpinner);
        DateIntervalPicker dateIntervalPicker = (DateIntervalPicker) findViewById(R.id.dateIntervalPicker);
        searchEditText = (EditTextImproved) findViewById(R.id.searchEditText);
        // Both fields refer to the same view.
        searchHandler = searchEditText;
        protocolListView = (ListView) findViewById(R.id.protocolListView);
        View closeBtn = (ButtonWithScaledImage) findViewById(R.id.closeBtn);

        int entityTypeID = getIntent().getIntExtra("entityTypeID", -1);
        // With no "entityTypeID" extra, everything is shown and the spinner stays visible for
        // choosing. A given id fixes the type through EntityType.fromId and hides the spinner.
        if (entityTypeID == -1) {
            entityType = EntityType.DISPLAY_ALL;
            entitySelectionSpinner.setVisibility(View.VISIBLE);
        } else {
            entityType = EntityType.fromId(entityTypeID);
            entitySelectionSpinner.setVisibility(View.GONE);
        }
        entityId = getIntent().getLongExtra("entityID", -1);

        entitySelectionSpinner.setAdapter(new FilterSpinnerAdapter(this));
        entitySelectionSpinner.setSelection(0, false, true);
        entitySelectionSpinner.setOnItemSelectedListener(new MultiPurposeCallback(this, entitySelectionSpinner, 18));

        dateIntervalPicker.setDateInterval(dateInterval);
        dateIntervalPicker.setOnDateSelectionChangeListener(new DispatchCallback(6, this));
        protocolListView.setAdapter(new ProtocolListAdapter());
        closeBtn.setOnClickListener(new DialogClickListener(1, this));

        searchEditText.setOnEditorActionListener(new ActivityEditorActionHandler(7, this));
        searchEditText.addTextChangedListener(new ActivityTextWatcher(15, this));

    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start, so returning to the activity reloads with the current filters.
        loadProtocol();
    }

    @Override
    public final void onStop() {
        super.onStop();
        searchEditText.removeCallbacks(searchRunnable);
        if (protocolTask != null) {
            protocolTask.cancel();
            protocolTask = null;
        }
    }


}
