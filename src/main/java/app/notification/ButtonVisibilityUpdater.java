/*
 * Decides, once the row has been laid out, whether the more button fits between the nearest
 * visible element on the left and the nearest visible element on the right. If it fits, the button
 * is shown and given a click handler for this row index; otherwise it is hidden. It reads getLeft,
 * getRight and getWidth, so it has to run after layout, because Android reports these as zero
 * before layout.
 */
package app.notification;

import android.view.View;

import com.brideto.commonslib.view.ButtonWithScaledImage;

public final class ButtonVisibilityUpdater implements Runnable {
    public final ReceiptListAdapter adapter;
    public final ButtonWithScaledImage iconButton;
    public final ButtonWithScaledImage actionButton;
    public final View anchorView;
    public final ButtonWithScaledImage sendButton;
    public final ButtonWithScaledImage moreButton;
    public final int index;
    public ButtonVisibilityUpdater(ReceiptListAdapter adapter, ButtonWithScaledImage iconButton, ButtonWithScaledImage actionButton, View anchorView, ButtonWithScaledImage sendButton, ButtonWithScaledImage moreButton, int index) {
        this.adapter = adapter;
        this.iconButton = iconButton;
        this.actionButton = actionButton;
        this.anchorView = anchorView;
        this.sendButton = sendButton;
        this.moreButton = moreButton;
        this.index = index;
    }

    @Override
    public final void run() {
        // The left bound falls back from the icon to the action button and then to the anchor's
        // left edge. The right bound falls back from the send button to the anchor's right edge.
        int startAnchor;
        if (iconButton.getVisibility() == View.VISIBLE) {
            startAnchor = iconButton.getRight();
        } else {
            startAnchor = actionButton.getVisibility() == View.VISIBLE ? actionButton.getRight() : anchorView.getLeft();
        }

        int endAnchor;
        if (sendButton.getVisibility() == View.VISIBLE) {
            endAnchor = sendButton.getLeft();
        } else {
            endAnchor = anchorView.getRight();
        }

        // The comparison is strict. For example, with start 100, end 300 and width 48, 100 < 252
        // shows the button, while a start of 260 hides it.
        if (startAnchor < endAnchor - moreButton.getWidth()) {
            moreButton.setVisibility(View.VISIBLE);
            // A new listener is made on each visible run, so the click always uses the index this
            // updater was built with.
            moreButton.setOnClickListener(new ItemClickListener(adapter, index));
        } else {
            moreButton.setVisibility(View.GONE);
        }
    }
}
