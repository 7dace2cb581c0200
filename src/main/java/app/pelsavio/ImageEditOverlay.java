/*
 * Full-screen overlay for editing a placed view's size, position, rotation and opacity, with text
 * labels refreshed from the view's current layout. Displayed values are layout pixels divided by
 * scale, so the user sees unscaled units. adjustMode is static, so every overlay instance shares
 * one mode.
 */
package app.pelsavio;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.helper.DbUtility;
import app.model.tse.FullscreenDialog;
import logging.ExceptionLogger;

import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

public final class ImageEditOverlay extends FullscreenDialog {
    /**
     * 1 selects size adjustment; any other value means position adjustment, as updateModeLabel
     * shows.
     */
    public static int adjustMode = 1;
    public Context context;
    public BaseOverlayView image;
    public TextView infoLabel;
    public TextView modeLabel;
    public SeekBar opacityBar;
    public TextView opacityLabel;
    /**
     * Divisor applied to every pixel value and text size that updateInfo shows.
     */
    public float scale;
    public SwitchWithLabel switchView;

    public final void updateInfo() {
        TextView textView = this.infoLabel;
        BaseOverlayView baseOverlayView = this.image;
        String empty = "";
        // With no image the label is cleared and hidden (8 is View.GONE); setting 0 (View.VISIBLE)
        // shows it again.
        if (baseOverlayView == null) {
            textView.setText("");
            textView.setVisibility(8);
            return;
        }
        textView.setVisibility(0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.image.getLayoutParams();
        // Example: a height of 300 with scale 1.5 shows 200; the text-size part appears only for
        // CustomerGridItemView, and rotation is cut to whole degrees.
        textView.setText(new StringBuilder("⇕ ").append((int) (layoutParams.height / this.scale)).append(",  ⇔ ")
                .append((int) (layoutParams.width / this.scale))
                .append(this.image instanceof CustomerGridItemView ? ",  Aa " + (int) (this.image.getTextSizeSp() / this.scale) : empty)
                .append("\nx = ").append((int) (layoutParams.leftMargin / this.scale))
                .append(", y = ").append((int) (layoutParams.topMargin / this.scale))
                .append(", ↻ ").append((int) this.image.getRotation()).append("°").toString());
        textView.setTextColor(context.getResources().getColor(R.color.ppm_dark_grey));
    }

    public final void updateModeLabel() {
        Context context = this.context;
        TextView textView = this.modeLabel;
        if (adjustMode == 1) {
            textView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.adjust), null, null, null);
            textView.setText(R.string.lbl_adjustSize);
            return;
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.move), null, null, null);
        textView.setText(R.string.lbl_adjustPosition);
    }

    public final void updateOpacityLabel() {
        TextView textView = this.opacityLabel;
        StringBuilder stringBuilder = new StringBuilder();
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_adjustTransparency, stringBuilder, " ");
        // The seek bar progress is shown as is, so a progress of 40 reads as the label text
        // followed by 40%.
        stringBuilder.append(this.opacityBar.getProgress());
        stringBuilder.append("%");
        textView.setText(stringBuilder.toString());
    }

    public ImageEditOverlay(Context context) {
        super(context);
    }
}
