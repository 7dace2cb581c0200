/*
 * Maps WormError constants, by ordinal, to case numbers 1 to 4 for a switch over
 * client-registration, authentication, PIN-blocked and certificate-expired errors. Slots for every
 * other constant stay 0. Each entry sits in its own try, so a constant missing from WormError at
 * run time leaves only its own slot at 0 instead of failing class setup.
 */
package app.model.tse2;

import com.dravozo.wormapi.WormError;

public abstract class WormErrorRegistrationSwitchMap {
    /**
     * Sized to the enum's constant count, so every ordinal indexes within range.
     */
    public static final int[] $SwitchMap$com$dravozo$wormapi$WormError = new int[WormError.values().length];

    static {
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_CLIENT_NOT_REGISTERED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_AUTHENTICATION_FAILED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_AUTHENTICATION_PIN_BLOCKED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_CERTIFICATE_EXPIRED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
