/*
 * Builds a labelled image field that shows a bitmap or a solid color, with info and warning texts
 * below it. The constructor reads the styled attributes (label, help text, maximum size and size
 * limit), inflates the layout and sets default picker options. It also reattaches to an
 * ImageSelectionDialog left in the fragment manager under a fixed tag. setImagePath stores the
 * path and either paints a color for "#" strings or loads a bitmap, and showImage then updates the
 * info and warning texts. The option methods add source buttons or owner settings to one shared
 * ImagePickerBuilder.
 */
package com.brideto.cashbox.view.general.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.pepperm.cashbox.demo.R;

import app.files2.ImageHelper;
import app.files2.Utility;

import app.model.tse.BaseActivity;
import app.model.tse.UIUtility;
import app.model.tse.ViewLongClickListener;

import androidx.fragment.app.FragmentActivity;

import app.resources.styles.StyleAttrIds;

import app.imagepicker.ImagePickerBuilder;
import app.imagepicker.ImageSelectionDialog;
import app.imagepicker.PanelCallback;
import app.imagepicker.SourceButton;

import app.pelsavio.ActionClickListener;
import app.pelsavio.CallbackDispatcher;
import app.pelsavio.ViewActionListener;

import app.helper.DbUtility;

import app.settings3.EntityType;

import java.util.Objects;

public class ImageViewWithLabel extends LinearLayout {
    /**
     * Default for the size limit attribute; a limit of 0 or below turns the size warning off.
     */
    public static final int DEFAULT_VALUE = 0;
    public final ImageView imageView;
    public final TextView imageInfoText;
    public final TextView imageWarningText;
    public CharSequence helpText = "";
    public String labelText = "";
    /**
     * Pixel limit checked against both the width and the height of the shown bitmap.
     */
    public int imageSizeLimit = 0;
    /**
     * The constructor replaces both 50 defaults with the attribute value, or -2 when the attribute
     * is missing.
     */
    public int maxHeight = 50;
    public int maxWidth = 50;
    public final ImagePickerBuilder imageOptions;
    /**
     * Refers to the same builder object as imageOptions.
     */
    public final ImagePickerBuilder imagePickerBuilder;
    public ImageSelectionDialog imageDialog = null;
    /**
     * Raw path, "#" color string or null; getImagePath reports null as "".
     */
    public String currentImage = null;
    /**
     * Cleared by setImagePath and getPathOrEmpty when their flag argument is true.
     */
    public boolean pathChanged = false;
    public PanelCallback imageChangedListener = null;
    /**
     * Attached as the result listener of a dialog found again after the view is recreated.
     */
    public final CallbackDispatcher onImageSelectedListener = new CallbackDispatcher(18, this);

    public ImageViewWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        // Attribute indices: 0 help text, 1 size limit, 2 label, 3 max height, 4 max width. The
        // array is recycled once all values are read, as TypedArray requires.
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleAttrIds.attrIdsQuint);
        labelText = array.getString(2);
        helpText = array.getText(0);
        maxHeight = array.getDimensionPixelSize(3, -2);
        maxWidth = array.getDimensionPixelSize(4, -2);
        imageSizeLimit = array.getInt(1, DEFAULT_VALUE);
        array.recycle();
        setOrientation(VERTICAL);
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.fragment_imageview_with_label, this, true);
        imageView = (ImageView) findViewById(R.id.imageView);
        imageInfoText = (TextView) findViewById(R.id.imageInfoText);
        imageWarningText = (TextView) findViewById(R.id.imageWarningText);
        TextView label = (TextView) findViewById(R.id.labelTextView);
        View helpImageView = (View) findViewById(R.id.helpImageView);
        setMinimumHeight(UIUtility.getThemeDimensionPixelSize(context, R.attr.fieldMinimumHeight));
        label.setText(labelText);
        imageView.setImageBitmap(null);

        // Size caps apply only to positive values, so the -2 default leaves the views unbounded.
        if (maxHeight > 0) {
            imageView.setMaxHeight(maxHeight);
        }

        if (maxWidth > 0) {
            imageView.setMaxWidth(maxWidth);
            // The info and warning texts share the image's width cap, so they wrap instead of
            // widening the field.
            imageInfoText.setMaxWidth(maxWidth);
            imageWarningText.setMaxWidth(maxWidth);
        }

        // The help icon is shown and clickable only when the help text is non-empty.
        if (this.helpText != null && this.helpText.length() > 0) {
            helpImageView.setVisibility(View.VISIBLE);
            helpImageView.setOnClickListener(new ViewActionListener(20, this));
        } else {
            helpImageView.setVisibility(View.GONE);
        }

        setBackgroundResource(R.drawable.background_field_with_label);

        imageOptions = new ImagePickerBuilder();
        imagePickerBuilder = imageOptions;
        ImagePickerBuilder builder = imageOptions;
        // Defaults: column width 100, no cropping and no remove button; setColumnWidthDp,
        // setCropImages and enableRemove change them later.
        builder.colWidth = 100;
        builder.cropImages = false;
        builder.showRemoveButton = false;

        Activity activity = BaseActivity.findActivity(getContext());
        // The context must lead to a FragmentActivity, otherwise requireNonNull or the cast throws
        // while the view is built.
        FragmentManager manager = ((FragmentActivity) Objects.requireNonNull(activity)).getSupportFragmentManager();
        // A dialog still registered under this tag is picked up again instead of creating a new
        // one.
        imageDialog = (ImageSelectionDialog) manager.findFragmentByTag("ImageViewWithLabel.ImageSelectionDialog.Image");

        // reattach the result callback to a dialog that survived a configuration change
        if (imageDialog != null) {
            ImageSelectionDialog dialog = imageDialog;
            dialog.resultListener = onImageSelectedListener;
        }

        setOnClickListener(new ActionClickListener(this, manager, 5));
        setOnLongClickListener(new ViewLongClickListener(this, 1));
    }

    private void setImageViewColor(int color) {
        imageView.setBackgroundColor(color);
    }

    /**
     * addImageFolder and addOption both pass straight through to this method.
     */
    public final void setOptionsText(String eventTag, String context) {
        ImagePickerBuilder builder = imageOptions;
        builder.addAssetFile(eventTag, context);
    }

    public final void resetOptions() {
        imageOptions.resetOptions();
    }

    public final void addCameraOption() {
        ImagePickerBuilder builder = imageOptions;
        SourceButton button = new SourceButton(3, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_camera));
        // A button equal to one already in the list is not added again, so repeated calls do not
        // duplicate the option.
        if (!builder.sourceButtons.contains(button)) {
            builder.sourceButtons.add(button);
        }
    }

    public final void addColorOption() {
        ImagePickerBuilder builder = imageOptions;
        SourceButton button = new SourceButton(4, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_chooseColor));
        if (!builder.sourceButtons.contains(button)) {
            builder.sourceButtons.add(button);
        }
    }

    public final void setLauncher(EntityType key, String bizManager) {
        ImagePickerBuilder builder = imageOptions;
        builder.addDocumentOwnerButton(key, bizManager);
    }

    public final void addGalleryOption() {
        ImagePickerBuilder builder = imageOptions;
        String label = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_imageGallery);
        SourceButton button = new SourceButton(5, label);
        if (!builder.sourceButtons.contains(button)) {
            builder.sourceButtons.add(button);
        }
    }

    /**
     * Besides the owner entity type, it fixes the document type to 2, the owner ID to -1 and the
     * target size to 250 by 250 px, and turns on local file conversion.
     */
    public final void setCallbacks(EntityType name) {
        ImagePickerBuilder builder = imageOptions;
        builder.localFileConversionEnabled = true;
        builder.defaultOwnerEntityType = name;
        builder.defaultOwnerDocumentType = 2;
        builder.defaultOwnerEntityID = -1L;
        builder.documentTargetHeightPx = 250;
        builder.documentTargetWidthPx = 250;
    }

    public final void addImageFolder(String assetPath, String label) {
        setOptionsText(assetPath, label);
    }

    public final void addOption(String assetPath, String label) {
        setOptionsText(assetPath, label);
    }

    public final void setupDocuments(EntityType ownerEntityType, String label) {
        setLauncher(ownerEntityType, label);
    }

    public final void setEntityType(EntityType ownerEntityType) {
        setCallbacks(ownerEntityType);
    }

    public final void enableGallery() {
        addGalleryOption();
    }

    public final void enableCamera() {
        addCameraOption();
    }

    public final void enableFilePicker() {
        imageOptions.addDirectoryChoice();
    }

    public final void enableRemove() {
        imageOptions.showRemoveButton = true;
    }

    public Drawable getImageDrawable() {
        return imageView.getDrawable();
    }

    public String getImagePath() {
        return getPathOrEmpty(false);
    }

    /**
     * Passing true also clears pathChanged; a null path is returned as "".
     */
    public final String getPathOrEmpty(boolean changed) {
        if (changed) {
            pathChanged = false;
        }

        String localStr = currentImage;
        return localStr == null ? "" : localStr;
    }

    /**
     * Black-and-white bitmaps are tinted with the theme text color. The info text appears only
     * when the path has a non-whitespace character. For example, "logo.png" with a 64 by 32 bitmap
     * shows "logo.png (64 x 32 px)", and the size part is left out when there is no bitmap.
     */
    public final void showImage(Bitmap bitmap, String path) {
        String imagePath = path != null ? path : "";
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (ImageHelper.isBlackAndWhite(bitmap)) {
                imageView.getDrawable().setTint(UIUtility.getThemeColor(getContext(), R.attr.controlTextColor));
            }
        } else {
            imageView.setImageDrawable(null);
        }

        int imageWidth = bitmap != null ? bitmap.getWidth() : 0;
        int imageHeight = bitmap != null ? bitmap.getHeight() : 0;
        int length = imagePath.length();
        int offset = 0;
        while (offset < length) {
            int currentChar = imagePath.codePointAt(offset);
            if (!Character.isWhitespace(currentChar)) {
                StringBuilder sb = new StringBuilder();
                sb.append(imagePath);
                if (imageWidth > 0 && imageHeight > 0) {
                    sb.append(" (");
                    sb.append(imageWidth);
                    sb.append(" x ");
                    sb.append(imageHeight);
                    sb.append(" px)");
                }
                imageInfoText.setText(sb.toString());
                imageInfoText.setVisibility(View.VISIBLE);
                break;
            }
            offset += Character.charCount(currentChar);
        }

        // The loop breaks with offset below length, so this is reached only for empty or
        // all-whitespace paths.
        if (offset >= length) {
            imageInfoText.setVisibility(View.GONE);
        }

        // A null bitmap with a non-empty path (even one of spaces) gives "file not found" with $1
        // replaced by the path. Otherwise, with a limit of 100, a 120 by 80 image shows the size
        // warning with $1 as "100", while 100 by 100 or a limit of 0 hides it.
        if (bitmap == null && imagePath.length() > 0) {
            String warningText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_fileNotFound);
            warningText = warningText.replace("$1", imagePath);
            imageWarningText.setText(warningText);
            imageWarningText.setVisibility(View.VISIBLE);
        } else if (imageSizeLimit <= 0 || (imageSizeLimit >= imageWidth && imageSizeLimit >= imageHeight)) {
            imageWarningText.setVisibility(View.GONE);
        } else {
            String warningTextResId = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_imageSizeWarning);
            warningTextResId = warningTextResId.replace("$1", Integer.toString(imageSizeLimit));

            imageWarningText.setText(warningTextResId);
            imageWarningText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The path is stored before any check, so getImagePath returns it even when it is a color or
     * blank. Only the string's first character is tested for "#": "#ff0000" paints a color, but "
     * #ff0000" is loaded as an image path. A null or blank path clears both the image and the
     * background.
     */
    public final void setImagePath(String path, int maxWidth, int maxHeight, boolean updatePathChanged) {
        if (updatePathChanged) {
            pathChanged = false;
        }
        currentImage = path;

        if (path != null) {
            int length = path.length();
            int offset = 0;

            while (offset < length) {
                int currentChar = path.codePointAt(offset);
                if (!Character.isWhitespace(currentChar)) {
                    if (path.startsWith("#")) {
                        showImage(null, null);
                        // Parses the color string, using 0 when it cannot be parsed.
                        setImageViewColor(Utility.parseColorOrDefault(0, path));
                        return;
                    } else {
                        // Resets the background to transparent (0) so that a color from an earlier
                        // path does not show behind the loaded image.
                        setImageViewColor(0);
                        Context context = getContext();
                        Bitmap bitmap = ImageHelper.loadImage(context, path, maxWidth, maxHeight, true);
                        showImage(bitmap, path);
                        return;
                    }
                }
                offset += Character.charCount(currentChar);
            }
        }
        showImage(null, null);
        setImageViewColor(0);
    }

    /**
     * Stored straight into the builder's column width, replacing the default of 100.
     */
    public void setColumnWidthDp(int width) {
        imageOptions.colWidth = width;
    }

    public void setCropImages(boolean crop) {
        imageOptions.cropImages = crop;
    }

    public void setOnImageChangedListener(PanelCallback callback) {
        imageChangedListener = callback;
    }
}
