/*
 * Holds the build's branding as static constants: resource ids for icons and texts, asset and web
 * addresses, feature switches and the license types the build accepts. findLicenseByKey maps a
 * stored key to one of the supported license types and uses the default when none matches.
 */
package app.settings3;

import app.log.LicenseType;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public abstract class BrandConfig {

    /**
     * Drawable and string resource ids resolved at build time from the generated R class.
     */
    public static final int APP_ICON_LARGE = R.drawable.app_icon_large_speedy;
    public static final int APP_ICON_TITLEBAR_LIGHT = R.drawable.app_icon_titlebar_speedy_light;
    public static final int APP_ICON_TITLEBAR_DARK = R.drawable.app_icon_titlebar_speedy_dark;
    public static final boolean SHOW_LOGO = true;
    /**
     * Package names of the two companion add-ons; the second is also exposed through
     * getAddon2Package.
     */
    public static final String ADDON_PACKAGE  = "com.brideto.cashbox.addon";
    public static final String ADDON2_PACKAGE = "com.brideto.cashbox.addon2";
    public static final int APP_NAME_RES = R.string.lbl_appName_speedy;
    public static final int COPYRIGHT_RES = R.string.lbl_appCopyright_speedy;
    public static final int ADVERTISING_RES = R.string.txt_footerAdvertising_speedy;
    public static final int RATE_APP_RES = R.string.lbl_rateApp;
    public static final String BANNER_VERTICAL_LINK = "";
    public static final String BANNER_HORIZONTAL_LINK = "";
    public static final String BANNER_VERTICAL_IMAGE = "file:///android_asset/whitelabel/speedy/banner_ad_vertical.jpg";
    public static final String BANNER_HORIZONTAL_IMAGE = "file:///android_asset/whitelabel/speedy/banner_ad_horizontal.jpg";
    public static final String BACKGROUND_IMAGE = "file:///android_asset/backgrounds/wallpaper_speedy.jpg";
    public static final boolean SHOW_BANNER = true;
    public static final boolean ENABLE_MANUALS = true;
    public static final boolean ENABLE_ORDERING = true;
    public static final String MANUAL_DE_URL = "https://www.pos-brand.example/server/install/Handbuch.pdf";
    public static final String MANUAL_REGISTER_URL = "https://www.pos-brand.example/server/install/Manual%20register.pdf";
    public static final String ORDER_URL="https://www.pos-brand.example/produkt/bestellen/bestellen.html";
    public static final String PRIVACY_URL="https://www.pos-brand.example/datenschutz/datenschutz.html";
    public static final boolean ENABLE_ADDONS = true;
    public static final boolean ENABLE_CLOUD_SYNC = true;
    public static final boolean ENABLE_BACKUP = true;
    public static final LicenseType DEFAULT_LICENSE = LicenseType.PRIMARY;
    /**
     * Filled once by the static block below; its order, PRIMARY then SECONDARY, is the search
     * order of findLicenseByKey.
     */
    public static final ArrayList<LicenseType> SUPPORTED_LICENSES = new ArrayList<>();
    static {
        SUPPORTED_LICENSES.add(LicenseType.PRIMARY);
        SUPPORTED_LICENSES.add(LicenseType.SECONDARY);
    }
    public static final String CLOUD_URL = "https://pos-brand.example/cloud";
    

    public static String getAddon2Package() {
        return ADDON2_PACKAGE;
    }

    /**
     * Linear search comparing each supported type's key with the argument and returning the first
     * match; a key that matches no entry yields DEFAULT_LICENSE rather than null.
     */
    public static LicenseType findLicenseByKey(String licenseKey) {
        for (LicenseType licenseType: SUPPORTED_LICENSES) {
            if (licenseType.key.equals(licenseKey)) {
                return licenseType;
            }
        }
        return DEFAULT_LICENSE;
    }
}
