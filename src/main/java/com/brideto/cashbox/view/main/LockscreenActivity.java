/*
 * Keeps the cashbox locked until someone is identified, then opens MainActivity and finishes
 * itself through leaveLockscreen. On each resume it attaches the NFC sensor and keyboard input
 * device, redraws the background, labels and NFC icon, and picks a path from SECURITY_HANDLING:
 * leave at once, post a delayed password step, or log off the current user and show a grid of
 * users to pick from. Typed or scanned numbers arrive through dispatchKeyEvent, which offers them
 * to the keyboard input device before matching active users, and a successful password check
 * returns through onActivityResult. onStart and onStop pair the time-tick receiver that drives the
 * clock and cancel any queued delayed task, while onPause detaches the listeners attached in
 * onResume.
 */
package com.brideto.cashbox.view.main;

import app.group.User;

import dateformat.DateFormatFactory;
import dateformat.DateFormatter;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.p_2;

import app.pelsavio.BackPressCallback;

import app.dialogs.ItemClickListener;

import app.timerecord.AppBroadcastReceiver;
import app.timerecord.TimeRecordUserGridAdapter;

import app.timerecord.ViewClickHandler;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.async.SystemClock2;

import app.database.DBManager;

import time.DateTimeValue;

import app.network.CommonUtils;

import display.DisplayProvider;

import app.helper.CashboxUtils;

import app.dispatch3.ClockDispatcher;

import app.notification.ThemedActivity;

import app.log.AppLogger;

import app.files2.ImageHelper;

import app.model.tse.UIUtility;
import app.model.tse.ViewLongClickListener;

import java.util.ArrayList;
import java.util.WeakHashMap;

import app.cashbox.ui.LockscreenLoginListener;
import app.cashbox.ui.LockscreenNfcListener;

import scanner.ScanTrigger;

import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import app.torratec.TorratecInput;

import analytics.Sounds;

import app.sync.ServiceSyncManager;

import app.ui.helpers.AppUtils;

import viewcompat.ViewHelper;

public class LockscreenActivity extends ThemedActivity {
    public static final screens.ScreenCompanion COMPANION = new screens.ScreenCompanion();
    /**
     * Both formatters are shared statically; updateClock puts the time line above the date line,
     * and "H" prints 24-hour hours without a leading zero, e.g. 9:05.
     */
    public static final DateFormatter dateFormat = DateFormatFactory.create("dd.MM.yyyy");
    public static final DateFormatter timeFormat = DateFormatFactory.create("H:mm");

    public TextView clockDateTimeView;
    public TextView appTitleTextView;
    public TextView appVersionTextView;
    public ImageView backgroundImageView;
    public ImageView nfcImageView;
    public TextView cashboxNameTextView;
    public TextView cashboxIdTextView;
    public GridView userGridView;
    public EditText scanInputEditText;

    /**
     * Read from the saved-state bundle in onCreate; true after the activity was recreated, which
     * stops onResume from posting the delayed password step again.
     */
    public boolean activityRestarted = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * pendingRunnable runs on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Non-null while a delayed task posted by onResume is waiting, so a second resume does not
     * post another; cleared in onStop and onActivityResult.
     */
    public p_2 pendingRunnable = null;

    /**
     * Replaced on every onResume; it is null until the first resume, and onPause and
     * refreshDisplay check for that.
     */
    public NfcSensorDriver nfcSensor = null;
    public TorratecInput keyboardInputDevice = null;
    public ScanTrigger barcodeScannerDriver = null;

    /**
     * Registered in onStart and unregistered in onStop, so the clock only updates while the screen
     * is visible.
     */
    public final AppBroadcastReceiver timeTickReceiver = new AppBroadcastReceiver(8, this);

    /**
     * Added to ServiceSyncManager in onResume and removed in onPause, and the same instance is
     * needed for the removal to match.
     */
    public final LockscreenNfcListener cashboxChangeListener = new LockscreenNfcListener(this);
    public final LockscreenLoginListener scannerListener = new LockscreenLoginListener(this);
    /**
     * Passed both to startListening and to stopListening; reusing one instance lets the sensor
     * drop exactly this listener.
     */
    public final LockscreenNfcListener nfcListener = new LockscreenNfcListener(this);
    public final LockscreenLoginListener keyboardListener = new LockscreenLoginListener(this);

    /**
     * The extra lets MainActivity tell that the lock screen opened it; finish takes the lock
     * screen off the back stack.
     */
    public final void leaveLockscreen() {
        AppLogger.warn("LockscreenActivity.leaveLockscreen");
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("calledByLockscreen", true);
        startActivity(main);
        finish();
    }

    public final void updateClock() {
        DateTimeValue now = SystemClock2.getCurrentTime();
        clockDateTimeView.setText(now.format(timeFormat) + "\n" + now.format(dateFormat));
    }

    /**
     * With refreshOnly and an existing adapter, only the current items are redrawn; otherwise a
     * new adapter and click listener replace the old ones, e.g. onResume passes false and always
     * rebuilds.
     */
    public final void updateUserList(boolean refreshOnly) {
        if (refreshOnly && userGridView.getAdapter() != null) {
            ((BaseAdapter) userGridView.getAdapter()).notifyDataSetChanged();
            return;
        }
        TimeRecordUserGridAdapter timeRecordUserGridAdapter = new TimeRecordUserGridAdapter(this);
        userGridView.setAdapter(timeRecordUserGridAdapter);
        userGridView.setOnItemClickListener(new ItemClickListener(5, this));
    }

    public final void refreshDisplay() {
        SettingKey settingKey = SettingKey.BACKGROUND;
        // An empty BACKGROUND setting is first reset to the brand default and then read again; if
        // it is still empty, a plain black background is used.
        if (settingKey.getString() == null || settingKey.getString().isEmpty()) {
            settingKey.set(BrandConfig.BACKGROUND_IMAGE, true);
        }
        if (settingKey.getString() == null || settingKey.getString().isEmpty()) {
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundColor(UIUtility.getColorSafe(this, R.color.my_black));
        } else if (settingKey.getString().startsWith("ff") || settingKey.getString().startsWith("#")) {
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundColor(ColorPickerPanelView.parseColor(settingKey.getString()));
        } else {
            // The display size is read so that point.y, the screen height, can be passed to the
            // image loader.
            Point point = new Point();
            DisplayProvider.getDisplay(this).getSize(point);
            backgroundImageView.setImageBitmap(ImageHelper.loadImage(
                    this,
                    settingKey.getString(),
                    -1,
                    point.y,
                    Boolean.TRUE.booleanValue()
            ));
        }
        NfcSensorDriver nfcSensorDriver = this.nfcSensor;
        // A missing or disabled sensor shows the off icon, and the icon is made visible in both
        // cases.
        if (nfcSensorDriver == null || !nfcSensorDriver.isEnabled()) {
            nfcImageView.setImageResource(R.drawable.nfcoff);
            nfcImageView.setVisibility(View.VISIBLE);
        } else {
            nfcImageView.setImageResource(R.drawable.nfc);
            nfcImageView.setVisibility(View.VISIBLE);
        }
        cashboxNameTextView.setText(SettingKey.CASHBOX_NAME.getString());
        appTitleTextView.setText(LicenseManager.getEditionName());
        appVersionTextView.setText(getString(R.string.lbl_version) + " 4.4.20");
        SettingKey settingKey2 = SettingKey.CASHBOX_ID;
        // A CASHBOX_ID of 0 hides the ID label; any other value shows the label followed by the
        // number, e.g. the ID label and 42.
        if (settingKey2.getLong() == 0) {
            cashboxIdTextView.setVisibility(View.GONE);
            return;
        }
        cashboxIdTextView.setVisibility(View.VISIBLE);
        cashboxIdTextView.setText(getString(R.string.lbl_id) + " " + settingKey2.getLong());
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();

        // Enter or numpad enter confirms the scanned or typed user number
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 160)) {
            if (scanInputEditText.getText().length() != 0) {
                TorratecInput torratecInput = this.keyboardInputDevice;
                // The keyboard input device gets the text first; if it reports it handled the
                // text, the user lookup is skipped.
                if (torratecInput != null && torratecInput.handleKeyboardInput(scanInputEditText.getText().toString())) {
                    scanInputEditText.setText("");
                    return true;
                }
                // The first ACTIVE user whose hasCashbox accepts the text is logged in; the login
                // argument is the inverse of QUICK_USER_SWITCH, so with quick switching on the
                // call is login(false).
                for (User user : (ArrayList<User>) User.listUsers(false)) {
                    if (user.status == ItemStatus.ACTIVE && user.hasCashbox(scanInputEditText.getText().toString())) {
                        scanInputEditText.setText("");
                        Sounds.soundPlayer.playSuccess();
                        user.login(!SettingKey.QUICK_USER_SWITCH.getBoolean());
                        AppLogger.warn("LockscreenActivity.dispatchKeyEvent: User found!");
                        leaveLockscreen();
                        AppUtils.showToastNoIcon(this, getString(R.string.lbl_login_success).replace("$1", user.getName()), 900);
                        return true;
                    }
                }
                // No user matched, so the field is cleared and an error sound and a failure toast
                // are given.
                scanInputEditText.setText("");
                Sounds.soundPlayer.playError();
                AppUtils.showToastNoIcon(this, getString(R.string.lbl_login_failure) + "\n" + getString(R.string.txt_userNumberUnknown), 900);
            }
            // Enter is consumed even when the field was empty or nothing matched, so no other view
            // reacts to it.
            return true;
        }
        // Other keys go straight to the input field so typed or scanned characters collect there;
        // only keys it does not handle reach the default dispatch.
        if (scanInputEditText.dispatchKeyEvent(keyEvent)) {
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1 with RESULT_OK (-1) counts; the user id comes from the payloadLong
        // extra, which defaults to -1.
        if (requestCode == 1 && resultCode == -1) {
            this.pendingRunnable = null;
            Sounds.soundPlayer.playSuccess();
            // true ^ flag equals !flag, the same login argument used in dispatchKeyEvent.
            User.findById(intent.getLongExtra("payloadLong", -1)).login(true ^ SettingKey.QUICK_USER_SWITCH.getBoolean());
            AppLogger.warn("LockscreenActivity.onActivityResult: Password check succeeded");
            leaveLockscreen();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lockscreen);
        ImageView barcodeScanBtn;

        // A restored bundle means the activity is being recreated; see activityRestarted.
        if (bundle != null) {
            this.activityRestarted = bundle.getBoolean("activityRestarted");
        }

        ImageView iconImageView = findViewById(R.id.iconImage);
        backgroundImageView = findViewById(R.id.backgroundImageView);
        nfcImageView = findViewById(R.id.nfcImageView);
        barcodeScanBtn = findViewById(R.id.barcodeScanBtn);
        cashboxNameTextView = findViewById(R.id.cashboxNameTextView);
        scanInputEditText = findViewById(R.id.scanInputEditText);
        clockDateTimeView = findViewById(R.id.clockDateTimeView);
        appTitleTextView = findViewById(R.id.appTitleTextView);
        appVersionTextView = findViewById(R.id.appVersionTextView);
        cashboxIdTextView = findViewById(R.id.cashboxID);
        userGridView = findViewById(R.id.userGridView);

        iconImageView.setImageResource(BrandConfig.APP_ICON_LARGE);
        iconImageView.setOnLongClickListener(new ViewLongClickListener(this, 2));

        // The scan button is shown only for the camera scanner driver, but its click listener is
        // attached either way.
        this.barcodeScannerDriver = CommonUtils.getBarcodeScannerDriver();
        if (this.barcodeScannerDriver instanceof BarcodeScannerDriverCamera) {
            barcodeScanBtn.setVisibility(View.VISIBLE);
        } else {
            barcodeScanBtn.setVisibility(View.GONE);
        }

        barcodeScanBtn.setOnClickListener(new ViewClickHandler(7, this));

        BackPressCallback backPressCallback = new BackPressCallback(14, this);
        getOnBackPressedDispatcher().addCallback(backPressCallback);

        View mainContainer = findViewById(R.id.mainContainer);
        ClockDispatcher clockDispatcher = new ClockDispatcher(16);
        WeakHashMap viewRegistry = ViewHelper.ANIMATORS;
        ViewHelper.setListener(mainContainer, clockDispatcher);
    }

    @Override
    public final void onPause() {
        AppLogger.warn("LockscreenActivity.onPause");
        // Each listener attached in onResume is detached here with the same instance, so the next
        // resume does not add it twice.
        ServiceSyncManager.removeOnSyncFinishedListener(this, cashboxChangeListener);
        NfcSensorDriver nfcSensorDriver = this.nfcSensor;
        if (nfcSensorDriver != null) {
            nfcSensorDriver.stopListening(this, nfcListener);
        }
        TorratecInput torratecInput = this.keyboardInputDevice;
        if (torratecInput != null) {
            torratecInput.stopListening();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLogger.warn("LockscreenActivity.onResume");
        // Both drivers are looked up again on every resume from the current settings, so a changed
        // driver type or address is used on the next resume.
        NfcSensorDriver nfcSensorDriver = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getString(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getString());
        this.nfcSensor = nfcSensorDriver;
        nfcSensorDriver.startListening(this, nfcListener);
        TorratecInput torraTecDriver = DBManager.getTorraTecDriver();
        this.keyboardInputDevice = torraTecDriver;
        torraTecDriver.startListening(this, keyboardListener);
        CustomerDisplayManagerHolder.manager.showWelcomeScreen();
        refreshDisplay();
        // Clears any input left from before the pause.
        scanInputEditText.setText("");

        // With no licensed count the lock cannot apply, so it leaves and returns early, which
        // skips the sync listener registration at the end.
        if (LicenseManager.getLicensedCount() == 0) {
            AppLogger.warn("LockscreenActivity.onResume: Security handling not allowed");
            leaveLockscreen();
            return;
        } else {
            // 0 leaves, 1 uses the lock password, 2 shows the user grid when feature 3 is licensed
            // and an admin exists, and any other value leaves as a fallback.
            int securityHandling = SettingKey.SECURITY_HANDLING.getInt();
            if (securityHandling == 0) {
                userGridView.setVisibility(View.GONE);
                AppLogger.warn("LockscreenActivity.onResume: No security handling configured");
                leaveLockscreen();
            } else if (securityHandling == 1) {
                userGridView.setVisibility(View.GONE);

                // An empty password, or one whose parseHexByte result is not above zero, counts as
                // not configured, so the screen leaves instead of locking everyone out.
                if (SettingKey.LOCK_PASSWORD.getString().length() <= 0 || CashboxUtils.parseHexByte(SettingKey.LOCK_PASSWORD.getString()) <= 0) {
                    AppLogger.warn("LockscreenActivity.onResume: No password configured. To avoid deadlock, leave lockscreen");
                    leaveLockscreen();
                } else if (!this.activityRestarted && this.pendingRunnable == null) {
                    p_2 pendingTask = new p_2(13, this);
                    this.pendingRunnable = pendingTask;
                    this.handler.postDelayed(pendingTask, 1000);
                }
            } else if (securityHandling != 2) {
                AppLogger.warn("LockscreenActivity.onResume: -- Fallback --");
                leaveLockscreen();
            } else if (!LicenseManager.hasLicensedFeature(3)) {
                AppLogger.warn("LockscreenActivity.onResume: The add-on is not licensed!! Leave lockscreen!");
                leaveLockscreen();
            } else if (!User.hasAdmin()) {
                AppUtils.showToast(this, R.string.txt_userAdminMissingWarning);
                AppLogger.warn("LockscreenActivity.onResume: No admin user defined! To avoid deadlock, leave lockscreen");
                leaveLockscreen();
            } else {
                AppLogger.warn("LockscreenActivity.onResume: Logoff last user");
                // The previous user is logged off before the grid is shown, so someone must be
                // chosen again; the list is rebuilt in full.
                User.currentUser().logoff(!SettingKey.QUICK_USER_SWITCH.getBoolean());
                userGridView.setVisibility(View.VISIBLE);
                updateUserList(false);
            }
        }
        // Reached only by paths that did not return early above.
        ServiceSyncManager.setOnSyncFinishedListener(this, cashboxChangeListener);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Marks any later recreation so that onResume does not post the delayed task again.
        bundle.putBoolean("activityRestarted", true);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // TIME_TICK arrives once a minute and can only be received by a receiver registered at
        // runtime; updateClock runs at once so the clock is correct before the first tick.
        registerReceiver(timeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
        updateClock();
    }

    @Override
    public final void onStop() {
        super.onStop();
        unregisterReceiver(timeTickReceiver);
        // Cancels a queued delayed task and clears the field, so the next onResume can post a new
        // one.
        if (this.pendingRunnable != null) {
            handler.removeCallbacks(this.pendingRunnable);
            this.pendingRunnable = null;
        }
    }
}
