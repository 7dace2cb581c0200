/*
 * Maps WormError constants, by ordinal, to case numbers 1 to 5 for a switch over
 * invalid-parameter, authentication, PIN-blocked, client-registration and certificate-expired
 * errors. Other slots stay 0. The numbers differ from the registration map's, so each map only
 * fits its own switch: CLIENT_NOT_REGISTERED is 4 here but 1 there. Each entry's own try leaves
 * only that slot at 0 if its constant is missing at run time.
 */
package app.model.tse2;

import com.dravozo.wormapi.WormError;

public abstract class WormErrorSwitchMap {
    public static final int[] $SwitchMap$com$dravozo$wormapi$WormError = new int[WormError.values().length];

    static {
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_INVALID_PARAMETER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_AUTHENTICATION_FAILED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_AUTHENTICATION_PIN_BLOCKED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_CLIENT_NOT_REGISTERED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dravozo$wormapi$WormError[WormError.WORM_ERROR_CERTIFICATE_EXPIRED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
