/*
 * Edits the three credential fields of the receipt driver configuration, which is kept as a JSON
 * string with a type key. setSelectedAddress parses a stored string into the fields and keeps the
 * parsed object. onCreate copies the fields into the edit boxes and attaches watcher and click
 * listener objects, which call back through the public static handle methods to update the private
 * fields or close the dialog with a result code. getAddress writes the fields back into the kept
 * object, so other keys survive, and convertToHumanReadable shows only the user name.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.ResultCode;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;
import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

import app.receipts.AddressFinderClickListener;
import app.receipts.AddressFinderTextWatcher;
import app.receipts.DigitalReceiptDriverType;

public class DigitalReceiptDriverAnybillAddressFinderDialog
extends
DeviceDriverBase
{
    /**
     * Working copies of the settings; setSelectedAddress may fill them before onCreate, which then
     * copies them into the edit boxes.
     */
    private String userName                                = "";
    private String userPassword                            = "";
    private String storeId                                 = "";

    /**
     * Last parsed configuration, reused by getAddress so that keys this dialog does not edit are
     * kept; it stays null until a parse succeeds.
     */
    private JSONObject config                             = null;

    private EditTextWithLabel userNameEditText;
    private EditTextWithLabel userPasswordEditText;
    private EditTextWithLabel storeIdEditText;

    public DigitalReceiptDriverAnybillAddressFinderDialog(Context context)
    {
        super(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_addressfinder_digitalreceiptsanybill);


        TextView accountInfoView = findViewById(R.id.accountInfoTextView);
        accountInfoView.setText(Html.fromHtml(getContext().getString(R.string.lbl_digitalReceiptsProviderAnybillConfigHelp)));
        // The help text is HTML, and LinkMovementMethod makes its links clickable.
        accountInfoView.setMovementMethod(LinkMovementMethod.getInstance());

        userNameEditText = findViewById(R.id.userNameEditText);
        userNameEditText.setText(userName);
        // The watchers report each edit back through the static handlers, so the fields hold the
        // current text without the views being read on OK.
        userNameEditText.textWatcher = new AddressFinderTextWatcher(this, 0);

        userPasswordEditText = findViewById(R.id.userPasswordEditText);
        userPasswordEditText.setText(userPassword);
        userPasswordEditText.textWatcher = new AddressFinderTextWatcher(this, 1);

        storeIdEditText = findViewById(R.id.storeIdEditText);
        storeIdEditText.setText(storeId);
        storeIdEditText.textWatcher = new AddressFinderTextWatcher(this, 2);


        ButtonWithScaledImage btnOk = findViewById(R.id.okBtn);
        ButtonWithScaledImage btnCancel = findViewById(R.id.cancelButton);
        btnOk.setOnClickListener(new AddressFinderClickListener(this, 0));
        btnCancel.setOnClickListener(new AddressFinderClickListener(this, 1));

    }

    /**
     * OK and cancel only set resultCode and dismiss; the edited values are read afterwards through
     * getAddress.
     */
    private void onOkClicked(View view)
    {
        resultCode = ResultCode.OK;
        dismiss();
    }

    private void onCancelClicked(View view)
    {
        resultCode = ResultCode.CANCELLED;
        dismiss();
    }

    /**
     * Public static bridges that let the listener classes reach the private handlers and fields.
     */
    public static void handleOkClick(DigitalReceiptDriverAnybillAddressFinderDialog dialog, View view)
    {
        dialog.onOkClicked(view);
    }

    public static void handleCancelClick(DigitalReceiptDriverAnybillAddressFinderDialog dialog, View view)
    {
        dialog.onCancelClicked(view);
    }

    public static void handleStoreIdChanged(DigitalReceiptDriverAnybillAddressFinderDialog dialog, String newStoreId)
    {
        dialog.storeId = newStoreId;
    }

    public static void handleUserNameChanged(DigitalReceiptDriverAnybillAddressFinderDialog dialog, String newUserName)
    {
        dialog.userName = newUserName;
    }

    public static void handleUserPasswordChanged(DigitalReceiptDriverAnybillAddressFinderDialog dialog, String newUserPassword)
    {
        dialog.userPassword = newUserPassword;
    }


    /**
     * Returns the configured user name as the label, or '-' when the string is empty or all
     * whitespace, is not JSON, has another type or lacks the name. The loop only checks whether
     * any non-whitespace code point exists; for example, '  ' returns '-' without parsing, and the
     * first such code point triggers a parse of the whole string.
     */
    @Override
    public String convertToHumanReadable(String deviceAddress)
    {
        for (int pos = 0, len = deviceAddress.length(); pos < len;)
        {
            int c = deviceAddress.codePointAt(pos);
            if (!Character.isWhitespace(c))
            {
                try
                {
                    JSONObject config = new JSONObject(deviceAddress);
                    String type = config.optString("type", "");
                    if (type.equals(DigitalReceiptDriverType.ANYBILL.key))
                    {
                        return config.optString(DigitalReceiptDriverAnybill.CONFIG_KEY_USERNAME, "-");
                    }
                    else
                    {
                        return "-";
                    }
                }
                catch (JSONException e)
                {
                    AppLogger.wtfException("DigitalReceiptAddressFinderDialogAnybill.convertToHumanReadable: can't read deviceAddress.", e);
                    return "-";
                }
            }
            // Advances by code point, so a surrogate pair counts as one step.
            pos += Character.charCount(c);
        }
        return "-";
    }

    /**
     * Clears the fields first, so a config of another type, or one that fails to parse, leaves
     * them empty. The parsed object is kept even for another type, so getAddress later overwrites
     * its type with this driver's.
     */
    @Override
    public void setSelectedAddress(String deviceAddress)
    {
        userName = "";
        userPassword = "";
        storeId = "";
        try
        {
            JSONObject config = new JSONObject(deviceAddress);
            this.config = config;
            String type = config.optString("type", "");
            if (type.equals(DigitalReceiptDriverType.ANYBILL.key))
            {
                userName = config.optString(DigitalReceiptDriverAnybill.CONFIG_KEY_USERNAME, "");
                userPassword = config.optString(DigitalReceiptDriverAnybill.CONFIG_KEY_USERPASSWORD, "");
                storeId = config.optString(DigitalReceiptDriverAnybill.CONFIG_KEY_STOREID, "");
                // The views exist only after onCreate; before that the fields alone hold the
                // values, and onCreate shows them.
                if (userNameEditText != null && userPasswordEditText != null && storeIdEditText != null)
                {
                    userNameEditText.setText(userName);
                    userPasswordEditText.setText(userPassword);
                    storeIdEditText.setText(storeId);
                }
            }

        }
        catch (JSONException e)
        {
            AppLogger.wtfException("DigitalReceiptAddressFinderDialogAnybill.setSelectedAddress: can't read deviceAddress.", e);
        }
    }


    /**
     * Writes the type and the three fields into the kept config, or into a new one, and serializes
     * it, changing the kept object in place; a JSON error yields an empty string.
     */
    @Override
    public String getAddress()
    {
        try
        {
            JSONObject config = this.config == null ? new JSONObject() : this.config;
            config.put("type", DigitalReceiptDriverType.ANYBILL.key);
            config.put(DigitalReceiptDriverAnybill.CONFIG_KEY_USERNAME, userName);
            config.put(DigitalReceiptDriverAnybill.CONFIG_KEY_USERPASSWORD, userPassword);
            config.put(DigitalReceiptDriverAnybill.CONFIG_KEY_STOREID, storeId);
            return config.toString();
        }
        catch (JSONException e)
        {
            AppLogger.wtfException("DigitalReceiptAddressFinderDialogAnybill.getAddress: can't create JSON object.", e);
            return "";
        }
    }
}
