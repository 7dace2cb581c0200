/*
 * Runs one periodic step for a customer display component, chosen by taskType. Type 0 cycles
 * promotion images on a Bluetooth driver, 1 does the same on a network driver, 2 refreshes the
 * address finder dialog's scan progress, and any other value cycles images on an HDMI
 * presentation. Each image step checks whether the configured display duration has passed, shows
 * the next file from the configured directory, and schedules the driver's or presentation's
 * runnable again one second later. The progress step reposts the dialog's update runnable every
 * 500 ms until the scan reaches 100%. The target must match the type that taskType expects, or the
 * cast throws.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;

import app.helper.DbUtility;
import app.files2.FileHelper;
import app.files2.ImageHelper;
import app.log.AppLogger;
import app.settings3.SettingKey;

public final class CustomerDisplayTask implements Runnable {

    public final int taskType;
    public final Object target;

    public CustomerDisplayTask(int taskType, Object customerDisplayDriverUsbWeltExpress) {
        this.taskType = taskType;
        target = customerDisplayDriverUsbWeltExpress;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                CustomerDisplayDriverAndroidBluetooth driver = (CustomerDisplayDriverAndroidBluetooth) target;
                try {
                    long currTimeMillis = System.currentTimeMillis();
                    int promotionImageDisplayDurationSeconds = SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DURATION.getIntValue();
                    // A duration of 0 becomes 999999999 seconds, so once a cycle has fired, the
                    // next one is practically never due.
                    if (promotionImageDisplayDurationSeconds == 0)
                        promotionImageDisplayDurationSeconds = 999999999;
                    // Multiplying by 1000L keeps the sum in long arithmetic. As an int, 999999999
                    // * 1000 would wrap to -727380968 and make the check pass on each tick.
                    if (currTimeMillis >= CustomerDisplayDriverAndroidBluetooth.getLastPromotionCycleTimeMillis(driver)+promotionImageDisplayDurationSeconds*1000L) {
                        String promotionImageDirPath = SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getStringValue();
                        // A path that is null or at most two characters long counts as unset, and
                        // the image is then written with an empty path.
                        if (promotionImageDirPath != null && promotionImageDirPath.length() > 2) {
                            ArrayList<File> promotionImageFiles = FileHelper.listDirectories(promotionImageDirPath);
                            if (promotionImageFiles.size() == 0) {
                                CustomerDisplayDriverAndroidBluetooth.writePromoImageOf(driver, "");
                            } else {
                                // The index wraps to 0 once it has run past the list, for example
                                // index 4 with 3 files. This also covers files removed since the
                                // last cycle.
                                if (CustomerDisplayDriverAndroidBluetooth.getCurrPromotionImageIndex(driver) >= promotionImageFiles.size()) {
                                    CustomerDisplayDriverAndroidBluetooth.setCurrPromotionImageIndex(driver, 0);
                                }

                                CustomerDisplayDriverAndroidBluetooth.writePromoImageOf(driver, promotionImageFiles.get(CustomerDisplayDriverAndroidBluetooth.getCurrPromotionImageIndex(driver)).getAbsolutePath());
                                // The index moves on after the write, so the next cycle shows the
                                // following file.
                                CustomerDisplayDriverAndroidBluetooth.setCurrPromotionImageIndex(driver, CustomerDisplayDriverAndroidBluetooth.getCurrPromotionImageIndex(driver)+1);
                            }
                        } else {
                            CustomerDisplayDriverAndroidBluetooth.writePromoImageOf(driver, "");
                        }
                        // The cycle time is stamped whenever a cycle fires, even when there are no
                        // images, so the next check waits a full duration again.
                        CustomerDisplayDriverAndroidBluetooth.setLastPromotionCycleTimeMillis(driver, currTimeMillis);
                    }
                    // On every tick that completes without an exception, the runnable is posted
                    // again whether or not a cycle fired. The duration is therefore checked about
                    // once per second.
                    CustomerDisplayDriverAndroidBluetooth.getPromotionImageHandler(driver).postDelayed(driver.promotionImageHandlerRunnable, 1000);
                } catch (Throwable t) {
                    aavax.xml.stream.a_2.x(t, new StringBuilder("CustomerDisplayDriverAndroidBluetooth.init: "), " ", "Speedy");
                }



                return;
            case 1:
                // Same steps as case 0, applied to the network driver's state.
                CustomerDisplayDriverAndroidNetwork customerDisplayDriverAndroidNetwork = (CustomerDisplayDriverAndroidNetwork) target;
                try {
                    long currTimeMillis = System.currentTimeMillis();
                    int promotionImageDisplayDurationSeconds = SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DURATION.getIntValue();
                    if (promotionImageDisplayDurationSeconds == 0)
                        promotionImageDisplayDurationSeconds = 999999999;

                    if (currTimeMillis >= CustomerDisplayDriverAndroidNetwork.getLastPromotionCycleTimeMillis(customerDisplayDriverAndroidNetwork)+promotionImageDisplayDurationSeconds*1000L) {
                        String promotionImageDirPath = SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getStringValue();
                        if (promotionImageDirPath != null && promotionImageDirPath.length() > 2) {
                            ArrayList<File> promotionImageFiles = FileHelper.listDirectories(promotionImageDirPath);
                            if (promotionImageFiles.size() == 0) {
                                CustomerDisplayDriverAndroidNetwork.writePromoImageOf(customerDisplayDriverAndroidNetwork, "");
                            } else {
                                if (CustomerDisplayDriverAndroidNetwork.getCurrPromotionImageIndex(customerDisplayDriverAndroidNetwork) >= promotionImageFiles.size()) {
                                    CustomerDisplayDriverAndroidNetwork.setCurrPromotionImageIndex(customerDisplayDriverAndroidNetwork, 0);
                                }
                                CustomerDisplayDriverAndroidNetwork.writePromoImageOf(customerDisplayDriverAndroidNetwork, promotionImageFiles.get(CustomerDisplayDriverAndroidNetwork.getCurrPromotionImageIndex(customerDisplayDriverAndroidNetwork)).getAbsolutePath());
                                CustomerDisplayDriverAndroidNetwork.setCurrPromotionImageIndex(customerDisplayDriverAndroidNetwork, CustomerDisplayDriverAndroidNetwork.getCurrPromotionImageIndex(customerDisplayDriverAndroidNetwork) + 1);
                            }
                        } else {
                            CustomerDisplayDriverAndroidNetwork.writePromoImageOf(customerDisplayDriverAndroidNetwork, "");
                        }
                        CustomerDisplayDriverAndroidNetwork.setLastPromotionCycleTimeMillis(customerDisplayDriverAndroidNetwork, currTimeMillis);
                    }
                    CustomerDisplayDriverAndroidNetwork.getPromotionImageHandler(customerDisplayDriverAndroidNetwork).postDelayed(customerDisplayDriverAndroidNetwork.promotionImageHandlerRunnable, 1000);
                } catch (Throwable t) {
                    aavax.xml.stream.a_2.x(t, new StringBuilder("CustomerDisplayDriverAndroidNetwork.init: "), " ", "Speedy");
                }
                return;
            case 2:
                // The list adapter is told to redraw so newly found devices appear. Progress is
                // then taken from how many addresses have landed in either result list.
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog = (CustomerDisplayDriverAndroidNetwork_AddressFinderDialog) target;
                ((BaseAdapter) CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getAddressListView(dialog).getAdapter()).notifyDataSetChanged();
                int successCount = CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListSuccess(dialog).size();
                int failedCount = CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListFailed(dialog).size();
                int processed = successCount + failedCount;
                // processed * 100 / 255 is integer division. So 130 processed gives 13000 / 255 =
                // 50, shown as 50%, and 255 processed gives exactly 100.
                int progress = Math.round(processed * 100 / 255);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getProgressPercentageTextView(dialog).setText(progress + "%");
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getProgressBar(dialog).setProgress(progress);
                // At 100% the scan button is enabled again and no further update is posted, which
                // ends the refresh loop. Below 100% the update runs again in 500 ms.
                if (progress >= 100) {
                    CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getScanBtn(dialog).setEnabled(true);
                } else {
                    CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getUpdateUiHandler(dialog).postDelayed(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getUpdateUIRunnable(dialog), 500);
                }
                return;
            default:
                CustomerDisplayPresentation presentation = ((CustomerDisplayPresentation) target);
                try {
                    // A presentation that is no longer showing gets no repost, so the cycle stops
                    // once it is hidden.
                    if (presentation.isShowing()) {
                        long currTimeMillis = System.currentTimeMillis();
                        int imageDisplayDuration = SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DURATION.getIntValue();  // show images for n seconds
                        Bitmap bitmapToView = null;
                        // Unlike the driver cases, a duration of 0 turns promotion images off
                        // here: the view is hidden and cleared on every tick.
                        if (imageDisplayDuration == 0) {
                            presentation.promotionImageView.setVisibility(View.GONE);
                            presentation.promotionImageView.setImageBitmap(null);
                        } else if (currTimeMillis >= presentation.lastUpdateTime + imageDisplayDuration*1000L) {
                            String dirPath = SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getStringValue();
                            // For the presentation, only a null or empty path counts as unset.
                            if (dirPath != null && dirPath.length() > 0) {
                                ArrayList<File> imageFiles = FileHelper.listDirectories(dirPath);
                                if (imageFiles.size() > 0) {
                                    // pendingUpdates serves as the image index and wraps to 0,
                                    // just like the driver index.
                                    if (presentation.pendingUpdates >= imageFiles.size()) {
                                        presentation.pendingUpdates = 0;
                                    }
                                    bitmapToView = ImageHelper.loadImage(DbUtility.requireContext(), imageFiles.get(presentation.pendingUpdates).getAbsolutePath(), -1, -1, true);
                                    presentation.pendingUpdates++;
                                }
                            }
                            // lastUpdateTime is stamped even when no image loaded, and the view is
                            // shown only when a bitmap was produced.
                            presentation.lastUpdateTime = currTimeMillis;
                            presentation.promotionImageView.setVisibility(bitmapToView != null ? View.VISIBLE : View.GONE);
                            presentation.promotionImageView.setImageBitmap(bitmapToView);
                        }

                        // The repost runs on the image view's message queue about one second
                        // later.
                        presentation.promotionImageView.postDelayed(presentation.updateRunnable, 1000);
                    }
                } catch (Throwable t) {
                    AppLogger.wtfTagged("Speedy", "CustomerDisplayDriverNativeHdmi.init: "+t.getClass()+" "+t.getMessage());
                }
        }
    }

}
