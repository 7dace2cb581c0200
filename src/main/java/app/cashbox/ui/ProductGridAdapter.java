/*
 * Feeds the main product grid. notifyDataSetChanged caches display settings and license-dependent
 * flags, then picks a product list from the search text or from the group and favorite flags.
 * getView builds each tile from those cached values plus some settings read per tile: background
 * color and transparency, an optional image, a memo icon, the text with an optional product
 * number, stock balances and a price label. The filter fields searchText, groupFiltered,
 * favoritesTopMode, favoritesMode and productGroup are read only in notifyDataSetChanged, so a
 * change to them takes effect on its next call. Because views are recycled, getView resets each
 * layout rule and visibility it may have changed for an earlier product.
 */
package app.cashbox.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.brideto.cashbox.view.main.MainActivity;
import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.database.DBManager;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.model.tse.UIUtility;
import app.notification.TouchListener;
import app.product.PriceEntry;
import app.product.PriceLevel;
import app.product.Product;
import app.product.ProductGroup;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.files2.ImageHelper;
import app.files2.Utility;

import java.util.ArrayList;
import java.util.List;

public final class ProductGridAdapter extends BaseAdapter {
    public final MainActivity activity;
    /**
     * Replaced as a whole on each refresh. getCount and isEnabled treat null as an empty list.
     */
    public List products = new ArrayList<Product>();
    public final LayoutInflater inflater;

    /**
     * The group whose visible products are listed when groupFiltered is set and neither favorites
     * flag is.
     */
    public ProductGroup productGroup;

    public boolean groupFiltered = false;
    public boolean favoritesTopMode = false;
    public boolean favoritesMode = false;
    public String searchText = null;

    /**
     * These cached values are filled by notifyDataSetChanged and keep their defaults here until
     * its first call.
     */
    public int buttonHeight = 0;
    public int textSize = 0;
    public String currencySymbol = "";
    /**
     * Holds the licensed count. getView shows product numbers only when it is 2 or 3.
     */
    public int numberMode = 0;
    public boolean depositHandling = false;
    public boolean showBalance = false;
    public boolean hasPermission = false;

    /**
     * A single listener instance is attached to the memo icon of every tile, and getView tags each
     * icon with its product id.
     */
    public final TouchListener memoTouchListener = new TouchListener(3, this);

    public ProductGridAdapter(@NonNull MainActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }


    /**
     * Reloads the cached settings before the product list, so tiles drawn after a refresh use
     * current values. Search text takes precedence over every flag. The top and favorite flags are
     * looked at only when groupFiltered is true.
     */
    @Override
    public void notifyDataSetChanged() {
        buttonHeight = SettingKey.PRODUCT_BUTTON_HEIGHT.getInt();
        textSize = SettingKey.PRODUCT_BUTTON_TEXT_SIZE.getInt();
        currencySymbol = SettingKey.CURRENCY.getString();
        // The licensed count drives three values: numberMode takes it directly, deposit handling
        // needs it to be non-zero, and the balance line needs exactly 2, a license version of at
        // least VERSION_3_6 and its setting turned on.
        numberMode = LicenseManager.getLicensedCount();
        depositHandling = LicenseManager.getLicensedCount() != 0 && SettingKey.ENABLE_DEPOSIT_HANDLING.getBoolean();
        showBalance = LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6) && SettingKey.SHOW_PRODUCT_BALANCE.getBoolean();
        // Checked once per refresh. Without this permission the balance lines list only the
        // default warehouse.
        hasPermission = User.currentUser().hasPermission(PermissionKey.VIEW_ALL_WAREHOUSES, PermissionAction.ALLOWED);

        List data = null;
        if (searchText != null && !searchText.isEmpty()) {
            data = Product.search(searchText, false);
        } else {
            if (!groupFiltered) {
                data = Product.getVisible();
            } else if (favoritesTopMode) {
                data = Product.getRatedHigh();
            } else if (favoritesMode) {
                data = Product.getRatedLow();
            } else {
                data = Product.getVisibleByGroup(productGroup);
            }
        }
        // Assigned before the super call, so the adapter already returns the new list when the
        // grid redraws.
        products = data;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (products == null) {
            return 0;
        } else {
            return products.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The click listeners pass this id to addPositionWithStockCheck.
        return ((Product) products.get(position)).productId;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean result = false;
        if (products != null) {
            Product product = (Product) products.get(position);
            // A product is enabled only when neither it nor its group is INACTIVE. getView draws
            // this same case with its own styling.
            result = product.status != ItemStatus.INACTIVE && ProductGroup.getById(product.groupId).getStatus() != ItemStatus.INACTIVE;
        }
        return result;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Product product = (Product) products.get(position);

        RelativeLayout view;
        if (convertView == null) {
            view = (RelativeLayout) inflater.inflate(R.layout.fragment_main_product_griditem, parent, false);
        } else {
            view = (RelativeLayout) convertView;
        }

        ImageView productImageView = view.findViewById(R.id.productImage);
        ImageView memoImageView = view.findViewById(R.id.memoImage);
        View productTextBoxView = view.findViewById(R.id.productTextBox);
        TextView productTextView = view.findViewById(R.id.productText);
        TextView productPriceView = view.findViewById(R.id.productPriceText);
        TextView productBalanceView = view.findViewById(R.id.productBalanceInfoText);
        ImageView diagonalStrokeView = view.findViewById(R.id.diagonalStrokeView);

        // Read for each tile rather than cached. Outline clipping is switched on only for a
        // positive radius.
        final int cornerRadiusInPixels = SettingKey.PRODUCT_BUTTON_CORNER_RADIUS.getInt();
        view.getLayoutParams().height = buttonHeight;
        if(cornerRadiusInPixels>0) {
            view.setClipToOutline(true);
        }

        // Scales the transparency setting by 2.55 and subtracts it from 255: 0 gives 255, 40 gives
        // 153, and 100 gives 0.
        int alpha = (int) (255.0 - (SettingKey.PRODUCT_BUTTON_TRANSPARENCY.getInt() * 2.55));
        Integer color = null;
        // An imagePath starting with '#' is a tile color, not a file. When it gives no color, or
        // there is none, the group's background color is used.
        if(!product.imagePath.isEmpty()&&product.imagePath.startsWith("#")) {
            color = Utility.parseColorOrDefault(null, product.imagePath);
        }
        if (color == null) {
            color = ProductGroup.getById(product.groupId).getBgColor();
        }
        // Keeps the RGB of the chosen color and replaces its alpha, so the contrast color below is
        // computed against the tile as it is drawn.
        @ColorInt int transparentTileColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));

        @ColorInt final int contrastColor = UIUtility.getTextColorForBackground(transparentTileColor);

        // An inactive product, or a product in an inactive group, gets a color-0 background and no
        // stroke when it has no short text. With short text it keeps the tile color and shows the
        // diagonal stroke.
        if(product.status == ItemStatus.INACTIVE || ProductGroup.getById(product.groupId).getStatus() == ItemStatus.INACTIVE) {
            if(product.textShort.isEmpty()) {
                view.setBackground(UIUtility.createStateDrawable(activity, 0, alpha, cornerRadiusInPixels, false, 0));   // Color.TRANSPARENT
                diagonalStrokeView.setVisibility(View.INVISIBLE);
            } else{
                view.setBackground(UIUtility.createStateDrawable(activity, transparentTileColor, alpha, cornerRadiusInPixels, false, 0));
                diagonalStrokeView.setVisibility(View.VISIBLE);
            }
        } else {
            view.setBackground(UIUtility.createStateDrawable(activity, transparentTileColor, alpha, cornerRadiusInPixels, false, 0));
            diagonalStrokeView.setVisibility(View.INVISIBLE);
        }

        // A '#' path has already been used as a color above, so it is never loaded as an image.
        if (SettingKey.SHOW_PRODUCT_IMAGE.getBoolean() && !product.imagePath.isEmpty() && !product.imagePath.startsWith("#")) {
            productImageView.setVisibility(View.VISIBLE);
            Bitmap bitmap = ImageHelper.loadImage(activity, product.imagePath, 200, 200, true);
            productImageView.setImageBitmap(bitmap);

            // Black-and-white images are tinted in the contrast color and shown whole, above the
            // text box.
            if(ImageHelper.isBlackAndWhite( bitmap ) ) {
                productImageView.getDrawable().setTint(contrastColor);
                productImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // place the image above the text box
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) productImageView.getLayoutParams();
                imageParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                imageParams.addRule(RelativeLayout.ABOVE, productTextBoxView.getId() );
                productImageView.setLayoutParams(imageParams);
            } else {
                // Colored images are cropped to fill the tile. For example, transparency 30 gives
                // an alpha of 178, which is below 200, so the image reaches the tile bottom and
                // sits behind the text box; at 200 or more it stays above the text box.
                productImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) productImageView.getLayoutParams();
                if(alpha<200) {
                    // Each rule is removed before the opposite one is added, because a recycled
                    // view may still carry the rule set for an earlier product.
                    imageParams.removeRule(RelativeLayout.ABOVE);
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    imageParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    imageParams.addRule(RelativeLayout.ABOVE, productTextBoxView.getId());
                }
                productImageView.setLayoutParams(imageParams);
            }

            // With an image, the text box moves to the bottom and takes the tile color, so the
            // text stays readable over the picture.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)productTextBoxView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            productTextBoxView.setLayoutParams(layoutParams);

            productTextBoxView.setBackgroundColor(transparentTileColor);
        } else {
            productImageView.setVisibility(View.GONE);
            // Drops any bitmap that a recycled view may still hold.
            productImageView.setImageBitmap(null);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)productTextBoxView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Without an image, the text box is centered and its background is removed.
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            productTextBoxView.setLayoutParams(layoutParams);
            productTextBoxView.setBackground(null);
        }

        if (product.memoText.isEmpty()) {
            memoImageView.setVisibility(View.GONE);
        } else {
            memoImageView.setVisibility(View.VISIBLE);
            memoImageView.setTag(product.productId);
            // The memo icon is sized to buttonHeight / 2.3, so a height of 120 gives 52.
            memoImageView.getLayoutParams().height = (int)(buttonHeight / 2.3);
            memoImageView.getLayoutParams().width = (int)(buttonHeight / 2.3);
            memoImageView.setDrawingCacheEnabled(true);
            memoImageView.setOnTouchListener(this.memoTouchListener);
        }

        // set texts and text sizes
        String productText = ((numberMode == 3|| numberMode == 2) && SettingKey.SHOW_PRODUCT_NUMBER.getBoolean() && !product.getProductNumber().isEmpty()) ? product.getProductNumber() : "";
        // The product number leads only when numberMode is 2 or 3, its setting is on and the
        // number is non-empty. The short text then follows on a second line, so "1042" and "Cola"
        // show as two lines.
        if (SettingKey.SHOW_PRODUCT_TEXT.getBoolean()) {
            productText = productText + (productText.isEmpty() ? "" : "\n") + product.textShort;
        }

        // When neither part is shown, the text view is emptied and hidden.
        if (!productText.isEmpty()) {
            productTextView.setText(productText);
            productTextView.setVisibility(View.VISIBLE);
        } else {
            productTextView.setText("");
            productTextView.setVisibility(View.GONE);
        }

        if (!showBalance){
            productBalanceView.setVisibility(View.GONE);
        } else {
            // Balances are listed only for products whose type has ordinal 1.
            if (product.productType.ordinal() != 1) {
                productBalanceView.setVisibility(View.GONE);
            } else {
                productBalanceView.setVisibility(View.VISIBLE);

                StringBuilder balanceText = new StringBuilder();
                ArrayList<PriceEntry> balances = (ArrayList<PriceEntry>) product.computeBalances();
                for (PriceEntry e : balances) {
                    // Without the all-warehouses permission, only the default warehouse line is
                    // kept.
                    if (!hasPermission && (e.lineItem.id != SettingKey.WAREHOUSE_DEFAULT_ID.getLong())) continue;
                    // Zero amounts are skipped except for the product's own balancesId and the
                    // default warehouse. Those two are listed whenever the permission check allows
                    // them and are marked with an asterisk below.
                    if ((e.amount == 0.0) && (e.lineItem.id != product.balancesId) && (e.lineItem.id != SettingKey.WAREHOUSE_DEFAULT_ID.getLong())) continue;
                    if (balanceText.length() > 0) {
                        balanceText.append("\n");
                    }
                    balanceText.append(Utility.formatRounded(e.amount, product.getDecimalPlaces(e.amount), Utility.upToSixDecimalsFormat));
                    balanceText.append(" ").append(product.getQuantityUnitOrDefault()).append(" ").append(e.lineItem.getLabel());
                    if(e.lineItem.id == product.balancesId || e.lineItem.id==SettingKey.WAREHOUSE_DEFAULT_ID.getLong()){
                        balanceText.append("*");
                    }
                }
                // If every entry was filtered out, a single zero line with the current-stock label
                // is shown.
                if (balanceText.length()==0) {
                    balanceText.append("0 ").append(product.getQuantityUnitOrDefault()).append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseCurrentStock));
                }

                productBalanceView.setText(balanceText.toString());
            }
        }

        productTextView.setTextSize(textSize);
        // Price and balance use a size 3 smaller than the name, so 16 gives 13.
        productPriceView.setTextSize(textSize - 3);
        productBalanceView.setTextSize(textSize - 3);


        productTextView.setTextColor(contrastColor);
        productPriceView.setTextColor(contrastColor);
        productBalanceView.setTextColor(contrastColor);

        // Tiles without short text show no price, even with the price setting on.
        if (!SettingKey.SHOW_PRODUCT_PRICE.getBoolean() || product.textShort.isEmpty()) {
            productPriceView.setVisibility(View.GONE);
            productPriceView.setText("");
        } else {
            productPriceView.setVisibility(View.VISIBLE);

            // The cached level is used only when it is positive, and the price is computed for a
            // quantity of 1.0.
            final int priceLevel = DBManager.cachedPriceLevel;
            // fall back to the default price level if none is set
            double priceValue = product.getPrice(priceLevel > 0 ? priceLevel : PriceLevel.getDefault().level, 1.0, false);
            StringBuilder label = new StringBuilder(Utility.formatRounded(priceValue,6, Utility.trailingZeroFormat));

            // With deposit handling on, a non-zero deposit appears as "(+deposit)" between the
            // price and the currency symbol.
            if (depositHandling && Utility.compareDoubles(product.depositPrice, 0.0) != 0) {
                label.append(" (+");
                label.append(Utility.formatRounded(product.depositPrice,6, Utility.trailingZeroFormat));
                label.append(") ");

            }
            label.append(" ").append(currencySymbol);

            // attach price per unit only for products which quantity are not set to default 'x'
            String quantityUnit = product.getQuantityUnitOrDefault();
            if(!"x".equals(quantityUnit)) {
                label.append("/").append(product.getQuantityUnitOrDefault());
            }

            // The label reads as the price, an optional deposit, the currency symbol and then
            // "/unit" unless the unit is "x".
            productPriceView.setText(label.toString());
        }

        return view;
    }

}
