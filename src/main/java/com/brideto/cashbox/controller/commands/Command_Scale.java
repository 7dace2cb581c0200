/*
 * Opens a scale screen from a command when the scale is available. getState and isEnabled both use
 * ScaleManager.isAvailable, and onExecute starts ShowScaleActivity, which starts weighing on
 * creation and stops it before closing.
 */
package com.brideto.cashbox.controller.commands;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.pepperm.cashbox.demo.R;

import command.Command;

import app.model.tse.UIUtility;

import app.settings3.SettingKey;

import app.model.tse.BaseActivity;

public class Command_Scale extends Command {
  @Override
  public int getState() {
    // State 0 means the scale is available and 1 means it is not, so this follows the same check
    // as isEnabled.
    if(ScaleManager.getInstance().isAvailable()) {
      return 0;
    } else {
      return 1;
    }
  }

  @Override
  public boolean isEnabled() {
    return ScaleManager.getInstance().isAvailable();
  }
  
  @Override
  public void onExecute() {
    // startActivity returns right away, so afterExecute runs while the scale screen is still open,
    // not after it closes.
    beforeExecute();
    Intent intent = new Intent(activity, ShowScaleActivity.class);
    activity.startActivity(intent);
    afterExecute();
  }
  
  /**
   * Builds its layout in code with no layout resource: a full-screen black RelativeLayout with one
   * centred close button.
   */
  public static class ShowScaleActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      RelativeLayout layout = new RelativeLayout(this);
      layout.setGravity(Gravity.CENTER);
      layout.setBackgroundColor(getResources().getColor(R.color.my_black));
      layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    
      Button closeBtn = new Button(this);
      closeBtn.setText(R.string.lbl_close);
      closeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_simplebutton_neutral));
      closeBtn.setCompoundDrawables(getResources().getDrawable(R.drawable.close16), null, null, null);
      closeBtn.setPadding(UIUtility.dpToPx(30), UIUtility.dpToPx(10), UIUtility.dpToPx(30), UIUtility.dpToPx(10));
      closeBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      closeBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Weighing is stopped before finish() so the scale stops along with the screen that
            // started it.
            ScaleManager.getInstance().stopWeighing(ShowScaleActivity.this, false);
            finish();
          }
        });
      layout.addView(closeBtn);

      setContentView(layout);

      // Called after setContentView, so the close button is already on screen when weighing
      // starts.
      ScaleManager.getInstance().startWeighing(this, "kg", "", 0.0, SettingKey.CURRENCY.getString(), null);
    }
  }
}
