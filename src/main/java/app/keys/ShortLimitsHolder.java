/*
 * Exposes the shared ShortLimits instance; Limits and ExtraLimits read it before using ShortLimits
 * fields.
 */
package app.keys;

public interface ShortLimitsHolder {
    ShortLimits limits = ShortLimits.DEFAULT;
}
