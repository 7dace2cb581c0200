/*
 * Builds the statistics menu. onCreate binds each menu button to a StatisticsMenuListener with its
 * own index, formats the online-statistics button as a two-line label, and registers the display
 * and back-press callbacks. Each onResume recomputes which buttons are shown: first from
 * closing-command availability, then from the licence count and licensed features, and last from
 * the current user's permissions, so a permission check can hide what a licence enabled. Closing
 * goes through handleCloseClick to finishWithTransition, which sets a slide-out animation before
 * finishing.
 */
package com.brideto.cashbox.view.statistics;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import app.notification.ThemedActivity;
import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.dispatch3.DisplayDispatcher;
import app.pelsavio.BackPressCallback;
import app.printing.StatisticsMenuListener;
import app.cashbox.dialog.Command2;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import text.util.StringUtils;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public class StatisticsActivity extends ThemedActivity {
    public static final int DEFAULT_VALUE = 0;
    public static int MODE = 0;

    /**
     * These fields are assigned once in onCreate and read again on every onResume, so onResume
     * depends on onCreate having bound them first.
     */
    public ViewGroup productsTurnoverMonthlyYearlyBox;
  public ButtonWithScaledImage cashClosingSimUserButton;
  public ButtonWithScaledImage cashClosingSimButton;
  public ButtonWithScaledImage cashClosingButton;
  public ButtonWithScaledImage onlineStatisticsButton;
  public ButtonWithScaledImage productsTurnoverButton;
    public ButtonWithScaledImage profitStatisticButton;
    public ButtonWithScaledImage couponOverviewButton;
    public ButtonWithScaledImage creditOverviewButton;
    public ButtonWithScaledImage warehouseInventoryButton;
    public ButtonWithScaledImage timeRecordingStatisticsButton;
    public ButtonWithScaledImage userTimeRecordingStatusButton;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
      // Set before super.onCreate, so the base class already sees the flag during its own
      // onCreate.
      useLocalTheme = true;
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_statistics);

    {
      // The container itself also gets a listener (index 0), so taps on the background are handled
      // as well as taps on the buttons.
      ViewGroup mainContainer = (ViewGroup) findViewById(R.id.mainContainer);

      cashClosingSimUserButton = (ButtonWithScaledImage) findViewById(R.id.cashClosingSimUserBtn);
      cashClosingSimButton = (ButtonWithScaledImage) findViewById(R.id.cashClosingSimBtn);
      cashClosingButton = (ButtonWithScaledImage) findViewById(R.id.cashClosingBtn);
      onlineStatisticsButton = (ButtonWithScaledImage) findViewById(R.id.onlineStatisticsBtn);
      productsTurnoverButton = (ButtonWithScaledImage) findViewById(R.id.productsTurnoverBtn);
        productsTurnoverMonthlyYearlyBox = (ViewGroup) findViewById(R.id.productsTurnoverMonthlyYearlyBox);
        // The monthly and yearly turnover buttons are kept only as locals, because onResume shows
        // or hides them together through productsTurnoverMonthlyYearlyBox.
        ButtonWithScaledImage productsTurnoverMonthlyButton = (ButtonWithScaledImage) findViewById(R.id.productsTurnoverMonthlyBtn);
        ButtonWithScaledImage productsTurnoverYearlyButton = (ButtonWithScaledImage) findViewById(R.id.productsTurnoverYearlyBtn);
        profitStatisticButton = (ButtonWithScaledImage) findViewById(R.id.profitStatisticBtn);
        couponOverviewButton = (ButtonWithScaledImage) findViewById(R.id.couponOverviewBtn);
        creditOverviewButton = (ButtonWithScaledImage) findViewById(R.id.creditOverviewBtn);
        warehouseInventoryButton = (ButtonWithScaledImage) findViewById(R.id.warehouseInventoryBtn);
        timeRecordingStatisticsButton = (ButtonWithScaledImage) findViewById(R.id.timeRecordingStatisticsBtn);
        userTimeRecordingStatusButton = (ButtonWithScaledImage) findViewById(R.id.userTimeRecordingStatusBtn);
      ButtonWithScaledImage closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);

        // the index selects the action the listener performs
        mainContainer.setOnClickListener(new StatisticsMenuListener(this, 0));
        cashClosingSimUserButton.setOnClickListener(new StatisticsMenuListener(this, 12));
        cashClosingSimButton.setOnClickListener(new StatisticsMenuListener(this, 13));
        cashClosingButton.setOnClickListener(new StatisticsMenuListener(this, 14));
        onlineStatisticsButton.setOnClickListener(new StatisticsMenuListener(this, 1));
        productsTurnoverButton.setOnClickListener(new StatisticsMenuListener(this, 2));
        productsTurnoverMonthlyButton.setOnClickListener(new StatisticsMenuListener(this, 3));
        productsTurnoverYearlyButton.setOnClickListener(new StatisticsMenuListener(this, 4));
        profitStatisticButton.setOnClickListener(new StatisticsMenuListener(this, 5));
        couponOverviewButton.setOnClickListener(new StatisticsMenuListener(this, 6));
        creditOverviewButton.setOnClickListener(new StatisticsMenuListener(this, 7));
        warehouseInventoryButton.setOnClickListener(new StatisticsMenuListener(this, 8));
        timeRecordingStatisticsButton.setOnClickListener(new StatisticsMenuListener(this, 9));
        userTimeRecordingStatusButton.setOnClickListener(new StatisticsMenuListener(this, 10));
        closeButton.setOnClickListener(new StatisticsMenuListener(this, 11));

      // The label is the localized caption and the brand cloud URL joined by a line break, so
      // caption C and URL U give "C\nU".
      String onlineStatisticsLine = getString(R.string.lbl_statisticsOnline);
      String cloudUrl = BrandConfig.CLOUD_URL;
      String onlineStatisticsLabel = StringUtils.concat(onlineStatisticsLine, "\n", cloudUrl);
      SpannableString str = new SpannableString(onlineStatisticsLabel);
      StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
      UnderlineSpan underlineStyle = new UnderlineSpan();
      RelativeSizeSpan smallerStyle = new RelativeSizeSpan(0.8f);
      // Spans are placed by searching the joined text. The caption is made bold over its own
      // length, and the URL gets both an underline and 0.8 relative size. With a 6-character
      // caption, the caption spans 0 to 6, the newline sits at 6, and the URL spans start at 7.
      int onlineStatIndex = onlineStatisticsLabel.indexOf(onlineStatisticsLine);
      str.setSpan(boldStyle, onlineStatIndex, onlineStatIndex + onlineStatisticsLine.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      int cloudUrlIndex = onlineStatisticsLabel.indexOf(cloudUrl);
      str.setSpan(underlineStyle, cloudUrlIndex, cloudUrlIndex + cloudUrl.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      str.setSpan(smallerStyle, cloudUrlIndex, cloudUrlIndex + cloudUrl.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      onlineStatisticsButton.setText(str);
    }

        View outerContainer = findViewById(R.id.outerContainer);
        v0.c0_2.h(outerContainer, new DisplayDispatcher(28));

        BackPressCallback callback = new BackPressCallback(27, this);
        h().a(callback);
  }

    /**
     * Overrides the base hook to report that edge-to-edge display is not allowed for this screen.
     */
    @Override
    public final boolean isEdgeToEdgeAllowed() {
        return false;
    }

    @Override
  public final void onResume() {
    super.onResume();

    // Each closing button shows only while its closing-run command is available (0).
    cashClosingSimUserButton.setVisibility(Command2.CLOSING_RUN_SIM_USER.command.getAvailability() == 0 ? View.VISIBLE : View.GONE);
    cashClosingSimButton.setVisibility(Command2.CLOSING_RUN_SIM.command.getAvailability() == 0 ? View.VISIBLE : View.GONE);
    cashClosingButton.setVisibility(Command2.CLOSING_RUN.command.getAvailability() == 0 ? View.VISIBLE : View.GONE);

      // Every licence- and permission-dependent button is reset to GONE first. onResume runs on
      // each return to the screen, and a button shown earlier must not stay visible after the
      // licence or the user changes.
      onlineStatisticsButton.setVisibility(View.GONE);
      productsTurnoverButton.setVisibility(View.GONE);
      productsTurnoverMonthlyYearlyBox.setVisibility(View.GONE);
      profitStatisticButton.setVisibility(View.GONE);
      couponOverviewButton.setVisibility(View.GONE);
      creditOverviewButton.setVisibility(View.GONE);
      warehouseInventoryButton.setVisibility(View.GONE);
      timeRecordingStatisticsButton.setVisibility(View.GONE);
      userTimeRecordingStatusButton.setVisibility(View.GONE);

      // The licence count picks the base set. Counts 0 and 3 show only products turnover, 1 adds
      // profit statistics, and 2 also shows the monthly/yearly box. Any other count leaves all
      // three hidden.
      int licenseCount = LicenseManager.getLicensedCount();
      if(licenseCount == 0) {
          productsTurnoverButton.setVisibility(View.VISIBLE);
      }
      else if(licenseCount == 1) {
          productsTurnoverButton.setVisibility(View.VISIBLE);
          profitStatisticButton.setVisibility(View.VISIBLE);
      }
      else if(licenseCount == 2) {
          productsTurnoverButton.setVisibility(View.VISIBLE);
          productsTurnoverMonthlyYearlyBox.setVisibility(View.VISIBLE);
          profitStatisticButton.setVisibility(View.VISIBLE);
      }
      else if(licenseCount == 3) {
          productsTurnoverButton.setVisibility(View.VISIBLE);
      }

      // Time recording needs all three conditions: licensed feature 3, a count other than 3, and a
      // licence version of at least 4.0. For example, count 2 with feature 3 on version 4.0 shows
      // both time-recording buttons, while count 3 never does.
      if(LicenseManager.hasLicensedFeature(3) && licenseCount != 3 &&
              LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
          timeRecordingStatisticsButton.setVisibility(View.VISIBLE);
          userTimeRecordingStatusButton.setVisibility(View.VISIBLE);
      }

      // Feature 5 turns on the coupon, credit and warehouse buttons together; each is still
      // subject to its own permission check below.
      if(LicenseManager.hasLicensedFeature(5)) {
          couponOverviewButton.setVisibility(View.VISIBLE);
          creditOverviewButton.setVisibility(View.VISIBLE);
          warehouseInventoryButton.setVisibility(View.VISIBLE);
      }

      if(LicenseManager.hasLicensedFeature(4)) {
          onlineStatisticsButton.setVisibility(View.VISIBLE);
      }

      // Permission checks run last and only ever hide buttons, so a licence cannot show something
      // the current user lacks rights for. Products turnover and its monthly/yearly box are hidden
      // together.
      if(!User.currentUser().hasPermission(PermissionKey.PRODUCTS_TURNOVER, PermissionAction.ALLOWED)) {
          productsTurnoverButton.setVisibility(View.GONE);
          productsTurnoverMonthlyYearlyBox.setVisibility(View.GONE);
      }
      if(!User.currentUser().hasPermission(PermissionKey.PROFIT_STATISTIC, PermissionAction.ALLOWED)) {
          profitStatisticButton.setVisibility(View.GONE);
      }
      if(!User.currentUser().hasPermission(PermissionKey.COUPON_OVERVIEW, PermissionAction.ALLOWED)) {
          couponOverviewButton.setVisibility(View.GONE);
      }
      if(!User.currentUser().hasPermission(PermissionKey.CREDIT_OVERVIEW, PermissionAction.ALLOWED)) {
          creditOverviewButton.setVisibility(View.GONE);
      }
      if(!User.currentUser().hasPermission(PermissionKey.WAREHOUSE_INVENTORY, PermissionAction.ALLOWED)) {
          warehouseInventoryButton.setVisibility(View.GONE);
      }

      // The real closing button keeps its availability-based visibility if the user has either
      // full cash-closing rights or today's closing-report access. The two simulation buttons are
      // not touched by any permission check here.
      if(!User.currentUser().hasPermission(PermissionKey.CASH_CLOSING, PermissionAction.ALLOWED) &&
              !User.currentUser().hasPermission(PermissionKey.CASH_CLOSING_REPORTS, PermissionAction.TODAY)) {
          cashClosingButton.setVisibility(View.GONE);
      }
      if(!User.currentUser().hasPermission(PermissionKey.TIME_RECORDING_STATISTICS, PermissionAction.ALLOWED)) {
          timeRecordingStatisticsButton.setVisibility(View.GONE);
          userTimeRecordingStatusButton.setVisibility(View.GONE);
      }
  }
    /**
     * Forwards to the private onCloseBtnClick, which ends the screen through finishWithTransition;
     * the view argument is passed along but not used.
     */
    public static void handleCloseClick(StatisticsActivity activity, View view) {
        activity.onCloseBtnClick(view);
    }


    private void onCloseBtnClick(View view) {
        finishWithTransition();
    }

    /**
     * On API 34 (UPSIDE_DOWN_CAKE) and later, the close transition is registered through
     * overrideActivityTransition; older versions use overridePendingTransition. Either way the
     * incoming screen gets dummy_animation and this one leaves with menudialog_slide_right_to_left
     * before finish runs.
     */
    public final void finishWithTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.dummy_animation, R.anim.menudialog_slide_right_to_left);
        } else {
            overridePendingTransition(R.anim.dummy_animation, R.anim.menudialog_slide_right_to_left);
        }
        finish();
    }

}
