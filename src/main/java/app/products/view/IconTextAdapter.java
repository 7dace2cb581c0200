/*
 * List adapter that draws each product type as one text row with its icon on the left and reuses
 * recycled text views. The context and items fields are assigned from outside and must be set
 * before the list asks for views.
 */
package app.products.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.commonslib.view.TextViewWithScaledImage;

import app.notification.ZeroPaddingAdapter;
import app.helper.DbUtility;
import app.product.ProductType;

import java.util.ArrayList;

public final class IconTextAdapter extends ZeroPaddingAdapter {

  public Context context;
  public ArrayList<ProductType> items;
  /**
   * These fields are static, so one set of style values serves every instance. They need to be set
   * before views are created, because views built earlier keep their old styling.
   */
  public static int padding;
  public static int textSize;
  public static int textColor;
  public static int drawablePadding;
  public static int iconSize;

  @Override
  public final int getCount() {
    return items.size();
  }

  @Override
  public final Object getItem(int position) {
    // Only negative positions give null; a position past the end still throws from the list.
    if(position<0) {
      return null;
    }
    return items.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return items.get(position).code;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {

    TextViewWithScaledImage convertViewTyped=null;
    // The fixed styling is applied only to fresh views, since recycled ones already carry it.
    if(convertView==null) {
      convertViewTyped = new TextViewWithScaledImage(context);
      convertViewTyped.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      convertViewTyped.setTextColor(textColor);
      convertViewTyped.setPadding(padding, padding, padding, padding);
      convertViewTyped.setCompoundDrawablePadding(drawablePadding);
      convertViewTyped.setGravity(Gravity.CENTER_VERTICAL);
    } else {
      convertViewTyped = (TextViewWithScaledImage) convertView;
    }
    final ProductType productType = items.get(position);

    // Icon and text are set again on each call because a recycled view still shows its previous
    // row.
    convertViewTyped.setCompoundDrawablesWithIntrinsicBounds(productType.iconResId, 0, 0, 0);
    convertViewTyped.setScaledSize(iconSize, iconSize);
    
    final int resId = productType.nameResId;
    convertViewTyped.setText(DbUtility.resolveResourceString(DbUtility.appContext, resId));
    return convertViewTyped;
  }

  
}
