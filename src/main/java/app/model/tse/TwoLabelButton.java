/*
 * Abstract clickable, focusable RelativeLayout that inflates a layout holding an icon, a large
 * label and a small detail label. The first two attributes of StyleableAttrs.twoLabelButtonAttrs
 * supply the labels' initial texts. setIcon and setLabel2 hide their view when given nothing.
 */
package app.model.tse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.log.StyleableAttrs;

import com.pepperm.cashbox.demo.R;

public abstract class TwoLabelButton extends RelativeLayout {
    public final TextView detailView;
    public final ImageView iconView;
    public final TextView labelView;

    public TwoLabelButton(Context context, AttributeSet attributes) {
        // The twoLabelButtonStyle theme attribute is the default style, so the theme can style
        // every instance.
        super(context, attributes, R.attr.twoLabelButtonStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_two_label_button, this);
        this.iconView = (ImageView) findViewById(R.id.icon);
        this.labelView = (TextView) findViewById(R.id.bigTextView);
        this.detailView = (TextView) findViewById(R.id.smallTextView);
        setClickable(true);
        setFocusable(true);
        setBackgroundResource(R.drawable.background_button);
        // Indices 0 and 1 follow the order of the attrs array; an attribute that is not set yields
        // null text.
        TypedArray a = getContext().obtainStyledAttributes(attributes, StyleableAttrs.twoLabelButtonAttrs);
        this.labelView.setText(a.getText(0));
        this.detailView.setText(a.getText(1));
        // The TypedArray goes back to the pool here and must not be read afterwards.
        a.recycle();
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Setting a background can replace the padding with the drawable's own, so the current
        // padding is saved and restored to keep the layout unchanged.
        int paddingBottom = getPaddingBottom();
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        super.setBackground(drawable);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void setIcon(Drawable drawable) {
        this.iconView.setImageDrawable(drawable);
        // A null drawable hides the icon so it takes no space.
        this.iconView.setVisibility(drawable == null ? 8 : 0);
        // Tinting with the label's colour list makes the icon follow the label through states such
        // as pressed or disabled.
        this.iconView.setImageTintList(this.labelView.getTextColors());
    }

    public void setLabel(CharSequence text) {
        this.labelView.setText(text);
    }

    public void setLabel2(CharSequence text) {
        // Null or empty hides the detail view and keeps its old text.
        if (text == null || text.length() <= 0) {
            this.detailView.setVisibility(8);
            return;
        }
        this.detailView.setText(text);
        this.detailView.setVisibility(0);
    }
}
