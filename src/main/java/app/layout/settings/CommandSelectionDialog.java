/*
 * Fullscreen dialog where the user ticks and reorders commands and can choose to hide inactive
 * ones, starting from a semicolon-separated selection key. onCreate attaches a CommandListAdapter,
 * which reports every change to listener through a dispatcher targeting this dialog. onStop
 * reports the final selection and the hide flag once more. Whether the list and the hide switch
 * are set up depends on LicenseManager.getLicensedCount.
 */
package app.layout.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.model.tse.FullscreenDialog;

import app.pelsavio.CallbackDispatcher;
import app.pelsavio.ViewActionListener;

import app.ui.handlers.ItemClickHandler;

import app.ui.usergroups.ToggleCheckedListener;

import java.util.Objects;

import app.settings3.LicenseManager;

public final class CommandSelectionDialog extends FullscreenDialog {
    public CommandListAdapter adapter;
    /**
     * Current hide-inactive flag. It is forced to false whenever the switch is hidden.
     */
    public boolean hideInactive;
    public final SelectionListener listener;
    public final String selectionKey;
    /**
     * Kept so that setTitle can be called before onCreate has found titleView. onCreate then
     * applies the stored title.
     */
    public CharSequence title = null;
    public TextView titleView;

    public CommandSelectionDialog(Context context, boolean hideInactive2, String selectionKey2, SelectionListener listener2) {
        super(context);
        this.hideInactive = hideInactive2;
        this.selectionKey = selectionKey2;
        this.listener = listener2;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, so titleTextView replaces the framework's title
        // bar. The feature must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(R.layout.fragment_layout_command_selection);
        Window window = getWindow();
        if (window != null) {
            window.setDimAmount(0.0f);
        }
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        // Each required view is checked, so a layout missing one fails immediately in onCreate.
        Objects.requireNonNull(titleTextView);
        this.titleView = titleTextView;
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        Objects.requireNonNull(messageTextView);
        ListView selectionListView = (ListView) findViewById(R.id.selectionListView);
        Objects.requireNonNull(selectionListView);
        SwitchWithLabel hideInactiveSwitch = (SwitchWithLabel) findViewById(R.id.hideInactiveSwitch);
        Objects.requireNonNull(hideInactiveSwitch);
        View closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
        Objects.requireNonNull(closeButton);
        this.titleView.setText(this.title);
        messageTextView.setText(R.string.lbl_adjustCommandListDescription);
        int licensedCount = LicenseManager.getLicensedCount();
        // The adapter is created only for licence count 3 or 2. Otherwise the list stays empty and
        // adapter stays null.
        if (licensedCount == 3 || licensedCount == 2) {
            // The dispatcher carries this dialog as its target. The adapter casts it back to read
            // listener and hideInactive.
            CommandListAdapter serializeSelection = new CommandListAdapter(this.selectionKey, new CallbackDispatcher(20, this));
            this.adapter = serializeSelection;
            selectionListView.setAdapter(serializeSelection);
            selectionListView.setOnItemClickListener(new ItemClickHandler(13, this));
        }
        if (LicenseManager.getLicensedCount() == 2) {
            hideInactiveSwitch.setChecked(this.hideInactive, false);
            hideInactiveSwitch.setOnCheckedChangeListener(new ToggleCheckedListener(2, this));
        } else {
            this.hideInactive = false;
            // 8 is View.GONE, so the hidden switch takes no space.
            hideInactiveSwitch.setVisibility(8);
        }
        closeButton.setOnClickListener(new ViewActionListener(22, this));
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.listener != null) {
            // The selection is reported on every stop, even when nothing changed.
            this.listener.onSelectionChanged(this.adapter.serializeSelection(), this.hideInactive);
        }
    }

    /**
     * Stores the title, and updates the view only once onCreate has found it.
     */
    @Override
    public final void setTitle(CharSequence title2) {
        this.title = title2;
        if (this.titleView != null) {
            this.titleView.setText(title2);
        }
    }
}
