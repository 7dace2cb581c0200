/*
 * An activity that lists the attachments of one owner record in a horizontally snapping list and
 * shows the selected image full size in a WebView preview. onCreate binds the views and reads the
 * owner's entity type, document type and id from intent extras. It then reuses or builds an
 * image-selection fragment already set up for that owner, and wires click, long-click and
 * back-press handlers that call back into this activity. onResume posts delayed work, and
 * loadPreview renders the entry at selectedIndex. Whether the preview is open is kept across
 * recreation through the "isPreviewOpen" bundle flag.
 */
package com.brideto.cashbox.view.general.attachment;

import app.pelsavio.BackPressCallback;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;

import app.ui.handlers.ItemClickHandler;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.DialogTitleTextView;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.attachment.AttachmentEntry;

import app.files2.ImageHelper;
import app.files2.Utility;

import java.util.ArrayList;

import app.imagepicker.ImageSelectionDialog;

import app.helper.DbUtility;

import app.cashbox.ui.MainItemLongClickListener;

import app.settings3.EntityType;

import app.ui.helpers.AppUtils;

import app.log.AppLogger;

import app.pelsavio.CallbackDispatcher;
import app.pelsavio.TaskDispatcher;

import app.imagepicker.ImagePickerBuilder;
import app.imagepicker.SourceButton;
import app.attachment.AttachmentsClickListener;

import app.db.CommonUtils;

public class AttachmentsDialog extends ThemedActivity {
    public static final int DEFAULT_FLAGS = 0;
    public DialogTitleTextView titleTextView;
    public ListViewHorizontalWithSnapping attachmentsListView;
    public ButtonWithScaledImage addButton;
    public ButtonWithScaledImage closeButton;

    /**
     * -1 means no owner; it stays so until onCreate reads "ownerEntityID", and it is also the
     * fallback when that extra is missing.
     */
    public long ownerEntityId = -1;
    public EntityType ownerEntityType;
    public int ownerDocumentType;

    /**
     * Position in the list adapter that loadPreview renders; 0 picks the first entry.
     */
    public int selectedIndex = 0;

    public boolean triggerAddImageIfListEmpty = false; // immediately initate camera or file picker when opening the list

    public WebView previewWebView;
    public ButtonWithScaledImage previewCloseButton;

    public ImageSelectionDialog imageSelectionDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the superclass's
        // creation step runs.
        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        AppLogger.warn("AttachmentsDialog.onCreate");

        // If inflating the layout or any lookup throws, a toast shows the exception class and
        // message and onCreate returns early, leaving the owner fields at their defaults and no
        // listeners attached.
        try {
            setContentView(R.layout.activity_attachments_dialog);
            titleTextView = findViewById(R.id.titleTextView);
            attachmentsListView = findViewById(R.id.attachmentsListView);
            previewWebView = findViewById(R.id.webView);
            addButton = findViewById(R.id.addBtn);
            closeButton = findViewById(R.id.closeBtn);
            previewCloseButton = findViewById(R.id.webViewCloseBtn);
        }
        catch (Exception e) {
            AppUtils.showToastShort(this, getString(R.string.txt_internalError) + " " + e.getClass() + " " + e.getMessage());
            return;
        }

        Intent i = getIntent();

        // Missing extras fall back to type code 0, a null document type name and id -1.
        ownerEntityType = EntityType.fromCode(i.getIntExtra("ownerEntityTypeID", 0));
        ownerDocumentType = CommonUtils.typeFromName(i.getStringExtra("ownerDocumentType"));
        ownerEntityId = i.getLongExtra("ownerEntityID", -1L);

        // After recreation the fragment manager may still hold the picker under this tag, so it is
        // reused; only a freshly built picker gets this owner as its default and the 600 by 600
        // target size.
        imageSelectionDialog = (ImageSelectionDialog) getSupportFragmentManager().findFragmentByTag("AttachmentsDialog.ImageSelectionDialog.Attachment");
        if (imageSelectionDialog == null) {
            ImagePickerBuilder builder = new ImagePickerBuilder();
            builder.localFileConversionEnabled = true;
            builder.defaultOwnerEntityType = ownerEntityType;
            builder.defaultOwnerDocumentType = ownerDocumentType;
            builder.defaultOwnerEntityID = ownerEntityId;
            builder.documentTargetHeightPx = 600;
            builder.documentTargetWidthPx = 600;

            // The camera source is appended only when the builder's list holds no equal button
            // yet, so it is never listed twice.
            SourceButton cameraButton = new SourceButton(3, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_camera));
            ArrayList<SourceButton> sourceButtons = builder.sourceButtons;
            if (!sourceButtons.contains(cameraButton)) {
                sourceButtons.add(cameraButton);
            }
            builder.initialImagePath = null;
            imageSelectionDialog = builder.buildFragment();
        }

        // Set in both branches, because a fragment found by tag was not configured by this
        // activity instance and must report its result here.
        imageSelectionDialog.resultListener = new CallbackDispatcher(13, this);

        previewWebView.getSettings().setBuiltInZoomControls(true);
        previewWebView.setBackgroundColor(Color.WHITE);
        previewWebView.getSettings().setLoadWithOverviewMode(false);

        // INVISIBLE rather than GONE keeps the add button's space in the layout when
        // "isCreateAllowed" is false or absent.
        addButton.setVisibility(i.getBooleanExtra("isCreateAllowed", false) ? View.VISIBLE : View.INVISIBLE);

        // All three buttons share one listener class, told apart by the integer passed with this
        // activity.
        closeButton.setOnClickListener(new AttachmentsClickListener(this, 0));
        previewCloseButton.setOnClickListener(new AttachmentsClickListener(this, 1));
        addButton.setOnClickListener(new AttachmentsClickListener(this, 2));

        attachmentsListView.setSnapCentered(true);
        attachmentsListView.setOnItemClickListener(new ItemClickHandler(11, this));

        // Long-click handling is attached only when "isDeleteAllowed" is true; otherwise the
        // listener is explicitly cleared.
        if(i.getBooleanExtra("isDeleteAllowed", false)) {
            attachmentsListView.setOnItemLongClickListener(new MainItemLongClickListener(this, 2));
        }
        else {
            attachmentsListView.setOnItemLongClickListener(null);
        }
        h().a(new BackPressCallback(9, this));

        AppLogger.warn("AttachmentsDialog: triggerAddImageIfListEmpty = true ");
        // Armed at the end of every successful onCreate, so each new instance starts with the
        // add-image trigger set.
        triggerAddImageIfListEmpty = true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLogger.warn("AttachmentsDialog.onRestoreInstanceState");
        // Only the preview flag is restored here; a missing key closes the preview.
        setPreviewVisible(savedInstanceState.getBoolean("isPreviewOpen", false));
    }

    /**
     * GONE hides the preview and its close button without reserving layout space.
     */
    public void setPreviewVisible(boolean isVisible) {
        if(isVisible) {
            previewWebView.setVisibility(View.VISIBLE);
            previewCloseButton.setVisibility(View.VISIBLE);
        }
        else {
            previewWebView.setVisibility(View.GONE);
            previewCloseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.warn("AttachmentsDialog.onResume");

        // The work is posted on a Handler for the current thread, so it runs about 100 ms after
        // onResume has returned.
        new Handler().postDelayed(new TaskDispatcher(14, this), 100);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLogger.warn("AttachmentsDialog.onSaveInstanceState");

        // The WebView's visibility is the single record of whether the preview is open, so it is
        // what gets saved.
        outState.putBoolean("isPreviewOpen", previewWebView.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the entry at selectedIndex and returns on null. It compares the bitmap's orientation
     * with the screen's: when they differ the image is fitted by height, otherwise by width. For
     * example, an 800 by 600 bitmap on a portrait screen gets "height:100%". The bitmap is encoded
     * as JPEG at quality 90, and the string that Utility.decompressString returns for those bytes
     * is embedded in an img data URI.
     */
    public void loadPreview() {
        try {
            ListAdapter adapter = attachmentsListView.getAdapter();
            AttachmentEntry entry = (AttachmentEntry)adapter.getItem(selectedIndex);
            if(entry == null) {
                return;
            }
            boolean isLandscape = (entry.bitmap.getWidth() > entry.bitmap.getHeight());
            byte[] imgData = ImageHelper.encodeJpeg(entry.bitmap, 90);

            // A small placeholder page is loaded first and then replaced by the image page below.
            previewWebView.loadDataWithBaseURL("fake-url", "<html>Loading...</html>", "text/html", "UTF-8", null);

            String html = "<html>"
                    + "<img style='display: block; margin: auto; "
                    + ( (isLandscape && !isLandscapeMode()) || (!isLandscape && isLandscapeMode()) ? "height" : "width") + ":100%' "
                    + " src='data:image/png;base64, "
                    + Utility.decompressString(imgData, false) + "'/>"
                    + "</html>";

            previewWebView.loadData(html,"text/html", "utf-8");
            previewWebView.zoomBy(1);
        }
        catch (Exception e) {
            // Any failure, such as an index outside the adapter or a missing bitmap, is only
            // logged, and the WebView keeps whatever it showed.
            AppLogger.wtfException("AttachmentsDialog.onResume: load data to webview failed ", e);
        }
    }
}
