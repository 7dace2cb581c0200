/*
 * Shows the app's notifications in a full-screen dialog that stays subscribed to the shared
 * notification manager only while it is started. onCreate inflates the layout, binds the
 * empty-state text and the list, installs the list adapter and wires the close button. onStart
 * adds the single listener instance to the manager's listener list and posts it a snapshot of the
 * current notifications on the manager's main handler. onStop removes that same instance and
 * resets the adapter, so onCreate must have run first.
 */
package app.notification;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.pelsavio.ViewActionListener;
import app.log.ListenerTask;
import app.log.NotificationCenter;
import app.log.NotificationManager2;
import app.model.tse.FullscreenDialog;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("WeakerAccess")
public final class NotificationCenterFragment extends FullscreenDialog {
    /**
     * One instance for the dialog's lifetime, so the object removed in onStop is the same
     * reference that onStart added.
     */
    public final NotificationUpdater listener = new NotificationUpdater(this);

    public TextView noNotificationsText;
    public ListView notificationList;

    public NotificationCenterFragment(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_notification_center);
        noNotificationsText = findViewById(R.id.noNotificationsTextView);
        notificationList = findViewById(R.id.notificationList);

        final ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

        // ListAdapter
        notificationList.setAdapter(new NotificationListAdapter(getContext()));

        // OnClickListeners
        closeBtn.setOnClickListener(new ViewActionListener(11, this));
    }

    @Override
    public void onStart() {
        super.onStart();
        NotificationManager2 manager = NotificationCenter.instance;
        CopyOnWriteArrayList listeners = manager.listeners;
        listeners.add(listener);
        // deliver the current notifications to the newly registered listener
        ArrayList list = new ArrayList<>(manager.notifications);
        manager.mainHandler.post(new ListenerTask(listener, list, 1));
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationManager2 manager = NotificationCenter.instance;
        manager.listeners.remove(listener);
        ListAdapter adapter = notificationList.getAdapter();
        if (adapter instanceof NotificationListAdapter) {
            NotificationListAdapter listAdapter = (NotificationListAdapter) adapter;
            // Ends the animation and drops the held items so neither stays active or cached after
            // the dialog stops.
            listAdapter.pulseAnimator.end();
            listAdapter.items.clear();
        }
    }

}
