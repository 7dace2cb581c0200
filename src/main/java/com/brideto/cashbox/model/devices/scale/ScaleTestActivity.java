/*
 * Test screen that builds a full-screen black layout in code with one centred close button, routes
 * the button's clicks to an ActionClickListener, and asks the shared scale service holder to
 * enable the scale with the configured currency. The scale is enabled after the content view is
 * set. Nothing in this activity disables the scale again.
 */
package com.brideto.cashbox.model.devices.scale;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.notification.ThemedActivity;
import app.pelsavio.ActionClickListener;
import app.scale.ScaleServiceHolder;
import app.settings3.SettingKey;
import app.model.tse.UIUtility;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

/**
 * Test-Activity, die die Waage aktiviert und einen Schließen-Button anzeigt.
 * */
public class ScaleTestActivity extends ThemedActivity {
  public static final int ZERO = 0;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Center gravity keeps the single button in the middle of the screen.
        RelativeLayout mainView = new RelativeLayout(this);
        mainView.setGravity(Gravity.CENTER);
        mainView.setBackgroundColor(getResources().getColor(R.color.my_black));

        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ButtonWithScaledImage back = new ButtonWithScaledImage(this, null);
        back.setText(R.string.lbl_close);
        back.setBackground(UIUtility.getDrawableSafe(this, R.drawable.background_button));
        back.setDrawableByPriority(UIUtility.getDrawableSafe(this, R.drawable.close), null, null, null);
        // Padding of 30 dp at the sides and 10 dp at top and bottom, each converted to pixels for
        // this screen's density.
        back.setPadding(
                UIUtility.dpToPxWithContext(this, 30),
                UIUtility.dpToPxWithContext(this, 10),
                UIUtility.dpToPxWithContext(this, 30),
                UIUtility.dpToPxWithContext(this, 10)
        );
        back.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mainView.addView(back);


        setContentView(mainView);
        // Clicks go to an ActionClickListener built with this activity.
        back.setOnClickListener(new ActionClickListener(this, this, 11));

        // Uses whichever driver the holder currently provides, with the currency from the
        // settings.
        ScaleServiceHolder.INSTANCE.enableScale(this, SettingKey.CURRENCY.getString());
    }
}
