/*
 * Lists the devices of the stored cloud account. t inflates the layout and binds the list and the
 * info view, and u clears them again. y checks that both the account name and the password are
 * set, then sends an asynchronous GET to srvAccountDeviceGetList.php. The response is handled by a
 * DispatchCallback with code 9 bound to this fragment. Without credentials, y hides the info view
 * and empties the list instead.
 */
package app.services.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.b0_2;

import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.settings3.SettingKey;
import ui.peripherals.DispatchCallback;

import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;

import logging.ExceptionLogger;

/**
 * Fragment: Geräteliste
 */
public class ServiceDeviceListFragment extends b0_2
{
    public ListView deviceListView;
    public TextViewWithScaledImage accountInfoView;

    // ---------------------------------------------------------------------------------------------
    // Methoden des Fragment - Lifecycle
    // UI-Initialisierung
    // ---------------------------------------------------------------------------------------------

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_services_devicelist, container, false);
        deviceListView = fragmentView.findViewById(R.id.deviceListView);
        accountInfoView = fragmentView.findViewById(R.id.accountInfoTextView);

        return fragmentView;
    }

    @Override
    public final void u()
    {
        a0 = true;

        // References are cleared. y must not run again before t has rebound them.
        deviceListView = null;
        accountInfoView = null;
    }

    @Override
    public final void x()
    {
        a0 = true;
    }

    @Override
    public final void y()
    {
        a0 = true;
        
        SettingKey k1 = SettingKey.SERVICE_ACCOUNT_NAME;
        SettingKey k2 = SettingKey.SERVICE_ACCOUNT_PASSWD;
        // If either the name or the password is empty, no request is sent. The adapter is set to
        // null so an earlier list does not stay visible.
        if (k1.getValue().isEmpty() || k2.getValue().isEmpty()) {
            accountInfoView.setVisibility(8);
            deviceListView.setAdapter(null); }
        else {
            // URL: base URL + script, the URL-encoded name and password, then "&appUUID=". The
            // helper appends the APP_UUID setting and returns the string.
            StringBuilder urlBuilder = new StringBuilder().append(SettingKey.SERVICE_SERVER_BASEURL.getValue()).append("/srvAccountDeviceGetList.php?accountName=").append(NetworkManager.urlEncode(k1.getValue())).append("&accountPasswd=").append(NetworkManager.urlEncode(k2.getValue())).append("&appUUID=");
            String url = ExceptionLogger.appendSettingValue(SettingKey.APP_UUID, urlBuilder);
            // TLS is enabled for the base URL before the request is built, in the same order as
            // account creation.
            NetworkManager.getInstance().enableTLS(SettingKey.SERVICE_SERVER_BASEURL.getValue(), null, false);
            NetworkHttpRequest nhr = new NetworkHttpRequest();
            // DispatchCallback 9 receives the response together with this fragment.
            nhr.listener = new DispatchCallback(9, this);
            // Called with null as the third argument, where account creation passes its JSON body.
            nhr.sendAsync(url, null, null); }
    }

}
