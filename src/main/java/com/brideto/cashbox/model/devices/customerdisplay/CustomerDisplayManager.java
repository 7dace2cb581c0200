/*
 * Sits between the app and whichever customer display driver is configured: it resolves that
 * driver on every call, then logs and swallows driver errors. A small state value remembers the
 * last screen shown, so repeated welcome, exit or clear requests are skipped. The content calls
 * and clearDisplay cancel the delayed exit-screen task on a main-thread handler, while
 * showExitScreen schedules that task for eight seconds later. One instance is shared through
 * CustomerDisplayManagerHolder.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.pelsavio.TaskDispatcher;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.log.AppLogger;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

public final class CustomerDisplayManager implements CustomerDisplay {
    /**
     * Pushes a whole receipt: the total first, then each position in list order. Nothing is sent
     * when the resolved driver is the dummy used for NONE. Every step resolves the driver again
     * through getDriver.
     */
    public static void sendReceipt(Receipt receipt) {
        if (CustomerDisplayManagerHolder.manager.getDriver().getClass() != CustomerDisplayDriverDummy.class) {
            CustomerDisplayManagerHolder.manager.showReceiptTotal(receipt);
            for (ReceiptPosition pos : (ArrayList<ReceiptPosition>) receipt.getPositions()) {
                CustomerDisplayManagerHolder.manager.writeReceiptPosition(pos);
            }
        }
    }

    /**
     * Screen states held in state. Only WELCOME_SCREEN, EXIT_SCREEN and CLEARED are checked, to
     * skip repeated requests.
     */
    private static final int STATUS_INIT = 1;
    private static final int STATUS_WELCOME_SCREEN = 2;
    private static final int STATUS_EXIT_SCREEN = 3;
    private static final int STATUS_CLEARED = 4;
    private static final int STATUS_RECEIPT_TOTAL_SHOWN = 5;
    private static final int STATUS_RECEIPT_POS_SHOWN = 6;

    /**
     * Same object as CustomerDisplayManagerHolder.manager.
     */
    public static final CustomerDisplayManager instance = CustomerDisplayManagerHolder.manager;

    /**
     * Bound to the main looper, so delayed tasks posted here run on the UI thread.
     */
    public final Handler handler;

    /**
     * Posted by showExitScreen and removed by resetDisplay, clearDisplay and the content-writing
     * calls. Content written within the delay therefore stops this task from running.
     */
    public final TaskDispatcher exitScreenTask;
    /**
     * Last driver returned by getDriver, kept so it can be shut down when the configuration yields
     * a different instance.
     */
    public DeviceDriver activeDriver;

    /**
     * Holds one of the STATUS_ values; the show, write and clear calls update it only after the
     * driver call succeeds.
     */
    public int state;

    public CustomerDisplayManager() {
        this.handler = new Handler(Looper.getMainLooper());
        this.exitScreenTask = new TaskDispatcher(7, this);
        this.activeDriver = null;
        this.state = CustomerDisplayManager.STATUS_INIT;
    }

    /**
     * Resolves the current driver. The stored type setting is used only when
     * LicenseManager.getLicensedCount returns 2 or 3; otherwise NONE is used. For example, with a
     * count of 1 and a stored key of CustomerDisplayHdmi, the dummy driver is still returned.
     */
    public final CustomerDisplay getDriver() {
        CustomerDisplayDriverType type = CustomerDisplayDriverType.NONE;
        switch (LicenseManager.getLicensedCount()) {
            case 2:
            case 3:
                // Scans every entry without stopping early, so if keys repeated, the last match
                // would win.
                for (CustomerDisplayDriverType dType : CustomerDisplayDriverType.values()) {
                    if (SettingKey.CUSTOMER_DISPLAY_DRIVER_TYPE.getValue().equals(dType.getDriverId())) {
                        type = dType;
                    }
                }
                break;
        }
        try {
            DeviceDriver display = DeviceDriver.getBufferedInstance(type, SettingKey.CUSTOMER_DISPLAY_DRIVER_ADDRESS.getValue());
            // When the buffered instance differs from the previous one, the old driver is shut
            // down before it is replaced.
            if (display != this.activeDriver && this.activeDriver != null) {
                this.activeDriver.shutdown();
            }
            this.activeDriver = display;
            return (CustomerDisplay) display;
        } catch (Exception ex) {
            AppLogger.wtfException("CustomerDisplayManager.getDisplayDriver: Failed to get driver instance for " + SettingKey.CUSTOMER_DISPLAY_DRIVER_TYPE.getValue() + ".", ex);
            DeviceDriver emptyDriver = DeviceDriver.getBufferedInstance(CustomerDisplayDriverType.NONE, "");
            return (CustomerDisplay) emptyDriver;
        }
    }

    public final void showIdle() {
        showWelcomeScreen();
    }

    /**
     * Forces a fresh start: cancels the exit task, then clears the display even if state says
     * CLEARED. After 500 ms it posts a second task bound to the driver itself. Setting STATUS_INIT
     * means the next welcome, exit or clear request is not skipped.
     */
    public final void resetDisplay() {
        this.handler.removeCallbacks(this.exitScreenTask);
        this.state = CustomerDisplayManager.STATUS_INIT;
        CustomerDisplay driver = this.getDriver();
        try {
            driver.clearDisplay();
        } catch (Exception e) {
            AppLogger.wtfException("CustomerDisplayManager.shutdown: Failed to clear display for driver " + driver.getClass(), e);
        }
        this.state = CustomerDisplayManager.STATUS_INIT;
        this.handler.postDelayed(new TaskDispatcher(8, driver), 500L);
    }

    @Override
    public void clearDisplay() {
        // Skipped when the display is already cleared. If the driver call fails, state is
        // unchanged, so the next call retries.
        if (this.state == CustomerDisplayManager.STATUS_CLEARED) {
            return;
        }
        this.handler.removeCallbacks(this.exitScreenTask);
        try {
            this.getDriver().clearDisplay();
            this.state = CustomerDisplayManager.STATUS_CLEARED;
        } catch (Exception ex) {
            AppLogger.wtfException("CustomerDisplayManager.clearDisplay: error.", ex);
        }
    }

    /**
     * Forwards scale readouts without changing state or touching the exit task.
     */
    @Override
    public void setScaleDisplayEnabled(boolean enable, float value, float tare, int receiptPrecision) {
        try {
            this.getDriver().setScaleDisplayEnabled(enable, value, tare, receiptPrecision);
        } catch (Exception ex) {
            AppLogger.wtfException("CustomerDisplayManager.setScaleDisplayEnabled: error.", ex);
        }
    }

    @Override
    public void showExitScreen() {
        // Repeated calls while the exit screen is up neither redraw it nor reschedule the exit
        // task.
        if (this.state == CustomerDisplayManager.STATUS_EXIT_SCREEN) {
            return;
        }
        try {
            this.getDriver().showExitScreen();
            this.state = CustomerDisplayManager.STATUS_EXIT_SCREEN;
            // After eight seconds exitScreenTask runs, unless a content call, a clear or a reset
            // removes it first.
            this.handler.postDelayed(this.exitScreenTask, 8000L);
        } catch (Exception ex) {
            AppLogger.wtfException("CustomerDisplayManager.showExitScreen: error.", ex);
        }
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        // Ignores null receipts and receipts whose id is -1.
        if (receipt != null && receipt.receiptId != -1L) {
            this.handler.removeCallbacks(this.exitScreenTask);
            try {
                this.getDriver().showReceiptTotal(receipt);
                this.state = CustomerDisplayManager.STATUS_RECEIPT_TOTAL_SHOWN;
            } catch (Exception ex) {
                AppLogger.wtfException("CustomerDisplayManager.showReceiptTotal: error.", ex);
            }
        }
    }

    @Override
    public void showWelcomeScreen() {
        if (this.state == CustomerDisplayManager.STATUS_WELCOME_SCREEN) {
            return;
        }
        // Welcome requests are ignored while the exit screen is current, so the exit screen stays
        // until another call changes state.
        if (this.state == CustomerDisplayManager.STATUS_EXIT_SCREEN) {
            return;
        }
        try {
            this.getDriver().showWelcomeScreen();
            this.state = CustomerDisplayManager.STATUS_WELCOME_SCREEN;
        } catch (Exception ex) {
            AppLogger.wtfException("CustomerDisplayManager.showWelcomeScreen: error.", ex);
        }
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPos) {
        // Both the position id and its receipt id must differ from -1.
        if (receiptPos != null && receiptPos.receiptPosId != -1L && receiptPos.receiptId != -1L) {
            this.handler.removeCallbacks(this.exitScreenTask);
            try {
                this.getDriver().writeReceiptPosition(receiptPos);
                this.state = CustomerDisplayManager.STATUS_RECEIPT_POS_SHOWN;
            } catch (Exception ex) {
                AppLogger.wtfException("CustomerDisplayManager.writeReceiptPosition: error.", ex);
            }
        }
    }

    @Override
    public void writeTestMessage() {
        this.handler.removeCallbacks(this.exitScreenTask);
        try {
            this.getDriver().writeTestMessage();
            // Marks a position as shown, so a following clear, welcome or exit request is not
            // skipped.
            this.state = CustomerDisplayManager.STATUS_RECEIPT_POS_SHOWN;
        } catch (Exception ex) {
            AppLogger.wtfException("CustomerDisplayManager.writeTestMessage: error.", ex);
        }
    }
}
