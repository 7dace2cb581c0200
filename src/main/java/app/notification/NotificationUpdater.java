/*
 * Pushes a new notification list to one of two targets chosen by the constructor: a
 * NotificationCenterFragment (kind 0) or a NotificationPreviewView held through a WeakReference
 * (kind 1). For the fragment, it toggles the empty-state text, swaps the adapter's item list,
 * refreshes the list and starts or ends the adapter's pulse animator. The preview view is updated
 * only while it still exists and is attached to a window.
 */
package app.notification;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.group.FilterPredicate;

import com.brideto.cashbox.view.general.NotificationPreviewView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class NotificationUpdater {

    /**
     * Kind 0 means the target is the fragment itself, and kind 1 means it is a WeakReference to
     * the preview view. updateItems casts the target according to this value.
     */
    public final int kind;
    public final Object target;
    public NotificationUpdater(NotificationCenterFragment fragment) {
        kind = 0;
        this.target = fragment;
    }

    public final void updateItems(ArrayList items) {
        switch (kind) {
            case 0:
                NotificationCenterFragment fragment = (NotificationCenterFragment) this.target;
                // While the fragment is not showing, nothing is changed, so it keeps its old list
                // until the next update.
                if (fragment.isShowing()) {
                    fragment.noNotificationsText.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
                    ListView notificationList = fragment.notificationList;
                    ListAdapter adapter = notificationList.getAdapter();
                    // An adapter of any other type is left alone, including the animator.
                    if (adapter instanceof NotificationListAdapter) {
                        NotificationListAdapter listAdapter = (NotificationListAdapter) adapter;
                        ValueAnimator animator = listAdapter.pulseAnimator;
                        listAdapter.items = items;
                        // notifyDataSetChanged makes the ListView call getView again for the
                        // swapped list.
                        listAdapter.notifyDataSetChanged();

                        if (items.stream().anyMatch(new FilterPredicate(9)) && !animator.isStarted()) {
                            animator.start();
                        } else if (animator.isStarted()) {
                            animator.end();
                        }
                    }
                }
                break;
            default:
                WeakReference reference = (WeakReference) this.target;
                NotificationPreviewView previewView = (NotificationPreviewView) reference.get();
                // A cleared reference or a detached view skips the update silently.
                if (previewView != null) {
                    if (previewView.isAttachedToWindow()) {
                        NotificationPreviewView.applyNotifications(previewView, items);
                    }
                }
        }
    }

    public NotificationUpdater(NotificationPreviewView previewView) {
        kind = 1;
        this.target = new WeakReference<>(previewView);
    }
}
