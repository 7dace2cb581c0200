/*
 * Lists the countries the app distinguishes, with ISO codes and localized name resources, and maps
 * a stored two-letter code to one of them. Unknown codes fall to OTHER, which keeps the raw code
 * to show as its name.
 */
package app.settings3;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

public enum Country {
    OTHER(R.string.lbl_country_other, "", ""),
    GERMANY(R.string.lbl_country_germany, "DE", "DEU"),
    AUSTRIA(R.string.lbl_country_austria, "AT", "AUT"),
    SWITZERLAND(R.string.lbl_country_switzerland, "CH", "CHE");

    public final int nameRes;
    // ISO 3166-1 Alpha-2
    public final String isoAlpha2;
    public final String isoAlpha3;
    /**
     * Mutable and shared by all users of the constant: each findByCode call overwrites it on the
     * country it returns.
     */
    public String selectedCode = "";

    Country(int nameRes, String isoAlpha2, String isoAlpha3) {
        this.isoAlpha2 = isoAlpha2;
        this.nameRes = nameRes;
        this.isoAlpha3 = isoAlpha3;
    }

    public String getDisplayName(Context context) {
        if ((this == OTHER) && !selectedCode.isBlank()) {
            return selectedCode;
        } else {
            return context.getString(nameRes);
        }
    }

    /**
     * Matching is exact and case-sensitive: "FR" or "de" give OTHER with selectedCode set to that
     * code, and null gives OTHER with an empty selectedCode.
     */
    public static Country findByCode(String countryCode) {
        Country country = null;
        for (Country aktCountry : Country.values()) {
            if (aktCountry.isoAlpha2.equals(countryCode)) {
                country = aktCountry;
                break;
            }
        }
        if (country == null) {
            country = OTHER;
        }
        country.selectedCode = countryCode != null ? countryCode : "";
        return country;
    }

    public static Country getCurrent() {
        return Country.findByCode(SettingKey.COUNTRY.getValue());
    }
}
