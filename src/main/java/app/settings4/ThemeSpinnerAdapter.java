/*
 * Supplies the theme spinner with one TextView for each entry of BrandConfig.SUPPORTED_LICENSES,
 * showing that entry's label resource. Text size, colour and padding are read from the theme once
 * in the constructor and applied only to newly created views.
 */
package app.settings4;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.notification.ZeroPaddingAdapter;
import app.log.LicenseType;
import app.model.tse.UIUtility;
import app.settings3.BrandConfig;

import java.util.ArrayList;

public final class ThemeSpinnerAdapter extends ZeroPaddingAdapter {
  public final ArrayList items;
  public final int horizontalPadding;
  public final int textColor;
  public final int textSize;

  public ThemeSpinnerAdapter(Context context) {
    horizontalPadding = UIUtility.dpToPxWithContext(context, 10);
    this.textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
    this.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
    items = BrandConfig.SUPPORTED_LICENSES;
  }

  @Override
  public final int getCount() {
    return this.items.size();
  }

  @Override
  public final Object getItem(int position) {
    // Out-of-range positions return null instead of throwing; the misc fragment's saveSettings
    // skips any item that is not a LicenseType.
    try {
      return this.items.get(position);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  @Override
  public final long getItemId(int i) {
    // Every item reports id 0, so ids cannot tell items apart.
    return 0L;
  }

  @Override
  public final View getView(int position, View view, ViewGroup parent) {
    TextView tv;
    // A reused TextView keeps its styling and only gets new text; any other view is replaced by a
    // new styled TextView.
    if (view instanceof TextView) {
      tv = (TextView)view;
    } else {
      tv = new TextView(parent.getContext());
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
      tv.setTextColor(this.textColor);
      // The 10dp padding is applied to all four sides, not only horizontally.
      tv.setPadding(this.horizontalPadding, this.horizontalPadding, this.horizontalPadding, this.horizontalPadding);
    }
    LicenseType item = (LicenseType)this.items.get(position);
    tv.setText(item.labelResource.getAsInt());
    return tv;
  }
}
