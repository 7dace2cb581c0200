/*
 * Shows a single picture stretched over the whole overlay, for an editor that can move, hide and
 * select it. reset() loads the image from imagePath only when imageVisible has been set through
 * setBorderVisible. It paints a grey background when selected has been set through setDragEnabled,
 * with its alpha taken from transparency. The view has no text, reports a text size of 0, is never
 * visible in the editor, and updateLayout removes it from its parent.
 */
package app.pelsavio;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pepperm.cashbox.demo.R;

import app.files2.ImageHelper;
import app.model.tse.UIUtility;

public final class CustomerImageItemView extends BaseOverlayView {
    public final ImageView imageView;
    public boolean selected = false;
    public boolean imageVisible = false;
    public String imagePath = "";
    public int transparency = 0;

    public CustomerImageItemView(Context context) {
        super(context);
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView);
        // The four ALIGN_PARENT rules pin every edge to this view, so the image, stretched by
        // FIT_XY, covers it fully.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageView.setLayoutParams(params);
    }

    @Override
    public void setTextSizeSp(float sizeSp) {
        ;
    }

    @Override
    public float getTextSizeSp() {
        return 0;
    }

    @Override
    public final void reset() {
        if(imageVisible) {
            String imagePath=this.imagePath;
            Context context = getContext();
            // The bitmap is reloaded from the current imagePath on every reset() while the image
            // is visible.
            Bitmap bm = ImageHelper.loadImage(context, imagePath, -1, -1, true);
            imageView.setImageBitmap(bm);
            imageView.setVisibility(VISIBLE);
        }
        else {
            imageView.setVisibility(GONE);
        }
        if(selected) {
            setBackgroundColor(UIUtility.getColorSafe(getContext(), R.color.my_grey4_medium));
            // Alpha is 255 - transparency * 2.55, truncated: transparency 40 gives 153, and 0
            // keeps full 255.
            getBackground().setAlpha((int)(255-transparency*2.55));
        }
        else {
            setBackground(null);
        }
    }

    @Override
    public int getTransparency() {
        return this.transparency;
    }

    @Override
    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    @Override
    public final boolean isEditMode() {
        return imageVisible;
    }

    @Override
    public final boolean isVisibleInEditor() {
        return false;
    }

    @Override
    public final void updateLayout() {
        // Requires the view to be attached to a ViewGroup; once removed, the view is no longer
        // shown.
        ViewGroup parent=(ViewGroup) this.getParent();
        parent.removeView(this);
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public String getTypeName() {
        return "img";
    }

    @Override
    public final void setBorderVisible(boolean visible) {
        // Only stored here; the image appears or hides on the next reset().
        this.imageVisible = visible;
    }

    @Override
    public final void setDragEnabled(boolean selected) {
        this.selected = selected;
    }

    @Override
    public final boolean isDragEnabled() {
        return this.selected;
    }

}
