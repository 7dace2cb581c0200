/*
 * Shows the cloud account state and its buttons. t inflates the layout and binds every view field,
 * C styles the links and attaches the click listeners, and u drops the view references again. y
 * refreshes the login status, the buttons and the server info, then registers accountObserver with
 * ServiceSyncManager. x removes that same observer. reloadAccount sends an asynchronous device
 * login with the stored credentials, and AccountStatusConsumer mode 1 writes its outcome into
 * accountInfoView. All displayed state is read from the SettingKey values, so methods that change
 * those settings call back into reloadAccount, updateServerInfo and updateButtonVisibility.
 */
package app.services.account;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.b0_2;

import app.cashbox.ui.ButtonActionListener;
import app.files2.Message2;
import app.model.tse.UIUtility;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.BrandConfig;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import ui.peripherals.DispatchCallback;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

/**
 * Fragment: Cloud-Konto-Verwaltung
 */
public class ServiceAccountFragment extends b0_2
{
    /**
     * A single instance (DispatchCallback code 10) so that x can remove exactly the object y
     * registered.
     */
    public final DispatchCallback accountObserver =
        new DispatchCallback(10, this);

    public TextView accountNameView;
    public TextView accountInfoView;
    public TextView messageView;
    public ButtonWithScaledImage loginButton;
    public ButtonWithScaledImage logoffButton;
    public ButtonWithScaledImage createButton;
    public ButtonWithScaledImage deleteButton;
    public TextView introductionView;
    public TextView disclaimerView;
    public TextView cloudPortalUrlView;
    public ButtonWithScaledImage serverUrlEditButton;
    public TextView serverUrlView;
    // The fragment's root view while it exists; results are shown only while it is on screen.
    public View statusView;
    // ---------------------------------------------------------------------------------------------

    @Override
    public final void C(View view, Bundle savedInstanceState)
    {
        // Anzeige von Eingabe-Elementen korrigieren
        // ---------------------------------------------------------------------------------------------
        introductionView.setPaintFlags(introductionView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Introduction, disclaimer and portal texts are underlined and made clickable through
        // ButtonActionListener codes 3, 4 and 5.
        introductionView.setOnClickListener(new ButtonActionListener(3));

        disclaimerView.setPaintFlags(disclaimerView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The disclaimer is shown only when PRIVACY_URL is non-null and non-empty.
        disclaimerView.setVisibility((BrandConfig.PRIVACY_URL != null && BrandConfig.PRIVACY_URL.length() > 0) ? View.VISIBLE : View.GONE);
        disclaimerView.setOnClickListener(new ButtonActionListener(4));

        String cloudPortalUrl = BrandConfig.CLOUD_URL;
        if (cloudPortalUrl.isEmpty()) cloudPortalUrlView.setVisibility(8);
        else
        {
            // Only the URL part is underlined. If the label became "Portal: " + a 10-character
            // URL, indexOf returns 8 and the span covers 8 to 18.
            String fullText = j(R.string.lbl_cloudPortalUrl).replace("$1", cloudPortalUrl);
            int start = fullText.indexOf(cloudPortalUrl);
            int end = start + cloudPortalUrl.length();
            SpannableString sStr = new SpannableString(fullText);
            sStr.setSpan(new UnderlineSpan(), start, end, 0);

            cloudPortalUrlView.setVisibility(0);
            cloudPortalUrlView.setText(sStr);
            cloudPortalUrlView.setOnClickListener(new ButtonActionListener(5));
        }

        // Login and create use ButtonActionListener 6 and 7. Logoff, delete and server URL use
        // ServiceAccountClickListener actions 0, 1 and 2.
        loginButton.setOnClickListener(new ButtonActionListener(6));
        logoffButton.setOnClickListener(new ServiceAccountClickListener(this, 0));
        createButton.setOnClickListener(new ButtonActionListener(7));
        deleteButton.setOnClickListener(new ServiceAccountClickListener(this, 1));
        serverUrlEditButton.setOnClickListener(new ServiceAccountClickListener(this, 2));
        // ---------------------------------------------------------------------------------------------
    }

    /**
     * Anmeldestatus auf dem Server neu einlesen.
     */
    public final void reloadAccount()
    {
        // An empty account name means no login, so the info line is hidden and no request is sent.
        String accountName = SettingKey.SERVICE_ACCOUNT_NAME.getValue();
        if (accountName.isEmpty()) accountInfoView.setVisibility(8);
        else ReceiptPositionProcedures.loginDevice(H(), accountName, SettingKey.SERVICE_ACCOUNT_PASSWD.getValue(), new AccountStatusConsumer(this, 1));
    }

    /**
     * Cloud-Account-Buttons jeweils ein- oder ausblenden
     */
    public final void updateButtonVisibility()
    {
        String accountName = SettingKey.SERVICE_ACCOUNT_NAME.getValue();
        // Logged out: login, create and introduction are shown, delete and logoff hidden, and URL
        // editing is shown only with ENABLE_ORDERING. Logged in: the reverse, and the URL edit
        // button is always hidden, so the server can only change while logged out.
        if (accountName.isEmpty())
        {
            loginButton.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.VISIBLE);
            introductionView.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            logoffButton.setVisibility(View.GONE);
            serverUrlEditButton.setVisibility(BrandConfig.ENABLE_ORDERING ? View.VISIBLE : View.GONE);
        }
        else
        {
            loginButton.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);
            introductionView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            logoffButton.setVisibility(View.VISIBLE);
            serverUrlEditButton.setVisibility(View.GONE);
        }
    }

    /**
     * Server-URL und Erfolg der letzten Synchronisation anzeigen
     */
    public final void updateServerInfo()
    {
        // "$1" in the label is replaced by the current base URL.
        String serverInfo = j(R.string.lbl_serviceServerUrl).replace("$1", SettingKey.SERVICE_SERVER_BASEURL.getValue());
        serverUrlView.setText(serverInfo);

        String accountName = SettingKey.SERVICE_ACCOUNT_NAME.getValue();
        // The account name is shown only when non-empty, otherwise its view is hidden with GONE.
        if (accountName.length() > 0)
        {
            accountNameView.setText(accountName);
            accountNameView.setVisibility(0);
        }
        else accountNameView.setVisibility(8);

        // The sync status text is always shown. A warning or error adds the warning icon in
        // orange, anything else removes the icon and uses green.
        Message2 msgSync = ServiceSyncManager.getSyncStatus(true);
        if (msgSync.isWarningOrError())
        {
            messageView.setCompoundDrawablesWithIntrinsicBounds(UIUtility.getDrawableSafe(H(), R.drawable.warning), null, null, null);
            messageView.setTextColor(UIUtility.getColorSafe(H(), R.color.speedy_primary_orange));
            messageView.setText(msgSync.text);
        }
        else
        {
            messageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            messageView.setTextColor(UIUtility.getColorSafe(H(), R.color.ppm_green_normal));
            messageView.setText(msgSync.text);
        }
    }
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // Methoden des Fragment - Lifecycle
    // UI-Initialisierung
    // ---------------------------------------------------------------------------------------------
    
    @Override
    public final View t(LayoutInflater inflater, ViewGroup container)
    {
        // Every view field is bound here. The other methods assume t has run and u has not yet
        // cleared them.
        View fragmentView = inflater.inflate(R.layout.fragment_services_account, container, false);
        accountNameView = fragmentView.findViewById(R.id.accountNameTextView);
        accountInfoView = fragmentView.findViewById(R.id.accountInfoTextView);
        messageView = fragmentView.findViewById(R.id.messageTextView);
        loginButton = fragmentView.findViewById(R.id.accountLoginBtn);
        logoffButton = fragmentView.findViewById(R.id.accountLogoffBtn);
        createButton = fragmentView.findViewById(R.id.accountCreateBtn);
        deleteButton = fragmentView.findViewById(R.id.accountDeleteBtn);
        introductionView = fragmentView.findViewById(R.id.introductionTextView);
        disclaimerView = fragmentView.findViewById(R.id.disclaimerTextView);
        cloudPortalUrlView = fragmentView.findViewById(R.id.cloudPortalUrlText);
        serverUrlEditButton = fragmentView.findViewById(R.id.serverURLEditBtn);
        serverUrlView = fragmentView.findViewById(R.id.serverUrlText);
        statusView = fragmentView;

        return fragmentView;
    }

    @Override
    public final void u()
    {
        a0 = true;

        // All view references are cleared. Until t binds them again, the display methods must not
        // be called.
        statusView = null;
        accountNameView = null;
        accountInfoView = null;
        messageView = null;
        loginButton = null;
        logoffButton = null;
        createButton = null;
        deleteButton = null;
        introductionView = null;
        disclaimerView = null;
        cloudPortalUrlView = null;
        serverUrlEditButton = null;
        serverUrlView = null;
    }

    @Override
    public final void x()
    {
        a0 = true;
        // Removes the same observer instance that y registered.
        ServiceSyncManager.removeOnSyncFinishedListener(F(), accountObserver);
    }

    @Override
    public final void y()
    {
        a0 = true;

        // The display is refreshed before the sync listener is registered.
        reloadAccount();
        updateButtonVisibility();
        updateServerInfo();

        ServiceSyncManager.enable(false);
        ServiceSyncManager.setOnSyncFinishedListener(F(), accountObserver);
    }
}
