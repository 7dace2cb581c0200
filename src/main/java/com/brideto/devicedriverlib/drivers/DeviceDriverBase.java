/*
 * Abstract fullscreen dialog base for picking a device address: subclasses supply the address,
 * selection and display conversion, while resultCode starts as CANCELLED until setResultCode
 * stores another value.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.Context;

import app.model.tse.FullscreenDialog;

public abstract class DeviceDriverBase extends FullscreenDialog {

    public ResultCode resultCode;

    public abstract String getAddress();
    public abstract void setSelectedAddress(String address);
    public abstract String convertToHumanReadable(String address);

    public DeviceDriverBase(Context context) {
        super(context);

        resultCode = ResultCode.CANCELLED;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public ResultCode getResult() {
        return resultCode;
    }
}
