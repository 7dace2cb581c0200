/*
 * Identifies an app by a validated name, an optional variant and an environment. The constructor
 * validates the name, checks the variant against it and joins both into fullName, which describe,
 * equals and hashCode use together with the environment. The integration type is not fixed at
 * construction but read through a lazy holder built there, which type(), getIntegrationType() and
 * describe(true) go through.
 */
package app.payment;

import androidx.lifecycle.k0_2;
import base.LazyMode;
import base.LazyValue;
import app.helper.DbUtility;
import text.Regions;
import text.TextUtils2;
import app.ui.helpers.AppUtils;
import text.util.StringUtils;
import support.types.ObjectUtils;

public final class AppIdentifier implements IntegrationKey {
    /**
     * Stands for any app; requests compare against it by identity.
     */
    public static final AppIdentifier ANY = new AppIdentifier("any", Environment2.ANY, null);

    public final Environment2 environment;
    public final String fullName;
    /**
     * Holds the LazyValue made in the constructor; getIntegrationType casts it back and reads its
     * value.
     */
    public final Object integrationTypeLazy;
    public final String name;
    public final String variant;
    /**
     * The package name without the variant; id and packageName are the same value as name.
     */
    public final String packageName;
    public final String id;
    /**
     * The variant appended to the package name, or null; the same value as variant.
     */
    public final String suffix;

    public AppIdentifier(String str, Environment2 environment2, String str2) {
        String str3;
        this.environment = environment2;
        // A non-blank variant makes errors about the name say name, otherwise package name, e.g.
        // missing package name.
        if (str2 != null && !TextUtils2.isBlank(str2)) {
            str3 = "name";
        } else {
            str3 = "package name";
        }
        String trimmedName = DbUtility.normalizeTrim(str);
        // When normalizeTrim yields null the name counts as missing and the constructor throws.
        String validName = trimmedName != null ? AppUtils.validateSlug(str, str3) : null;
        if (validName == null) {
            throw new IllegalArgumentException("missing ".concat(str3));
        }
        this.name = validName;
        this.packageName = validName;
        this.id = validName;
        String normalizedTrim = DbUtility.normalizeTrim(str2);
        String validateSlug = null;
        if (normalizedTrim != null) {
            validateSlug = AppUtils.validateSlug(normalizedTrim, "variant");
            // Rejects a name that already ends in the variant, e.g. name com.shop.dev with variant
            // dev, so the suffix is not doubled.
            if (Regions.endsWith(this.name, ".".concat(validateSlug))) {
                throw new IllegalArgumentException("invalid variant: " + str2 + " != " + str);
            }
        }
        this.variant = validateSlug;
        this.suffix = validateSlug;
        // Joins the given name and variant with a dot, e.g. com.shop and dev give com.shop.dev;
        // without a variant fullName is the validated name.
        this.fullName = this.variant != null ? StringUtils.concat(str, ".", str2) : validName;
        this.integrationTypeLazy = AppUtils.createLazyByMode(LazyMode.NONE, new k0_2(1, this));
    }

    public final IntegrationType type() {
        return getIntegrationType();
    }

    public final IntegrationType getIntegrationType() {
        return (IntegrationType) ((LazyValue) this.integrationTypeLazy).getValue();
    }

    public final String describe(boolean z) {
        String str = this.fullName + ": " + this.environment;
        if (z) {
            str = str + " (" + getIntegrationType() + ")";
        }
        return str;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AppIdentifier)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        AppIdentifier appIdentifier = (AppIdentifier) obj;
        // Only fullName and environment count, so hashCode over describe(false) stays consistent
        // with this.
        return ObjectUtils.areEqual(this.fullName, appIdentifier.fullName) && this.environment == appIdentifier.environment;
    }

    public int hashCode() {
        return describe(false).hashCode();
    }

    public String toString() {
        return describe(false);
    }
}
