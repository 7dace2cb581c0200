/*
 * Shows a message screen built from intent extras: an optional title and icon, a message whose web
 * links can be made clickable, and either visible close controls or a timed task. The theme is
 * chosen from a stored preference before the superclass sets up the activity. With a positive
 * duration the close controls are hidden and a timer task is scheduled. Otherwise the controls
 * stay visible, and Enter or Escape finish the activity.
 */
package com.brideto.commonslib.view;

import app.pelsavio.ViewActionListener;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.pelsavio.BackPressCallback;

import app.log.AppLogger;
import app.log.LicenseType;

import app.model.tse.DelayedTask;
import app.model.tse.BaseActivity;

import java.util.Timer;


public class ToastMsgActivity extends BaseActivity {

	public SharedPreferences preferences;

	/**
	 * Milliseconds, taken from the "duration" extra. Zero or less means the user must close the
	 * message.
	 */
	public int autoCloseDelay = 0;

	private static final String ENABLE_FULLSCREEN_SETTING = "enableFullscreen";

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		AppLogger.warn("ToastMsgActivity.onCreate");
		this.preferences = getSharedPreferences("appPreferences", 0);

		// The stored theme key is compared against each LicenseType key. A missing or unknown key
		// keeps Gold.
		String themeName = preferences.getString("appTheme", "");
		LicenseType licenseType = LicenseType.Gold;
		for (LicenseType aLicenseType : LicenseType.all) {
			if (aLicenseType.key.equals(themeName)) {
				licenseType = aLicenseType;
				break;
			}
		}
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views use it.
		this.setTheme(licenseType.themeResId.getAsInt());
		
		useLocalTheme = true;
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_toastmsg);
				
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
		View shadowView = findViewById(R.id.shadow);
		View buttonBoxView = findViewById(R.id.buttonBox);
		ButtonWithScaledImage closeButton = (ButtonWithScaledImage) findViewById(R.id.closeButton);
		
		// Web URLs in the message become links unless the extra is false. A mask of 0 turns link
		// detection off.
		boolean autoLinkOnOff = getIntent().getBooleanExtra("autoLinkOnOff", true);
		if (autoLinkOnOff) {
			messageTextView.setAutoLinkMask(Linkify.WEB_URLS);
		}
		else {
			messageTextView.setAutoLinkMask(0);
		}

		CharSequence title = getIntent().getCharSequenceExtra("title");
		// A missing or empty title hides the title view so it takes no space.
		if (title != null && title.length() > 0) {
			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setText(getIntent().getStringExtra("title"));
		}
		else {
			titleTextView.setVisibility(View.GONE);
		}
		CharSequence message = getIntent().getCharSequenceExtra("message");
		messageTextView.setText(message);
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// The icon extra is a drawable resource id. 0 clears any drawable on the title.
		if (getIntent().getIntExtra("icon", 0) == 0) {
			titleTextView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
		}
		else {
			titleTextView.setCompoundDrawablesWithIntrinsicBounds( getIntent().getIntExtra("icon", 0), 0, 0, 0);
		}
		
		// Without a duration the message stays until it is closed by the user
		autoCloseDelay = getIntent().getIntExtra("duration", 0);
		if (autoCloseDelay <= 0) {
			shadowView.setVisibility(View.VISIBLE);
			buttonBoxView.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
		}
		else {
			shadowView.setVisibility(View.GONE);
			buttonBoxView.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			// Timer delays are in milliseconds, so a duration of 3000 runs the task after three
			// seconds.
			new Timer().schedule(new DelayedTask(1, this), autoCloseDelay);
		}
		
		
		closeButton.setOnClickListener(new ViewActionListener(18, this));
		
		BackPressCallback backPressCallback = new BackPressCallback(11, this);
		getBackPressDispatcher().addCallback(backPressCallback);
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Enter and Escape close the message only when it waits for the user. With a timed close,
		// these keys pass on to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			if (autoCloseDelay <= 0) {
				onCloseBtnClick(null);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final boolean isFullscreenLayout() {
		// Fullscreen stays on unless the preference is stored as false.
		return preferences.getBoolean(ENABLE_FULLSCREEN_SETTING, true);
	}

	
	private void onCloseBtnClick(View closeButton) {
		finish();
	}

	// Entry points for the close button and back-press callbacks
	public static void closeFromView(ToastMsgActivity activity, View view) {
		activity.onCloseBtnClick(view);
	}

	public static void closeWithoutView(ToastMsgActivity activity) {
		activity.onCloseBtnClick(null);
	}

}
