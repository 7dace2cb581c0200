/*
 * List adapter for the products screen that loads its products once in the constructor. Each row
 * gets a background colour, status styling, an optional image and a rating. The row background
 * comes from the product's own colour stored in imagePath, or else from its group's background
 * colour, and the text colour is derived from it. The product's status and its group's status then
 * decide the text alpha and whether a diagonal stroke is shown.
 */
package app.products.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;
import app.product.Product;
import app.product.ProductGroup;
import app.async.ItemStatus;
import app.db.CommonUtils;
import app.files2.ImageHelper;
import app.files2.Utility;
import text.util.StringUtils;

import java.util.List;

public final class ProductListAdapter extends BaseAdapter {
  public final List<Product> items;
  public final int imageSize;
  public final int listMargin;

  public ProductListAdapter(final ProductsActivity activity, final long tillIdIn, final String searchExpression) {
    // 70 dp converted to pixels for this screen's density.
    imageSize = UIUtility.dpToPxWithContext(activity, 70);
    listMargin = UIUtility.getThemeDimensionPixelSize(activity, R.attr.listviewDetailScreenDistance);

    // A non-empty search expression wins over the group id, and a group id of -1 means all
    // products.
    if(searchExpression != null && searchExpression.length() > 0) {
      items = Product.search(searchExpression, true);
    }
    else if(tillIdIn != -1L) {
      final ProductGroup tmpGroup = ProductGroup.getById(tillIdIn);
      items = Product.getAllByGroup(tmpGroup);
    }
    else {
      items = Product.getAll();
    }
  }

  /**
   * Linear scan that returns the position of the first product with that id, or -1 when none
   * matches.
   */
  public final int positionOf(final long productIdIn) {
    int result = -1;
    int pos = -1;
    for(final Product tmpProduct : items) {
      pos++;
      if(tmpProduct.id == productIdIn) {
        result = pos;
        break;
      }
    }
    return result;
  }

  @Override
  public final int getCount() {
    return items.size();
  }

  @Override
  public final Object getItem(final int arg0) {
    return items.get(arg0);
  }

  @Override
  public final long getItemId(final int arg0) {
    return items.get(arg0).id;
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    View result = convertView;
    if(result == null) {
      result = StringUtils.inflate(parent, R.layout.fragment_product_listitem, parent, false);
    }

    final TextView tvProductName = (TextView) result.findViewById(R.id.itemText);
    final View diagonalStrokeView = result.findViewById(R.id.diagonalStrokeView);
    final ImageView productImageView = (ImageView) result.findViewById(R.id.imageView);
    final RatingBar ratingBar = (RatingBar) result.findViewById(R.id.ratingBar);
    final Product tmpProduct = items.get(position);
    int productTextAlpha = 255;

    tvProductName.setText(tmpProduct.textShort);

    // an image path starting with "#" holds a color instead of an image
    int procColor;
    if(!tmpProduct.imagePath.isEmpty() && tmpProduct.imagePath.startsWith("#")) {
      // A colour that cannot be parsed falls back to black.
      procColor = Utility.parseColorOrDefault(Color.BLACK, tmpProduct.imagePath);
    }
    else {
      procColor = ProductGroup.getById(tmpProduct.groupId).getBgColor();
    }

    result.setBackground(UIUtility.createStateDrawable(parent.getContext(), procColor, 255, 0, true, listMargin));
    tvProductName.setTextColor(UIUtility.getTextColorForBackground(procColor));

    final ItemStatus productStatus = tmpProduct.status;
    final ItemStatus productGroupStatus = ProductGroup.getById(tmpProduct.groupId).getStatus();
    // Hidden products get alpha 100 and the stroke: own or group status INVISIBLE, or not shown in
    // the cashbox. Inactive ones keep full alpha with the stroke, and the rest lose the stroke.
    if(productStatus == ItemStatus.INVISIBLE || productGroupStatus == ItemStatus.INVISIBLE || !tmpProduct.isVisibleInCashbox() || !ProductGroup.getById(tmpProduct.groupId).isInCashbox()) {
      CommonUtils.applyEnabledStyle(tvProductName, 100, diagonalStrokeView, View.VISIBLE);
    } else if(productStatus == ItemStatus.INACTIVE || productGroupStatus == ItemStatus.INACTIVE) {
      CommonUtils.applyEnabledStyle(tvProductName, productTextAlpha, diagonalStrokeView, View.VISIBLE);
    } else {
      CommonUtils.applyEnabledStyle(tvProductName, productTextAlpha, diagonalStrokeView, View.GONE);
    }

    final String imagePath = tmpProduct.imagePath;
    // Colour entries and empty paths show no image.
    if(imagePath.isEmpty() || imagePath.startsWith("#")) {
      productImageView.setVisibility(View.GONE);
    }
    else {
      final Bitmap bitmap = ImageHelper.loadImage(parent.getContext(), imagePath, imageSize, imageSize, true);
      productImageView.setImageBitmap(bitmap);
      productImageView.setVisibility(View.VISIBLE);

      // Narrow lists cap the image at a quarter of the list width. With imageSize 140 px and a
      // list 400 px wide, 400 < 560, so the image gets 100 px.
      if(parent.getMeasuredWidth() < imageSize*4) {
        productImageView.getLayoutParams().width = parent.getMeasuredWidth()/4;
      }
      else {
        productImageView.getLayoutParams().width = imageSize;
      }

      // Black-and-white images are tinted with the row's text colour and kept whole; other images
      // are cropped to fill.
      if(ImageHelper.isBlackAndWhite(bitmap)) {
        productImageView.getDrawable().setTint(tvProductName.getCurrentTextColor());
        productImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      }
      else {
        productImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    }

    // Ratings are shown read-only on a scale of 10, and a rating of zero or less hides the bar.
    if(tmpProduct.rating > 0) {
      ratingBar.setVisibility(View.VISIBLE);
      ratingBar.setEnabled(false);
      ratingBar.setMaxRating(10);
      ratingBar.setRating(tmpProduct.rating);
    }
    else {
      ratingBar.setVisibility(View.GONE);
    }

    return result;
  }

}
