package app.cloud;

import app.dispatch3.ClockDispatcher;
import app.files2.FileSettings;

/**
 * Settings of the cloud services. sevenGammaCache is the availability check of the cloud TSE: like
 * the local TSE drivers it has no precondition of its own (the TSE's credentials are checked when
 * it connects).
 */
public final class CloudSettings {
    public static final FileSettings sevenGammaCache = new ClockDispatcher(11);

    private CloudSettings() {
    }
}
