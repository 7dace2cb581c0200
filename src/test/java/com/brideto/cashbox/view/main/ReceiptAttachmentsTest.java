/*
 * Drives the receipt head's paperclip through Robolectric, from booking a receipt to deleting one
 * of its photos. A receipt is booked on the register, and the attachments dialog is built from the
 * intent the register starts. Two photos are taken by answering the camera intent with a JPEG
 * written into the media store's file, then one is deleted by a long press and a confirmation.
 * openAttachments and takePhoto alternate, and each openAttachments call builds a new dialog
 * activity, so every count is read from a fresh adapter. The decoder shadow applies to the whole
 * class through @Config.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import app.model.tse.AlertDialog;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;
import com.brideto.cashbox.view.general.attachment.AttachmentsSymbolView;
import com.pepperm.cashbox.demo.R;

/** The receipt head's paperclip: photos are added to the receipt and one is deleted again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ReceiptAttachmentsTest.DeviceBitmapFactory.class)
public class ReceiptAttachmentsTest {

    /** As on a device, no stream decodes to no picture (Robolectric's decoder throws). */
    @Implements(BitmapFactory.class)
    public static class DeviceBitmapFactory extends ShadowBitmapFactory {
        /**
         * A null stream gives null without reaching Robolectric's own decoder, and any other
         * stream is passed on unchanged with its padding and options.
         */
        @Implementation
        protected static Bitmap decodeStream(InputStream stream, Rect padding, BitmapFactory.Options options) {
            return stream == null ? null : ShadowBitmapFactory.decodeStream(stream, padding, options);
        }
    }

    /**
     * Runs after each test and clears the started flag, so the next test builds its register from
     * a fresh-install state again.
     */
    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void twoPhotosAreAddedToAReceiptAndOneIsDeleted() throws Exception {
        RegisterScreen register = new RegisterScreen();
        register.bookBreadAndTwoCola();
        // The user allows the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // With no attachment yet, the picker opens at once.
        takePhoto(openAttachments(register));
        // With one photo attached the dialog no longer opens the picker at once, so the add button
        // has to be tapped before the camera button can be reached.
        AttachmentsDialog attachments = openAttachments(register);
        click(attachments.addButton);
        takePhoto(attachments);

        attachments = openAttachments(register);
        // The dialog is reopened so its adapter reflects both saved photos, which gives 2.
        assertEquals(2, attachments.attachmentsListView.getAdapter().getCount());
        // A long press on a photo asks whether to delete it.
        View first = attachments.attachmentsListView.container.getChildAt(0);
        UserTouch.assertReachable(first);
        first.performLongClick();
        // The confirmation is the latest dialog shown, and its positive button deletes the photo,
        // so the reopened dialog then counts 1 instead of 2.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).positiveButton);
        assertEquals(1, openAttachments(register).attachmentsListView.getAdapter().getCount());
    }

    /**
     * Taps the paperclip in row 0 of the receipt list (the receipt head) and takes the intent the
     * register started, consuming one queued intent per call. It builds the dialog from that
     * intent and runs the main looper for 200 ms, so delayed posts have run before the caller
     * reads the list.
     */
    private static AttachmentsDialog openAttachments(RegisterScreen register) {
        AttachmentsSymbolView paperclip = register.main.receiptDisplay.listView.getChildAt(0).findViewById(R.id.attachmentsBtn);
        click(paperclip);
        Intent intent = shadowOf(register.main).getNextStartedActivity();
        AttachmentsDialog dialog = Robolectric.buildActivity(AttachmentsDialog.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return dialog;
    }

    /** Taps the picker's camera button and hands back the camera app's photo. */
    private static void takePhoto(AttachmentsDialog attachments) throws Exception {
        // Tapping the placeholder starts the camera intent for a result, which is read back from
        // the dialog's shadow.
        click(attachments.imageSelectionDialog.placeholderView);
        Intent camera = shadowOf(attachments).getNextStartedActivityForResult().intent;
        // The camera app writes its photo into the media store's file it is given.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file;
        // The output Uri is resolved to a real path through its _data column, so the test can
        // write where the app will later read.
        try (Cursor row = attachments.getContentResolver().query(output, new String[] {"_data"}, null, null, null)) {
            file = new File(row.moveToFirst() ? row.getString(0) : "");
        }
        // The media store's directory may not exist yet in the test file system, so it is created
        // before the file is opened.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A 40 x 30 bitmap compressed as JPEG at quality 90 gives the app a real, decodable
            // image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, because the photo is already in the output file.
        shadowOf(attachments).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // waitFor runs the looper for up to 200 rounds of 50 ms and fails the test if the dialog
        // never starts finishing.
        RegisterSales.waitFor(attachments::isFinishing);
    }
}
