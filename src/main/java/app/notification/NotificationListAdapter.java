/*
 * Adapter that renders notifications as list rows, colouring each icon by severity and wiring up
 * its action, close and send buttons. Rows are recycled, so each getView call resets the
 * visibility, text and listeners of every widget it touches. It also keeps weak references to the
 * icon views of rows that show severity 40. A repeating colour animator cycles between the error
 * and normal colours; NotificationUpdater replaces the item list and starts or ends that animator.
 */
package app.notification;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.pelsavio.ActionClickListener;
import app.log.Notification2;
import app.model.tse.UIUtility;
import ui.xml.stream.ViewInflater;
import app.files2.Utility;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Optional;

public final class NotificationListAdapter extends BaseAdapter {
    /**
     * Icon views of rows currently bound to severity 40. The references are weak, so views that
     * are dropped can still be collected, and an entry is removed when its view is rebound to
     * another severity.
     */
    public final ArrayList<Reference<ImageView>> pendingViews;
    /**
     * NotificationUpdater assigns the caller's list object here directly, without making a copy.
     */
    public ArrayList<Notification2> items;

    public final int normalColor;
    public final int highlightColor;
    public final int errorColor;

    public final ValueAnimator pulseAnimator;

    public NotificationListAdapter(Context context) {
        this.pendingViews = new ArrayList<>();
        this.items = new ArrayList<>();
        this.normalColor = UIUtility.getColorSafe(context, R.color.my_grey3_dark);
        this.highlightColor = UIUtility.getColorSafe(context, R.color.speedy_primary_orange);
        this.errorColor = UIUtility.getColorSafe(context, R.color.my_highlight_error);
        // The colours run error, normal, error, and REVERSE repeat plays each 3000 ms pass
        // backwards and forwards without end until end() is called.
        int[] colors = new int[]{this.errorColor, this.normalColor, this.errorColor};
        ValueAnimator animator = ValueAnimator.ofArgb(colors);
        animator.setDuration(3000L);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new AnimationUpdateHandler(1, this));
        this.pulseAnimator = animator;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    @Override
    public final View getView(int position, View reuse, ViewGroup parent) {
        View inflated;
        // A new row is inflated only when there is nothing to recycle. A reused view still carries
        // the previous notification's state.
        if (reuse == null) {
            inflated = ViewInflater.inflate(parent, R.layout.fragment_notification_item, parent, false);
        } else {
            inflated = reuse;
        }

        ImageView categoryImageView = inflated.findViewById(R.id.iconImageView);
        TextView titleTextView = inflated.findViewById(R.id.titleTextView);
        TextView timeStampTextView = inflated.findViewById(R.id.timeStampTextView);
        TextView detailsTextView = inflated.findViewById(R.id.detailsTextView);
        ButtonWithScaledImage actionButton = inflated.findViewById(R.id.actionBtn);
        ButtonWithScaledImage closeButton = inflated.findViewById(R.id.closeBtn);
        ButtonWithScaledImage sendButton = inflated.findViewById(R.id.sendBtn);

        Notification2 notification = (Notification2) this.items.get(position);
        int severity = notification.severity;
        CharSequence details = notification.details;
        int category = notification.group;

        // Severity 20 uses the highlight colour, 30 and 40 use the error colour, and any other
        // value uses grey; for example, severity 10 gets the normal colour.
        int backgroundColor;
        switch (severity) {
            case 20:
                backgroundColor = this.highlightColor;
                break;
            default:
                switch (severity) {
                    case 30:
                        backgroundColor = this.errorColor;
                        break;
                    case 40:
                        backgroundColor = this.errorColor;
                        break;
                    default:
                        backgroundColor = this.normalColor;
                }
        }

        categoryImageView.setBackgroundColor(backgroundColor);

        Drawable drawable;
        // The group field is used as a drawable resource id, and 0 means the row shows no icon.
        if (category == 0) {
            drawable = (Drawable) null;
        } else {
            drawable = UIUtility.getDrawableSafe(parent.getContext(), category);
            // The tint is chosen by UIUtility to contrast with the severity background just set.
            categoryImageView.setImageTintList(ColorStateList.valueOf(UIUtility.getTextColorForBackground(backgroundColor)));
        }

        categoryImageView.setImageDrawable(drawable);
        titleTextView.setText(notification.message);
        timeStampTextView.setText(notification.time.format(Utility.dotDateTimeSeconds));
        // Empty details hide the text view. Otherwise the view is limited to two lines and made
        // visible again, since a recycled row may have hidden it.
        if (details.length() <= 0) {
            detailsTextView.setVisibility(View.GONE);
        } else {
            detailsTextView.setText(details);
            detailsTextView.setMaxLines(2);
            detailsTextView.setVisibility(View.VISIBLE);
        }

        if (notification.action == null) {
            actionButton.setOnClickListener(null);
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setOnClickListener(new NotificationActionListener(notification, 0));
            actionButton.setText(notification.duration);
            actionButton.setVisibility(View.VISIBLE);
        }

        if (notification.dismissable) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setOnClickListener(new NotificationActionListener(notification, 1));
            closeButton.setVisibility(View.VISIBLE);
        }

        // Row taps go to ActionClickListener together with the details view and the send button.
        // The send button starts hidden on every bind.
        inflated.setOnClickListener(new ActionClickListener(detailsTextView, sendButton, 1));
        sendButton.setVisibility(View.GONE);
        sendButton.setOnClickListener(new NotificationActionListener(notification, 2));
        int pendingKey = notification.severity;
        ArrayList<Reference<ImageView>> items = this.pendingViews;
        // A severity-40 row adds its icon only if no reference to that view exists yet, which
        // keeps at most one entry per view.
        if (pendingKey == 40) {
            boolean anyNone = items.stream().noneMatch(new ViewReferenceMatcher(categoryImageView, 0));
            if (anyNone) {
                WeakReference itemRef = new WeakReference(categoryImageView);
                items.add(itemRef);
            }
        } else {
            // Any other severity drops the view's entry, because a recycled view may have shown a
            // severity-40 row before. Removing only the first match is enough, given the add path
            // above.
            Optional<Reference<ImageView>> first = items.stream().filter(new ViewReferenceMatcher(categoryImageView, 1)).findFirst();
            if (first.isPresent()) items.remove(first.get());
        }

        return inflated;
    }
}
