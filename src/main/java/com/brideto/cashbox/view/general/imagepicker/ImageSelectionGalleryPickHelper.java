/*
 * Lets an activity pick an image through a result launcher, observing the owner's lifecycle.
 * onCreate must run before pickImageFromGallery: it takes the owner as the context, creates a
 * FilePermissionHelper with a BooleanConsumer callback and registers the launcher in the given
 * registry. pickImageFromGallery checks that this setup has happened and that storage permission
 * is granted, then launches with an image MIME filter. When launching fails, it shows a toast,
 * logs the error and passes null to the PathConsumer.
 */
package com.brideto.cashbox.view.general.imagepicker;

import android.content.ActivityNotFoundException;
import android.content.Context;

import androidx.fragment.app.p0_2;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.brideto.commonslib.model.FilePermissionHelper;
import com.pepperm.cashbox.demo.R;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.ComponentActivity;

import androidx.activity.result.ActivityResultLauncher;

import app.imagepicker.BooleanConsumer;
import app.imagepicker.PathConsumer;

import app.pelsavio.CallbackDispatcher;

import app.ui.helpers.AppUtils;

import app.log.AppLogger;

public class ImageSelectionGalleryPickHelper implements DefaultLifecycleObserver {

    /**
     * Supplied by the caller; onCreate registers the launcher in it, not in the owner.
     */
    public final ActivityResultRegistry activityResultRegistry;
    /**
     * Gets null when the launch throws.
     */
    public final PathConsumer pathConsumer;
    public Context context;
    public ActivityResultLauncher imagePickLauncher;
    public FilePermissionHelper filePermissionHelper;


    public ImageSelectionGalleryPickHelper(ActivityResultRegistry activityResultRegistry,
                                           PathConsumer pathConsumer) {
        this.activityResultRegistry = activityResultRegistry;
        this.pathConsumer = pathConsumer;
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
        // The owner must be both a Context and a ComponentActivity, otherwise these casts throw
        // ClassCastException.
        this.context = (Context) owner;

        filePermissionHelper = FilePermissionHelper.create((ComponentActivity) context, new BooleanConsumer(this));
        p0_2 contract = new p0_2(3);
        // The fixed key identifies this launcher within the registry, and results for it go to the
        // dispatcher's onResult.
        ActivityResultLauncher imagePickLauncher = activityResultRegistry.register("com.brideto.cashbox.view.general.ImageSelectionGalleryPickHelper.imagePickLauncher", contract, new CallbackDispatcher(17, this)::onResult);
        this.imagePickLauncher = imagePickLauncher;
    }


    public final void pickImageFromGallery() {
        PathConsumer callback = pathConsumer;
        Context ctx = context;

        // Before onCreate both fields are null and the error is only logged. When the context is
        // set but the launcher is missing, a toast is shown as well.
        if (ctx == null || imagePickLauncher == null) {
            if (ctx != null) {
                AppUtils.showToastShort(ctx, ctx.getString(R.string.txt_internalError));
            }
            AppLogger.error("ImageSelectionGalleryPickHelper.pickImage: context or imagePickLauncher is null!");
            return;
        }

        // Without storage permission this call only requests it and returns; it does not launch
        // the picker itself.
        if (!FilePermissionHelper.hasStoragePermission(ctx)) {
            FilePermissionHelper permissionHelper = filePermissionHelper;
            permissionHelper.checkPermissionAndRequest();
            return;
        }

        try {
            // The array holds the MIME types to offer, here any image type.
            imagePickLauncher.launch(new String[]{"image/*"});
        } catch (ActivityNotFoundException exception) {
            Context ctx2 = context;
            AppUtils.showToast(ctx2, R.string.txt_imageGalleryAppMissing);
            AppLogger.wtfException("ImageSelectionGalleryPickHelper.-pickImageFromGallery: launch failed. No gallery app installed! ", exception);
            PathConsumer booleanConsumer = callback;
            booleanConsumer.accept(null);
        } catch (Exception exception) {
            Context ctx3 = context;
            AppUtils.showToastShort(ctx3, ctx3.getString(R.string.txt_internalError) + " " + String.valueOf(exception.getClass()));
            AppLogger.wtfException("ImageSelectionGalleryPickHelper.-pickImageFromGallery: launch failed with exception ", exception);
            PathConsumer booleanConsumer2 = callback;
            booleanConsumer2.accept(null);
        }
    }
}
