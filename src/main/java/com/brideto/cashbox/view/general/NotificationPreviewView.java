/*
 * Shows entries from the shared NotificationManager2 as one-line rows coloured by severity, plus a
 * summary line for entries that don't fit, up to getMaxPreviewCount() rows. Attaching registers a
 * NotificationUpdater and posts a copy of the current list to the manager's main handler.
 * Detaching unregisters it and stops the blink. setNotifications fills the rows in list order and
 * flags every slot that holds a severity 40 entry, including the overflow. While any flag is set,
 * it runs a looping colour animation whose updates go to a NotificationTintUpdater.
 */
package com.brideto.cashbox.view.general;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.notification.ViewAnimatorListener;
import app.notification.NotificationTintUpdater;
import app.notification.NotificationUpdater;

import app.log.Notification2;
import app.log.ListenerTask;
import app.log.NotificationCenter;
import app.log.NotificationManager2;

import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationPreviewView extends LinearLayout {
    /**
     * Has one flag per preview row plus a last slot for the overflow. It is sized from
     * getMaxPreviewCount() in the constructor, so an override returning 0 gives a single-slot
     * array.
     */
    public final boolean[] urgentFlags;
    public final NotificationUpdater updateListener;
    public final int defaultColor;
    public final int primaryColor;
    public final int errorColor;
    public final TextView overflowView;
    public final ValueAnimator blinkAnimator;
    public Runnable notificationSoundListener;

    public NotificationPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        urgentFlags = new boolean[getMaxPreviewCount() + 1];
        notificationSoundListener = null;
        defaultColor = UIUtility.getColorSafe(context, R.color.my_grey3_dark);
        primaryColor = UIUtility.getColorSafe(context, R.color.speedy_primary_orange);
        errorColor = UIUtility.getColorSafe(context, R.color.my_highlight_error);
        // Goes from error colour to default and back over 3 s, then repeats in reverse until end()
        // is called.
        ValueAnimator ofArgb = ValueAnimator.ofArgb(new int[]{errorColor, defaultColor, errorColor});
        ofArgb.setDuration(3000);
        ofArgb.setRepeatMode(ValueAnimator.REVERSE);
        ofArgb.setRepeatCount(ValueAnimator.INFINITE);
        ofArgb.addUpdateListener(new NotificationTintUpdater(this));
        ofArgb.addListener(new ViewAnimatorListener(0, this));
        blinkAnimator = ofArgb;
        setOrientation(VERTICAL);
        int applyDimension = UIUtility.dpToPxWithContext(context, 5);
        int applyDimension2 = UIUtility.dpToPxWithContext(context, 14);
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        // Rows are children 0 to max-1 and the overflow text is the last child; setNotifications
        // relies on this order when it casts getChildAt(index).
        for (int index = 0; index < getMaxPreviewCount(); index++) {
            TextViewWithScaledImage textViewWithScaledImage = new TextViewWithScaledImage(context);
            addView(textViewWithScaledImage, layoutParams);
            textViewWithScaledImage.setVisibility(GONE);
            textViewWithScaledImage.setEllipsize(TextUtils.TruncateAt.END);
            textViewWithScaledImage.setMaxLines(1);
            textViewWithScaledImage.setScaledSize(applyDimension2, applyDimension2);
            textViewWithScaledImage.setPadding(applyDimension, applyDimension, applyDimension, applyDimension);
        }
        this.overflowView = new TextView(context);
        addView(this.overflowView, layoutParams);
        this.overflowView.setBackgroundColor(defaultColor);
        this.overflowView.setTextAlignment(4);
        this.overflowView.setText(R.string.lbl_noNotifications);
        this.overflowView.setPadding(applyDimension, applyDimension, applyDimension, applyDimension);
        this.overflowView.setVisibility(GONE);
        updateListener = new NotificationUpdater(this);
    }

    // Lets the notification listener push a new list into the view
    public static void applyNotifications(NotificationPreviewView view, ArrayList list) {
        view.setNotifications(list);
    }

    public int getMaxPreviewCount() {
        return 3;
    }

    private void setNotifications(List<Notification2> list) {
        int textColor;
        int childCount;
        // Cleared first so flags left from an earlier, longer list do not keep the blink going.
        Arrays.fill(this.urgentFlags, false);
        for (int index = 0; index < getMaxPreviewCount(); index++) {
            TextViewWithScaledImage textViewWithScaledImage = (TextViewWithScaledImage) getChildAt(index);
            if (index < list.size()) {
                Notification2 notification2 = (Notification2) list.get(index);
                this.urgentFlags[index] = notification2.severity == 40;
                // Severity 20 gets the primary colour, 30 and 40 the error colour, and any other
                // value the default grey; for example, 10 gives grey.
                if (notification2.severity != 20) {
                    if (!(notification2.severity == 30 || notification2.severity == 40)) {
                        textColor = this.defaultColor;
                    } else {
                        textColor = this.errorColor;
                    }
                } else {
                    textColor = this.primaryColor;
                }
                int textColorForBackground = UIUtility.getTextColorForBackground(textColor);
                // A group of 0 means no icon; any other value is used as a drawable resource id.
                Drawable drawable = notification2.group == 0 ? null : UIUtility.getDrawableSafe(getContext(), notification2.group);
                // urgent entries get their background from the blink animation
                if (notification2.severity != 40) {
                    textViewWithScaledImage.setBackgroundColor(textColor);
                }
                textViewWithScaledImage.setCompoundDrawables(drawable, null, null, null);
                textViewWithScaledImage.setDrawableColor(textColorForBackground);
                textViewWithScaledImage.setText(notification2.message);
                textViewWithScaledImage.setTextColor(textColorForBackground);
                textViewWithScaledImage.setVisibility(View.VISIBLE);
            } else {
                textViewWithScaledImage.setVisibility(View.GONE);
            }
        }
        if (list.size() > getMaxPreviewCount()) {
            // While rows are shown, the text counts only the hidden entries with a plus; for
            // example, 5 entries and 3 rows give "+2" and the label. With no rows, it is the plain
            // total.
            this.overflowView.setText(getMaxPreviewCount() > 0 ? "+" + (list.size() - getMaxPreviewCount()) + " " + this.getContext().getString(R.string.lbl_notifications) : list.size() - getMaxPreviewCount() + " " + getContext().getString(R.string.lbl_notifications));
            this.overflowView.setVisibility(View.VISIBLE);
            // Scans only the entries that are not shown; one severity 40 entry among them is
            // enough to flag the overflow slot, so the blink also covers urgent entries that are
            // off screen.
            childCount = getMaxPreviewCount();
            int size = list.size();
            while (true) {
                if (childCount < size) {
                    if (list.get(childCount).severity == 40) {
                        this.urgentFlags[getMaxPreviewCount()] = true;
                        break;
                    }
                    ++childCount;
                } else {
                    break;
                }
            }
        } else {
            this.overflowView.setVisibility(View.GONE);
            this.urgentFlags[getMaxPreviewCount()] = false;
        }
        boolean contains = false;
        int length = this.urgentFlags.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            } else if (this.urgentFlags[index]) {
                contains = true;
                break;
            } else {
                index++;
            }
        }
        // Start and end are guarded so that repeated lists do not restart an animation that is
        // already running.
        if (contains) {
            if (!this.blinkAnimator.isRunning()) {
                this.blinkAnimator.start();
            }
        } else if (this.blinkAnimator.isRunning()) {
            this.blinkAnimator.end();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        NotificationManager2 manager2 = NotificationCenter.manager;
        manager2.listeners.add(this.updateListener);
        // The copy is taken now, so the list delivered later on the main thread is unaffected by
        // later changes to the manager's list.
        ArrayList<Notification2> notifications = new ArrayList<>(manager2.notifications);
        manager2.mainHandler.post(new ListenerTask(updateListener, notifications, 1));
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationManager2 manager2 = NotificationCenter.manager;
        // Unregistering stops the manager from updating a detached view, and the blink is ended so
        // it does not keep animating off screen.
        manager2.listeners.remove(this.updateListener);
        if (this.blinkAnimator.isRunning()) {
            this.blinkAnimator.end();
        }
    }

    public void setNotificationSoundListener(Runnable runnable) {
        this.notificationSoundListener = runnable;
    }
}
