/*
 * Shows the administration menu as a grid of buttons, each wired in onCreate to a
 * SettingsClickListener whose integer picks the action. Every onResume recomputes which buttons
 * are visible and refreshes the services warning. It also posts refreshRunnable for one second
 * later and registers dataChangeListener for sync-finished events; onPause removes both again.
 * Visibility is decided in layers: license level, then licensed features, then the current user's
 * permissions. A collapsible "more" box holds the two wipe buttons and the demo-import button and
 * is shown open, collapsed behind expandMoreBoxBtn, or hidden.
 */
package com.brideto.cashbox.view.settings;

import app.dispatch3.ClockDispatcher;
import app.dispatch3.SettingsDispatcher;

import app.pelsavio.BackPressCallback;

import app.files2.Message2;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import app.notification.ThemedActivity;

import app.product.Product;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;

import app.settings5.SettingsClickListener;

import app.sync.ServiceSyncManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.p_2;

import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;

import viewcompat.ViewHelper;

/**
 * Steuerung des Auswahldialogs für die Administrationsfunktionen.
 */
public class SettingsActivity extends ThemedActivity {
  public static final int DEFAULT_VALUE = 0;
    public static int MODE = 0;

  /**
   * Bound to the main looper, so refreshRunnable runs on the UI thread, where the views may be
   * touched.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  public View expandMoreBoxBtn;
  public View moreBox;
  /**
   * Read by updateButtonVisibility only when at least one button inside moreBox is visible;
   * onCreate overwrites this initial value.
   */
  public boolean moreBoxExpanded = true;

  public View adjustCashdeskBtn;
  public View basicSettingsBtn;
  public View printersBtn;
  public View peripheralsBtn;
  public View discountsBtn;
  public View warehousesBtn;
  public View productGroupsBtn;
  public View productsBtn;

  public View customerGroupsBtn;
  public View customersBtn;
  /**
   * Typed as ButtonWithScaledImage rather than View because onCreate calls setText on it.
   */
  public ButtonWithScaledImage timeRecordingTasksBtn;
  public View userGroupsBtn;
  public View usersBtn;

  public View protocolBtn;
  public View exportBtn;
  public View importBtn;
  public View importDemoBtn;
  public View wipeTransactionalDataBtn;
  public View wipeAllDataBtn;
  public View servicesBtn;
  /**
   * Hidden or shown with the sync status text by updateServicesWarning.
   */
  public TextViewWithScaledImage servicesWarningTextView;
  public ButtonWithScaledImage supportRequestBtn;
  public View exitBtn;

  // nur zur Synchronisation dienend
  public final SettingsDispatcher dataChangeListener = new SettingsDispatcher(26);

  /**
   * Posted one second after each resume and removed in onPause; it is built with this activity.
   */
  public final p_2 refreshRunnable = new p_2(23, this);

  @Override
  public final boolean isEdgeToEdgeAllowed() {return false;}

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the base class's onCreate already sees it.
    useLocalTheme = true;
    super.onCreate(savedInstanceState);

    /* Setze die Startansicht für diese Activity */
    setContentView(R.layout.activity_settings);

    // findelemente anlegen
    ViewGroup mainContainer = findViewById(R.id.mainContainer);
    // Kept local because only its click listener is needed after onCreate.
    ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

    adjustCashdeskBtn = findViewById(R.id.adjustCashdesk);
    basicSettingsBtn = findViewById(R.id.basicSettingsBtn);
    printersBtn = findViewById(R.id.printersBtn);
    peripheralsBtn = findViewById(R.id.peripheralsBtn);
    discountsBtn = findViewById(R.id.discountsBtn);
    warehousesBtn = findViewById(R.id.warehousesBtn);
    productGroupsBtn = findViewById(R.id.productGroupsBtn);
    productsBtn = findViewById(R.id.productsBtn);

    customerGroupsBtn = findViewById(R.id.customerGroupsBtn);
    customersBtn = findViewById(R.id.customersBtn);
    timeRecordingTasksBtn = findViewById(R.id.timeRecordingTasksBtn);
    userGroupsBtn = findViewById(R.id.userGroupsBtn);
    usersBtn = findViewById(R.id.usersBtn);

    protocolBtn = findViewById(R.id.protocolBtn);
    servicesBtn = findViewById(R.id.servicesBtn);
    servicesWarningTextView = findViewById(R.id.servicesWarningTextView);
    exportBtn = findViewById(R.id.exportBtn);
    importBtn = findViewById(R.id.importBtn);
    exitBtn = findViewById(R.id.exitBtn);
    wipeTransactionalDataBtn = findViewById(R.id.wipeTransactionalDataBtn);
    wipeAllDataBtn = findViewById(R.id.wipeAllDataBtn);
    importDemoBtn = findViewById(R.id.importDemoBtn);

    timeRecordingTasksBtn = findViewById(R.id.timeRecordingTasksBtn);

    expandMoreBoxBtn = findViewById(R.id.expandMoreBoxBtn);
    moreBox = findViewById(R.id.moreBox);

    supportRequestBtn = findViewById(R.id.supportRequestBtn);

    // The label joins two string resources with one space, so a translation only has to change
    // those two strings.
    timeRecordingTasksBtn.setText(getString(R.string.lbl_timeRecordTasks) + " " + getString(R.string.lbl_timeRecording));

    // The more box starts expanded when Product.hasCachedProducts() returns false and collapsed
    // when it returns true.
    moreBoxExpanded = !Product.hasCachedProducts();

    // callbacks definieren; die Zahl wählt die jeweilige Aktion aus
    mainContainer.setOnClickListener(new SettingsClickListener(this, 9));

    // Action 2 pairs with the public static forwardCloseClick, which is the way into the private
    // onCloseBtnClick from outside the class.
    closeBtn.setOnClickListener(new SettingsClickListener(this, 2));

    exitBtn.setOnClickListener(new SettingsClickListener(this, 8));
    basicSettingsBtn.setOnClickListener(new SettingsClickListener(this, 10));
    printersBtn.setOnClickListener(new SettingsClickListener(this, 11));
    adjustCashdeskBtn.setOnClickListener(new SettingsClickListener(this, 12));
    peripheralsBtn.setOnClickListener(new SettingsClickListener(this, 13));
    discountsBtn.setOnClickListener(new SettingsClickListener(this, 14));
    warehousesBtn.setOnClickListener(new SettingsClickListener(this, 15));
    productGroupsBtn.setOnClickListener(new SettingsClickListener(this, 16));
    productsBtn.setOnClickListener(new SettingsClickListener(this, 17));
    customerGroupsBtn.setOnClickListener(new SettingsClickListener(this, 18));
    customersBtn.setOnClickListener(new SettingsClickListener(this, 19));
    userGroupsBtn.setOnClickListener(new SettingsClickListener(this, 20));
    usersBtn.setOnClickListener(new SettingsClickListener(this, 21));

    timeRecordingTasksBtn.setOnClickListener(new SettingsClickListener(this, 22));

    servicesBtn.setOnClickListener(new SettingsClickListener(this, 23));
    exportBtn.setOnClickListener(new SettingsClickListener(this, 24));
    // Across this method the action values 0 to 24 are each used exactly once, in no particular
    // order relative to the buttons.
    importBtn.setOnClickListener(new SettingsClickListener(this, 0));
    protocolBtn.setOnClickListener(new SettingsClickListener(this, 1));
    expandMoreBoxBtn.setOnClickListener(new SettingsClickListener(this, 3));
    wipeTransactionalDataBtn.setOnClickListener(new SettingsClickListener(this, 4));
    wipeAllDataBtn.setOnClickListener(new SettingsClickListener(this, 5));
    importDemoBtn.setOnClickListener(new SettingsClickListener(this, 6));
    supportRequestBtn.setOnClickListener(new SettingsClickListener(this, 7));

    View mainConstraintLayout = findViewById(R.id.outerContainer);
    ViewHelper.setListener(mainConstraintLayout, new ClockDispatcher(26));

    // Abfangen der Zurück-Funktionalität
    BackPressCallback backPressCallback = new BackPressCallback(26, this);
    h().a(backPressCallback);
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Removing the pending refreshRunnable keeps it from firing after the screen is paused. The
    // sync listener is removed using the same final instance that onResume registered.
    handler.removeCallbacks(refreshRunnable);
    ServiceSyncManager.removeOnSyncFinishedListener(this, dataChangeListener);
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Recomputed on every resume, so permission or license changes made while another screen was
    // on top show up when the user returns.
    updateButtonVisibility();
    updateServicesWarning();
    // nach einer Sekunde ausführen
    handler.postDelayed(refreshRunnable, 1000);
    ServiceSyncManager.enable(false);
    ServiceSyncManager.setOnSyncFinishedListener(this, dataChangeListener);
  }
  /**
   * Public static entry points that let code outside the class trigger the private click handlers
   * for a given activity.
   */
  public static void forwardCloseClick(SettingsActivity activity, View view) {
    activity.onCloseBtnClick(view);
  }

  public static void forwardProtocolClick(SettingsActivity activity, View view) {
    activity.onProtocolBtnClick(view);
  }


  /**
   * The clicked view is ignored; closing always uses the slide-out transition.
   */
  private void onCloseBtnClick(View v) {
    closeWithTransition();
  }

  /**
   * Starts ProtocolActivity on top of this one. finish is not called, so this menu stays
   * underneath.
   */
  private void onProtocolBtnClick(View v) {
    final Intent protocolView = new Intent(this, ProtocolActivity.class);
    startActivity(protocolView);
  }

  /**
   * Works in strict order. First all 22 buttons are reset to GONE. The license-count switch then
   * shows a base set, and licensed features add more. At count 3, two buttons are hidden again.
   * The permission checks come last and can only hide buttons, so they override everything before
   * them. Example: count 0 plus feature 2 shows adjust cash desk, basic settings, printers,
   * product groups, products, export, import, exit, both wipes, demo import and support, plus
   * peripherals, protocol and discounts from the feature.
   */
  public final void updateButtonVisibility() {
    adjustCashdeskBtn.setVisibility(View.GONE);
    basicSettingsBtn.setVisibility(View.GONE);
    printersBtn.setVisibility(View.GONE);
    peripheralsBtn.setVisibility(View.GONE);
    discountsBtn.setVisibility(View.GONE);
    warehousesBtn.setVisibility(View.GONE);
    productGroupsBtn.setVisibility(View.GONE);
    productsBtn.setVisibility(View.GONE);

    customerGroupsBtn.setVisibility(View.GONE);
    customersBtn.setVisibility(View.GONE);
    userGroupsBtn.setVisibility(View.GONE);
    usersBtn.setVisibility(View.GONE);
    timeRecordingTasksBtn.setVisibility(View.GONE);
    servicesBtn.setVisibility(View.GONE);

    exportBtn.setVisibility(View.GONE);
    importBtn.setVisibility(View.GONE);
    protocolBtn.setVisibility(View.GONE);
    exitBtn.setVisibility(View.GONE);
    wipeTransactionalDataBtn.setVisibility(View.GONE);
    wipeAllDataBtn.setVisibility(View.GONE);
    importDemoBtn.setVisibility(View.GONE);

    supportRequestBtn.setVisibility(View.GONE);

    // A count outside 0 to 3 hits default, which leaves every button hidden except those the
    // feature checks below add.
    switch(LicenseManager.getLicensedCount()) {
      // Unlike counts 0 to 2, this set includes users but leaves out peripherals, customer groups
      // and demo import.
      case 3:
        adjustCashdeskBtn.setVisibility(View.VISIBLE);
        basicSettingsBtn.setVisibility(View.VISIBLE);
        printersBtn.setVisibility(View.VISIBLE);
        discountsBtn.setVisibility(View.VISIBLE);
        productGroupsBtn.setVisibility(View.VISIBLE);
        productsBtn.setVisibility(View.VISIBLE);

        customersBtn.setVisibility(View.VISIBLE);
        usersBtn.setVisibility(View.VISIBLE);

        exportBtn.setVisibility(View.VISIBLE);
        importBtn.setVisibility(View.VISIBLE);
        protocolBtn.setVisibility(View.VISIBLE);
        exitBtn.setVisibility(View.VISIBLE);
        wipeTransactionalDataBtn.setVisibility(View.VISIBLE);
        wipeAllDataBtn.setVisibility(View.VISIBLE);

        supportRequestBtn.setVisibility(View.VISIBLE);
        break;

      // Same set as count 1, plus peripherals.
      case 2:
        adjustCashdeskBtn.setVisibility(View.VISIBLE);
        basicSettingsBtn.setVisibility(View.VISIBLE);
        printersBtn.setVisibility(View.VISIBLE);
        discountsBtn.setVisibility(View.VISIBLE);
        productGroupsBtn.setVisibility(View.VISIBLE);
        productsBtn.setVisibility(View.VISIBLE);
        peripheralsBtn.setVisibility(View.VISIBLE);

        customerGroupsBtn.setVisibility(View.VISIBLE);
        customersBtn.setVisibility(View.VISIBLE);

        exportBtn.setVisibility(View.VISIBLE);
        importBtn.setVisibility(View.VISIBLE);
        protocolBtn.setVisibility(View.VISIBLE);
        exitBtn.setVisibility(View.VISIBLE);
        wipeTransactionalDataBtn.setVisibility(View.VISIBLE);
        wipeAllDataBtn.setVisibility(View.VISIBLE);
        importDemoBtn.setVisibility(View.VISIBLE);

        supportRequestBtn.setVisibility(View.VISIBLE);
        break;

      case 1:
        adjustCashdeskBtn.setVisibility(View.VISIBLE);
        basicSettingsBtn.setVisibility(View.VISIBLE);
        printersBtn.setVisibility(View.VISIBLE);
        discountsBtn.setVisibility(View.VISIBLE);
        productGroupsBtn.setVisibility(View.VISIBLE);
        productsBtn.setVisibility(View.VISIBLE);

        customerGroupsBtn.setVisibility(View.VISIBLE);
        customersBtn.setVisibility(View.VISIBLE);

        exportBtn.setVisibility(View.VISIBLE);
        importBtn.setVisibility(View.VISIBLE);
        protocolBtn.setVisibility(View.VISIBLE);
        exitBtn.setVisibility(View.VISIBLE);
        wipeTransactionalDataBtn.setVisibility(View.VISIBLE);
        wipeAllDataBtn.setVisibility(View.VISIBLE);
        importDemoBtn.setVisibility(View.VISIBLE);

        supportRequestBtn.setVisibility(View.VISIBLE);
        break;

      // The smallest base set: no discounts, customers or protocol, which only feature 2 can add
      // here (discounts and protocol).
      case 0:
        adjustCashdeskBtn.setVisibility(View.VISIBLE);
        basicSettingsBtn.setVisibility(View.VISIBLE);
        printersBtn.setVisibility(View.VISIBLE);
        productGroupsBtn.setVisibility(View.VISIBLE);
        productsBtn.setVisibility(View.VISIBLE);

        exportBtn.setVisibility(View.VISIBLE);
        importBtn.setVisibility(View.VISIBLE);
        exitBtn.setVisibility(View.VISIBLE);
        wipeTransactionalDataBtn.setVisibility(View.VISIBLE);
        wipeAllDataBtn.setVisibility(View.VISIBLE);
        importDemoBtn.setVisibility(View.VISIBLE);

        supportRequestBtn.setVisibility(View.VISIBLE);
        break;

      default:
        break;
    }

    // Feature checks only ever switch buttons on. They run after the switch, so a feature can add
    // a button that the license count left hidden.
    if (LicenseManager.hasLicensedFeature(2)) {
      adjustCashdeskBtn.setVisibility(View.VISIBLE);

      peripheralsBtn.setVisibility(View.VISIBLE);
      protocolBtn.setVisibility(View.VISIBLE);
      discountsBtn.setVisibility(View.VISIBLE);
    }

    if (LicenseManager.hasLicensedFeature(3)) {
      userGroupsBtn.setVisibility(View.VISIBLE);
      usersBtn.setVisibility(View.VISIBLE);

      // The time recording button additionally needs a license version of at least 4.0, on top of
      // feature 3.
      if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
        timeRecordingTasksBtn.setVisibility(View.VISIBLE);
      }
    }
    if (LicenseManager.hasLicensedFeature(4)) {
      servicesBtn.setVisibility(View.VISIBLE);

    }
    if (LicenseManager.hasLicensedFeature(5)) {
      warehousesBtn.setVisibility(View.VISIBLE);
    }

    // At count 3, user groups and time recording are hidden again even if feature 3 showed them,
    // while usersBtn stays. This only works because it runs after the feature checks.
    if (LicenseManager.getLicensedCount() == 3) {
      userGroupsBtn.setVisibility(View.GONE);
      timeRecordingTasksBtn.setVisibility(View.GONE);
    }


    // Aufgrund der Rechteverwaltung einzelne Funktionen verbergen
    if (!User.currentUser().hasPermission(PermissionKey.BASICSETTINGS, PermissionAction.ALLOWED)) {
      // The basic settings permission also governs the peripherals button.
      basicSettingsBtn.setVisibility(View.GONE);
      peripheralsBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.ADJUST_CASHDESK, PermissionAction.ALLOWED)) {
      adjustCashdeskBtn.setVisibility(View.GONE);
    }
    // List screens such as printers, products and users need READ, while the other checks here ask
    // for ALLOWED.
    if (!User.currentUser().hasPermission(PermissionKey.PRINTERS, PermissionAction.READ)) {
      printersBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.DISCOUNTS, PermissionAction.READ)) {
      discountsBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.WAREHOUSES, PermissionAction.READ)) {
      warehousesBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.PRODUCT_GROUPS, PermissionAction.READ)) {
      productGroupsBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.PRODUCTS, PermissionAction.READ)) {
      productsBtn.setVisibility(View.GONE);
    }

    if (!User.currentUser().hasPermission(PermissionKey.CUSTOMER_GROUPS, PermissionAction.READ)) {
      customerGroupsBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.CUSTOMERS, PermissionAction.READ)) {
      customersBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.USER_GROUPS, PermissionAction.READ)) {
      userGroupsBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.USERS, PermissionAction.READ)) {
      usersBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.TIME_RECORDING_TASKS, PermissionAction.READ)) {
      timeRecordingTasksBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.SERVICES, PermissionAction.ALLOWED)) {
      servicesBtn.setVisibility(View.GONE);
    }

    if (!User.currentUser().hasPermission(PermissionKey.EXPORT, PermissionAction.ALLOWED)) {
      exportBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.IMPORT, PermissionAction.ALLOWED)) {
      importBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED)) {
      protocolBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.EXIT, PermissionAction.ALLOWED)) {
      exitBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.WIPE_TRANSACTIONAL_DATA, PermissionAction.ALLOWED)) {
      wipeTransactionalDataBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.WIPE_ALL_DATA, PermissionAction.ALLOWED)) {
      wipeAllDataBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.IMPORTDEMODATA, PermissionAction.ALLOWED)) {
      importDemoBtn.setVisibility(View.GONE);
    }
    if (!User.currentUser().hasPermission(PermissionKey.SUPPORT_REQUEST, PermissionAction.ALLOWED)) {
      supportRequestBtn.setVisibility(View.GONE);
    }

    // The box and its toggle vanish together when all three buttons inside are GONE, for example
    // when the user lacks both wipe permissions and IMPORTDEMODATA. Otherwise the box and the
    // toggle show alternately, depending on moreBoxExpanded.
    if (wipeTransactionalDataBtn.getVisibility() == View.GONE && wipeAllDataBtn.getVisibility() == View.GONE && importDemoBtn.getVisibility() == View.GONE) {
      moreBox.setVisibility(View.GONE);
      expandMoreBoxBtn.setVisibility(View.GONE);
    }
    else {
      if (moreBoxExpanded) {
        moreBox.setVisibility(View.VISIBLE);
        expandMoreBoxBtn.setVisibility(View.GONE);
      }
      else {
        moreBox.setVisibility(View.GONE);
        expandMoreBoxBtn.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Closes this activity with a slide-out transition.
   */
  public final void closeWithTransition() {
    // This is the code which is to be used for the Android version 34 and above
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // This branch needs API 34 (UPSIDE_DOWN_CAKE); older devices use overridePendingTransition
      // with the same two animations.
      overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.dummy_animation, R.anim.menudialog_slide_right_to_left);
    }
    else {
      overridePendingTransition(R.anim.dummy_animation, R.anim.menudialog_slide_right_to_left);
    }
    // Both branches register the exit animation before finish is called.
    finish();
  }


  /**
   * Sync status is read with true. An info status hides the warning, and a warning or error shows
   * it with the message text. A status that is neither leaves the view's visibility as it was.
   */
  public final void updateServicesWarning() {
    Message2 s = ServiceSyncManager.getSyncStatus(true);
    if (s.isInfo()) {
      servicesWarningTextView.setVisibility(View.GONE);
    }
    else if (s.isWarningOrError()) {
      servicesWarningTextView.setVisibility(View.VISIBLE);
      servicesWarningTextView.setText(s.text);
    }
  }
}
