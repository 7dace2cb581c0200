/*
 * A row of clickable star images showing a rating capped at maxRating, optionally followed by a
 * "rating / max" text. rebuildStars recreates every child whenever the star count changes, and
 * updateStars repaints them. Stars whose index is below the rating show the opaque selected image,
 * and the rest show the faint unselected one. Each star carries its zero-based index as its tag
 * and shares one ViewClickHandler.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.timerecord.ViewClickHandler;

import com.pepperm.cashbox.demo.R;

import app.notification.RatingChangedListener;

public class RatingBar extends LinearLayout {

    public final ViewClickHandler clickListener;
    public boolean pendingChange;
    public boolean showRatingText;
    public int maxRating;
    public RatingChangedListener ratingChangedListener;
    public int rating;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.ratingBarStyle);
        this.maxRating = 5;
        this.rating = 1;
        this.showRatingText = false;
        this.clickListener = new ViewClickHandler(1, this);
        this.pendingChange = false;
        setOrientation(HORIZONTAL);
        rebuildStars();
    }

    public final void rebuildStars() {
        // The -2 by -1 parameters make each child wrap its width and fill the bar's height.
        LayoutParams layoutParams = new LayoutParams(-2, -1);
        layoutParams.leftMargin = 1;
        layoutParams.rightMargin = 1;
        removeAllViews();
        for (int index = 0; index < this.maxRating; index++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setOnClickListener(this.clickListener);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            // Each star's zero-based position is its tag, and every star shares clickListener.
            imageView.setTag(index);
            imageView.setEnabled(isEnabled());
            addView(imageView, layoutParams);
        }
        // Added after the stars, so the text is always the last child.
        if (this.showRatingText) {
            TextView textView = new TextView(getContext());
            textView.setPadding(20, 0, 0, 0);
            textView.setMaxLines(1);
            textView.setEnabled(isEnabled());
            addView(textView, layoutParams);
        }
        // Repaints without touching pendingChange.
        updateStars(this.rating, false);
    }

    /**
     * Caps the rating at maxRating, so 7 with 5 stars gives 5, while negative values are kept and
     * leave every star unselected. Only a notifying call clears pendingChange, and no listener is
     * called here.
     */
    public final void updateStars(int newRating, boolean notify) {
        int position = 0;
        if (notify) {
            pendingChange = false;
        }
        rating = Math.min(newRating, maxRating);
        while (position < getChildCount()) {
            View childView = getChildAt(position);
            if (childView instanceof ImageView) {
                ImageView imageView = (ImageView) childView;
                if (position < rating) {
                    imageView.setImageResource(R.drawable.ratingstar_selected);
                    imageView.setImageAlpha(255);
                } else {
                    imageView.setImageResource(R.drawable.ratingstar_unselected);
                    imageView.setImageAlpha(60);
                }
            }
            // Only the trailing text view matches this check, since ImageView is not a TextView.
            if (childView instanceof TextView && showRatingText) {
                ((TextView) childView).setText(rating + " / " + maxRating);
            }
            position++;
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        // Passes the state to every star and to the text, so the whole bar becomes enabled or
        // disabled together.
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setEnabled(isEnabled);
        }
    }

    public void setMaxRating(int newMax) {
        maxRating = newMax;
        // Rebuilds every child, and the current rating is capped again to the new maximum when
        // rebuildStars repaints.
        rebuildStars();
    }

    public void setOnRatingChangedListener(RatingChangedListener listener) {
        ratingChangedListener = listener;
    }

    public void setRating(int newRating) {
        // Counts as a notifying update, which clears pendingChange.
        updateStars(newRating, true);
    }
}
