package app.log;

import com.pepperm.cashbox.demo.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * An app theme that a licence offers: its stored key, its name, the label shown in the theme
 * list and the style applied to the activities.
 */
public final class LicenseType {
    public static final LicenseType PRIMARY = new LicenseType("gold", "Gold",
            () -> R.string.lbl_themeLight, () -> R.style.Local_Theme_Light);
    public static final LicenseType SECONDARY = new LicenseType("dark", "Dark",
            () -> R.string.lbl_themeDark, () -> R.style.Local_Theme_Dark);
    /** The theme used when a stored key matches none. */
    public static final LicenseType Gold = PRIMARY;
    public static final List<LicenseType> all = Collections.unmodifiableList(Arrays.asList(PRIMARY, SECONDARY));

    public final String key;
    public final String name;
    public final IntSupplier labelResource;
    public final IntSupplier themeResId;

    public LicenseType(String key, String name, IntSupplier labelResource, IntSupplier themeResId) {
        this.key = key;
        this.name = name;
        this.labelResource = labelResource;
        this.themeResId = themeResId;
    }

    @Override
    public String toString() {
        return name;
    }
}
