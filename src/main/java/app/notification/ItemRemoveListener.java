/*
 * Deletes an item from an EntitySelectionAdapter once its removal animation finishes. The adapter
 * and item are fixed at construction, and the other three callbacks do nothing.
 */
package app.notification;

import android.animation.Animator;

import app.settings3.SelectableItem;

public final class ItemRemoveListener implements Animator.AnimatorListener
{
    public final EntitySelectionAdapter adapter;
    public final SelectableItem item;

    public ItemRemoveListener(final EntitySelectionAdapter adapter, final SelectableItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onAnimationCancel(final Animator animator) {
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        final EntitySelectionAdapter adapter = this.adapter;
        // The item is taken out of both the unfiltered list and the shown list, so a later filter
        // pass cannot bring it back. Android's Animator also calls onAnimationEnd after a cancel,
        // so a cancelled animation still removes the item.
        adapter.allEntities.remove(this.item);
        adapter.entities.remove(this.item);
        this.item.cancel();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAnimationRepeat(final Animator animator) {
    }

    @Override
    public void onAnimationStart(final Animator animator) {
    }
}
