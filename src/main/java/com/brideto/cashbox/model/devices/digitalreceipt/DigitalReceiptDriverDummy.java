/*
 * Implements the digital receipt interface with no provider. The status is fixed to
 * Message2.frozenInstance, self tests and pushes answer their callbacks at once with that message,
 * URLs are empty, logos are null and mark requests do nothing.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import android.content.Context;
import android.graphics.Bitmap;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import app.files2.Message2;

import app.receipts.ResultCallback;
import app.receipts.DigitalReceiptDriver;

import app.receipt.Receipt;

public class DigitalReceiptDriverDummy extends DeviceDriver implements DigitalReceiptDriver
{
    public DigitalReceiptDriverDummy(String configStr)
    {
        super(configStr);
        // Set once here; nothing in this class changes it later.
        deviceStatus = Message2.frozenInstance;
    }

    public CharSequence getProviderName(Context context)
    {
        return context.getText(R.string.lbl_noValue);
    }

    public Bitmap getProviderLogo(Context context)
    {
        // Callers must cope with a null logo.
        return null;
    }

    public Bitmap getSmallProviderLogo(Context context)
    {
        return null;
    }

    @Override
    public String getReceiptUrl(Receipt receipt)
    {
        return "";
    }

    @Override
    public void performSelfTest(ResultCallback resultCallback)
    {
        resultCallback.onResult(Message2.frozenInstance, "");
    }

    @Override
    public void markPushedReceiptAsPrinted(Receipt receipt)
    {
    }

    @Override
    public void markReceiptAsCanceled(Receipt receipt)
    {

    }

    @Override
    public void pushReceipt(Receipt receipt, boolean removeNamesFromItems, ResultCallback resultCallback)
    {
        // Calls back synchronously with the receipt's own UUID, so callers get the same shape of
        // answer as from a real push.
        resultCallback.onResult(Message2.frozenInstance, receipt.receiptUuid);
    }
}
