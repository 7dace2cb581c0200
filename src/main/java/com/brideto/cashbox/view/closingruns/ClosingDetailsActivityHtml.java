/*
 * Shows the HTML report of one closing run in a WebView, with title and up to three buttons chosen
 * by the "mode" intent extra. onResume posts updateView, which sets up the views for the mode,
 * wraps the report in a page with a viewport and a centering script, and loads it. Each button
 * only finishes the activity with its own result code, 1002 for left, 1003 for middle and 1001 for
 * right, leaving the action to the caller.
 */
package com.brideto.cashbox.view.closingruns;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import core.shared.cashbox.model.AccessControl;
import core.shared.cashbox.model.AccessLevel;
import core.shared.cashbox.model.AccessRight;
import core.shared.cashbox.model.AppEnvironment;
import app.receipt.DaldaFen;
import app.settings3.SettingKey;

import app.notification.ThemedActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.MessageDialogs;
import com.pepperm.cashbox.demo.R;

@SuppressLint("SetJavaScriptEnabled")
public class ClosingDetailsActivityHtml extends ThemedActivity {
  private WebView webView;
  private TextView titleView;
  private View outerContainer;
  private TextView hintView;
  private ButtonWithScaledImage rightButton;
  private ButtonWithScaledImage middleButton;
  private ButtonWithScaledImage leftButton;

  private DaldaFen daldaFen;
  /**
   * Taken from the "mode" intent extra, default 0; cases 0 to 3 are handled, and only mode 1
   * passes true as the first getHtml flag.
   */
  private int mode = 0;

  /**
   * Sets title, hint and buttons for the mode, then renders the report; it reads the WebView's
   * measured width, so it must run after layout.
   */
  private void updateView() {
    switch (mode) {
      case 3:
        titleView.setText(getString(R.string.lbl_closing) + " " + daldaFen.getName());
        // Mode 3 shows the report only to users allowed CLOSING_RUN_SIM; others see the hint
        // instead, and the container shrinks to wrap it.
        if (AccessControl.getInstance().checkAccess(AccessRight.CLOSING_RUN_SIM, AccessLevel.ALLOWED)) {
          webView.setVisibility(View.VISIBLE);
          hintView.setVisibility(View.GONE);
          outerContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
          webView.setVisibility(View.GONE);
          hintView.setVisibility(View.VISIBLE);
          outerContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        leftButton.setText(R.string.lbl_back);
        leftButton.d(R.drawable.left, 0, 0, 0);
        middleButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.lbl_closingPerformFinish);
        rightButton.d(0, 0, 0, 0);
        break;
      // Mode 2 offers cancel and next in place of close and print.
      case 2:
        titleView.setText(getString(R.string.lbl_closing) + " " + daldaFen.getName());
        hintView.setVisibility(View.GONE);
        leftButton.setText(R.string.lbl_cancel);
        leftButton.d(R.drawable.close, 0, 0, 0);
        middleButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.lbl_next);
        rightButton.d(0, 0, R.drawable.right, 0);
        break;
      case 1:
        // A closing run with user id -1 gets the lbl_closingSim2 title; any other user id gets
        // lbl_closingSimUser.
        if (daldaFen.getUserId() == -1) {
          titleView.setText(getString(R.string.lbl_closingSim2));
        } else {
          titleView.setText(getString(R.string.lbl_closingSimUser));
        }
        hintView.setVisibility(View.GONE);
        leftButton.setText(R.string.lbl_close);
        leftButton.d(R.drawable.close, 0, 0, 0);
        // The email button appears only at edition level 2 with a configured send address;
        // otherwise result code 1003 cannot be produced.
        if ((AppEnvironment.getEditionLevel(AppEnvironment.Edition.CASHBOX) == 2)
            && (SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.getValue().length() > 0)) {
          middleButton.setVisibility(View.VISIBLE);
          middleButton.setText(R.string.lbl_email);
          middleButton.d(R.drawable.email, 0, 0, 0);
        } else {
          middleButton.setVisibility(View.GONE);
        }
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.lbl_print);
        rightButton.d(R.drawable.print, 0, 0, 0);
        break;
      // Mode 0 matches mode 1 except for the title, which names the closing run.
      case 0:
        titleView.setText(getString(R.string.lbl_closing) + " " + daldaFen.getName());
        hintView.setVisibility(View.GONE);
        leftButton.setText(R.string.lbl_close);
        leftButton.d(R.drawable.close, 0,0,0);
        if ((AppEnvironment.getEditionLevel(AppEnvironment.Edition.CASHBOX) == 2) && (SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.getValue().length() > 0)) {
          middleButton.setVisibility(View.VISIBLE);
          middleButton.setText(R.string.lbl_email);
          middleButton.d(R.drawable.email,0,0,0);
        } else {
          middleButton.setVisibility(View.GONE);
        }
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.lbl_print);
        rightButton.d(R.drawable.print,0,0,0);
        break;
    }

    String html = daldaFen.getHtml(mode == 1, false, 50);
    float scaleValue = 1.0f;
    // The width in density-independent pixels picks the initial zoom: 600 px at density 2.0 is
    // 300, below 350, so the page starts at 0.6.
    if ((webView.getMeasuredWidth() / getResources().getDisplayMetrics().density) < 350) {
      scaleValue = 0.6f;
    }
    // The onload script sizes the 'contentbox' div to the width of an element with id 'stretcher'
    // inside the report and centres it with auto margins.
    String fullHtml = "<html><head><meta name='viewport' content='user-scalable=yes, width=100, initial-scale="
        + scaleValue
        + ", minimum-scale=0.5' />"
        + "<script type='text/javascript'>"
        + "window.onload = docLoaded;"
        + "function docLoaded () {"
        + "      document.getElementById('contentbox').style.width = document.getElementById('stretcher').offsetWidth.toString() + 'px';"
        + "      document.getElementById('contentbox').style.marginLeft='auto';"
        + "      document.getElementById('contentbox').style.marginRight='auto';"
        + "}"
        + "</script>"
        + "</head><body><div id='contentbox'>"
        + html + "</div></body></html>";
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(false);
    // JavaScript must be enabled for the onload script in the page to run.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setTextZoom(100);
    webView.getSettings().setDefaultTextEncodingName("utf-8");
    webView.loadDataWithBaseURL("fake-url", fullHtml, "text/html", "utf-8", null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      setContentView(R.layout.activity_closing_details_html);
    } catch (Exception e) {
      MessageDialogs.showError(this, e.getClass().toString() + " " + e.getMessage());
      finish();
    }

    titleView = (TextView) findViewById(R.id.titleTextView);
    outerContainer = findViewById(R.id.outerContainer);
    rightButton = (ButtonWithScaledImage) findViewById(R.id.rightButton);
    middleButton = (ButtonWithScaledImage) findViewById(R.id.middleButton);
    leftButton = (ButtonWithScaledImage) findViewById(R.id.leftButton);
    webView = (WebView) findViewById(R.id.webView);
    hintView = (TextView) findViewById(R.id.hintText);

    mode = getIntent().getIntExtra("mode", 0);
    // The report is looked up by the "closingID" extra, with -1 when the extra is absent.
    daldaFen = DaldaFen.findById(getIntent().getLongExtra("closingID", -1));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Posting to the WebView defers updateView until after the pending layout pass, so the
    // measured width used for scaling is already set.
    webView.post(new Runnable() {
      @Override
      public void run() {
        updateView();
      }
    });
  }

  /**
   * The three button handlers return distinct result codes and do nothing else; the caller decides
   * what each label means for the flow.
   */
  public void onLeftBtnClick(View view) {
    setResult(1002, new Intent());
    finish();
  }

  public void onMiddleBtnClick(View view) {
    setResult(1003, new Intent());
    finish();
  }


  public void onRightBtnClick(View view) {
    setResult(1001, new Intent());
    finish();
  }
}
