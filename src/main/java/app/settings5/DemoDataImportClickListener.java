/*
 * Handles the demo-import screen's buttons: action 0 imports a demo dataset, and any other action
 * only closes the screen. For an import, it first clears banner paths that point at coffeebike
 * images. It then normalizes the typed phrase and lets the sector spinner position pick the
 * dataset. Positions 1 to 3 import gastronomy, beauty or cafe data when the phrase matches the
 * import label. Position 4 imports the coffeebike or wafflebike dataset, depending on which of two
 * franchise phrases was typed. A successful import extracts logo and banner assets to the public
 * Pictures folder, stores those paths in settings, clears caches and closes the screen. A wrong
 * phrase or no selection only shows a toast.
 */
package app.settings5;

import android.os.Environment;
import android.text.Editable;
import android.view.View;

import com.brideto.cashbox.view.settings.DemoDataImportActivity;
import com.pepperm.cashbox.demo.R;

import app.database.DBManager;
import app.helper.CashboxUtils;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

public final class DemoDataImportClickListener implements View.OnClickListener {
  /**
   * 0 marks the import button; any other value just finishes the activity.
   */
  public final int action;
  
  public final DemoDataImportActivity activity;
  
  public DemoDataImportClickListener(DemoDataImportActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view) {
    if (this.action == 0) {
      int k = this.activity.DEFAULT_VALUE;
      // reset banner images of a previously imported franchise demo
      String bannerHorPath = SettingKey.BANNER_HOR_FILEPATH.getValue();
      // This reset runs before the selection and phrase are checked, so the coffeebike banners are
      // cleared even when the import is then refused. The match ignores case because both sides
      // are lower-cased.
      if (bannerHorPath.toLowerCase().contains("coffeebike"))
        SettingKey.BANNER_HOR_FILEPATH.setValue("", true); 
      if (SettingKey.BANNER_VER_FILEPATH.getValue().toLowerCase().contains("coffeebike"))
        SettingKey.BANNER_VER_FILEPATH.setValue("", true); 
      Editable text = this.activity.confirmationEditText.getText();
      // A null text counts as empty. Input "  abc " becomes "ABC". The confirmation phrase below
      // is upper-cased but not trimmed.
      String phrase = ((text == null) ? "" : text).toString().toUpperCase().trim();
      String confirmPhrase = this.activity.getString(R.string.lbl_importDemo).toUpperCase();
      // 0 means no sector, 1 gastronomy, 2 beauty, 3 cafe and 4 franchise. Position 0 and any
      // position above 4 both lead to the no-entry toast.
      int i = this.activity.sectorSpinner.getSelectedItemPosition();
      if (i != 0) {
        if (i != 1) {
          if (i != 2) {
            if (i != 3) {
              if (i != 4) {
                AppUtils.showToastWithDuration(this.activity, R.string.txt_dataNoEntrySelected, 900);
              } else if (phrase.equals(this.activity.getString(R.string.txt_sectorFranchisePasswordCoffeeBike).toUpperCase())) {
                DBManager.importDemoData(this.activity, "/demodata/coffeebike");
                // The path returned by extractAssetFile is what is stored. Franchise imports also
                // set both banner paths, while the generic sectors set only the logo.
                SettingKey.PRINTER_LOGO_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/coffeebike/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CoffeeBikeLogo.png"), true);
                SettingKey.BANNER_HOR_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/coffeebike/BannerHorizontal.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CoffeeBikeBannerHorizontal.png"), true);
                SettingKey.BANNER_VER_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/coffeebike/BannerVertical.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CoffeeBikeBannerVertical.png"), true);
                DBManager.cleanupCaches();
                AppUtils.showToastNoIcon(this.activity, this.activity.getString(R.string.txt_importDemoDataSuccess), 900);
                // The screen closes only after a successful import; after a refusal it stays open
                // so the phrase can be typed again.
                this.activity.finish();
              } else if (phrase.equals(this.activity.getString(R.string.txt_sectorFranchisePasswordWaffleBike).toUpperCase())) {
                DBManager.importDemoData(this.activity, "/demodata/wafflebike");
                SettingKey.PRINTER_LOGO_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/wafflebike/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WaffleBikeLogo.png"), true);
                SettingKey.BANNER_HOR_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/wafflebike/BannerHorizontal.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WaffleBikeBannerHorizontal.png"), true);
                SettingKey.BANNER_VER_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/wafflebike/BannerVertical.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WaffleBikeBannerVertical.png"), true);
                DBManager.cleanupCaches();
                AppUtils.showToastNoIcon(this.activity, this.activity.getString(R.string.txt_importDemoDataSuccess), 900);
                this.activity.finish();
              } else {
                AppUtils.showToastWithDuration(this.activity, R.string.txt_wrongPhrase, 900);
              } 
            } else if (phrase.equals(confirmPhrase)) {
              DBManager.importDemoData(this.activity, "/demodata/cafe");
              // All three generic sectors extract to the same ExampleLogo.png, so a later import
              // overwrites the file from an earlier one. Their banner paths are left alone unless
              // the reset above cleared them.
              SettingKey.PRINTER_LOGO_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/cafe/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ExampleLogo.png"), true);
              DBManager.cleanupCaches();
              AppUtils.showToastNoIcon(this.activity, this.activity.getString(R.string.txt_importDemoDataSuccess), 900);
              this.activity.finish();
            } else {
              AppUtils.showToastWithDuration(this.activity, R.string.txt_wrongPhrase, 900);
            } 
          } else if (phrase.equals(confirmPhrase)) {
            DBManager.importDemoData(this.activity, "/demodata/beauty");
            SettingKey.PRINTER_LOGO_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/beauty/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ExampleLogo.png"), true);
            DBManager.cleanupCaches();
            AppUtils.showToastNoIcon(this.activity, this.activity.getString(R.string.txt_importDemoDataSuccess), 900);
            this.activity.finish();
          } else {
            AppUtils.showToastWithDuration(this.activity, R.string.txt_wrongPhrase, 900);
          } 
        } else if (phrase.equals(confirmPhrase)) {
          DBManager.importDemoData(this.activity, "/demodata/gastronomy");
          SettingKey.PRINTER_LOGO_FILEPATH.setValue(CashboxUtils.extractAssetFile("/demodata/gastronomy/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ExampleLogo.png"), true);
          DBManager.cleanupCaches();
          AppUtils.showToastNoIcon(this.activity, this.activity.getString(R.string.txt_importDemoDataSuccess), 900);
          this.activity.finish();
        } else {
          AppUtils.showToastWithDuration(this.activity, R.string.txt_wrongPhrase, 900);
        } 
      } else {
        AppUtils.showToastWithDuration(this.activity, R.string.txt_dataNoEntrySelected, 900);
      } 
    } else {
      int j = this.activity.DEFAULT_VALUE;
      // Every non-zero action closes the screen without importing anything.
      this.activity.finish();
    } 
  }
}
