/*
 * Exposes the shared ExtraLimits instance and an empty implementation as interface constants.
 */
package app.keys;

public interface ExtraLimitsHolder {
    ExtraLimits limits = ExtraLimits.DEFAULT;

    ExtraLimitsHolder INSTANCE = new ExtraLimitsHolder() {
    };
}
