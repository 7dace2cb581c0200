/*
 * Shows recent system log output in a text view, with the newest line on top. loadLogcat runs when
 * the screen is created and again on each refresh click, replacing the whole text each time; the
 * close button finishes the activity.
 */
package com.brideto.cashbox.view.basicsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.log.AppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CatlogActivity extends ThemedActivity {
  public TextView logTextView;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    useLocalTheme = true;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_catlog);

    logTextView = (TextView) findViewById(R.id.logText);

    loadLogcat();
  }

  public void onCloseBtnClick(final View view) {
    finish();
  }

  public void onRefreshBtnClick(final View view) {
    loadLogcat();
  }

  public final void loadLogcat() {
    try {
      // -d dumps the log and exits, -t 300 limits output to the last 300 lines, and -v time
      // prefixes timestamps; the output is read synchronously on the calling thread.
      Process process = Runtime.getRuntime().exec("logcat -d -v time -t 300");
      BufferedReader bufferedReader = new BufferedReader(
          new InputStreamReader(process.getInputStream()));

      // newest lines first
      StringBuilder log = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        // Inserting each line at index 0 reverses the order, so lines A, B, C are shown as C, B,
        // A.
        log.insert(0, line + "\n");
      }
      logTextView.setText(log.toString());
    } catch (final Exception e) {
      AppLogger.wtfTagged("Speedy", "Exception during read logcat " + e.getClass().toString());
    }
  }
}
