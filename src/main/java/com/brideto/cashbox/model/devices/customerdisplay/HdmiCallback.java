/*
 * Deferred action that reapplies one HDMI display setting: code 0 applies the font attributes, 1
 * the background, and any other code fullscreen.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import app.settings3.Action;

public final class HdmiCallback implements Action {

    public final int kind;
    public final CustomerDisplayDriverHdmi hdmi;

    public HdmiCallback(CustomerDisplayDriverHdmi hdmi, int actionCode) {
        kind = actionCode;
        this.hdmi = hdmi;
    }

    @Override
    public void perform() {
        // The code is fixed at construction, so each instance always performs the same apply step.
        switch (kind) {
            case 0:
                CustomerDisplayDriverHdmi.applyFontAttributes(hdmi);
                return;
            case 1:
                CustomerDisplayDriverHdmi.applyBackground(hdmi);
                return;
            default:
                CustomerDisplayDriverHdmi.applyFullscreen(hdmi);
        }
    }

}
