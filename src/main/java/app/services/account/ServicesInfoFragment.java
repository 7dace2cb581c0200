/*
 * Fills the service info screen: underlined links to an introduction and, if a privacy URL is
 * configured, a disclaimer, a cloud portal hint with its URL underlined, and the configured server
 * base URL. t inflates the layout and caches the five views, u clears them again, and
 * onViewCreated styles them and wires their click listeners. y sets the server URL text and
 * decides whether the server URL edit button is shown.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.cashbox.ui.ButtonActionListener;
import app.softwareupdate.SettingsViewClickListener;
import app.settings3.BrandConfig;
import app.settings3.SettingKey;

public class ServicesInfoFragment extends androidx.fragment.app.b0_2 {
    public TextView introductionTextView;
    public TextView disclaimerTextView;
    public TextView cloudPortalUrlText;
    public ButtonWithScaledImage serverUrlEditBtn;
    public TextView serverUrlText;

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.fragment_services_info, container, false);

        introductionTextView = v.findViewById(R.id.introductionTextView);
        disclaimerTextView = v.findViewById(R.id.disclaimerTextView);
        cloudPortalUrlText = v.findViewById(R.id.cloudPortalUrlText);
        serverUrlEditBtn = v.findViewById(R.id.serverURLEditBtn);
        serverUrlText = v.findViewById(R.id.serverUrlText);

        return v;
    }

    @Override
    public final void u()
    {
        super.u();

        introductionTextView = null;
        disclaimerTextView = null;
        cloudPortalUrlText = null;
        serverUrlEditBtn = null;
        serverUrlText = null;
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        // OR-ing the underline flag keeps the view's existing paint flags.
        introductionTextView.setPaintFlags(introductionTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        introductionTextView.setOnClickListener(new ButtonActionListener(10));
        disclaimerTextView.setPaintFlags(disclaimerTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The disclaimer link is shown only when PRIVACY_URL is non-null and non-empty.
        disclaimerTextView.setVisibility(BrandConfig.PRIVACY_URL != null && BrandConfig.PRIVACY_URL.length() > 0 ? View.VISIBLE : View.GONE);
        disclaimerTextView.setOnClickListener(new ButtonActionListener(11));

        String cloudPortalUrl = BrandConfig.CLOUD_URL;
        // An empty cloud URL hides the portal hint entirely.
        if (cloudPortalUrl.isEmpty())
        {
            cloudPortalUrlText.setVisibility(View.GONE);
        }
        else
        {
            // The URL replaces the "$1" placeholder and only the URL part is underlined: for
            // "Portal $1" and a 4-character URL the text is "Portal " plus the URL, with the
            // underline spanning 7 to 11.
            String tmp = getString(R.string.lbl_cloudPortalUrl).replace("$1", cloudPortalUrl);

            SpannableString hint = new SpannableString(tmp);
            int urlIndex = tmp.indexOf(cloudPortalUrl);
            int urlEndIndex = urlIndex + cloudPortalUrl.length();
            hint.setSpan(new UnderlineSpan(), urlIndex, urlEndIndex, 0);

            cloudPortalUrlText.setVisibility(View.VISIBLE);
            cloudPortalUrlText.setText(hint);
            cloudPortalUrlText.setOnClickListener(new ButtonActionListener(12));
        }
        serverUrlEditBtn.setOnClickListener(new SettingsViewClickListener(3, this));
    }

    @Override
    public final void y()
    {
        super.y();

        // With credentials the edit button is always hidden; without them it shows only when
        // ordering is enabled. The server URL text is the same in both cases.
        boolean accountIsActive = !(SettingKey.SERVICE_ACCOUNT_NAME.getStringValue().isBlank());
        boolean passwordIsActive = !(SettingKey.SERVICE_ACCOUNT_PASSWD.getStringValue().isBlank());
        if (accountIsActive && passwordIsActive)
        {
            serverUrlEditBtn.setVisibility(View.GONE);
            serverUrlText.setText(
                    getString(R.string.lbl_serviceServerUrl).replace("$1", SettingKey.SERVICE_SERVER_BASEURL.getStringValue()));
        }
        else
        {
            if (BrandConfig.ENABLE_ORDERING)
            {
                serverUrlEditBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                serverUrlEditBtn.setVisibility(View.GONE);
            }
            serverUrlText.setText(
                    getString(R.string.lbl_serviceServerUrl).replace("$1", SettingKey.SERVICE_SERVER_BASEURL.getStringValue()));
        }
    }
}
