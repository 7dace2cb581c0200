/*
 * Renders one customer as a grid tile and, as a BaseOverlayView, lets an editor resize, hide and
 * highlight it. The constructor inflates the layout and sizes the clock and tip icons to the
 * receipt text, and setTextSizeSp rescales text and icons together. reset() derives everything
 * shown from the customer and its group, the customer's balance, customerStats and several
 * settings. It works in order: tile visibility, highlight, text colours, image and its placement,
 * name, rating, receipt line, user line and info corner. setBorderVisible and setDragEnabled only
 * store state that the next reset() applies, while updateLayout hides the customer and then calls
 * reset() itself.
 */
package app.pelsavio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.view.general.RatingBar;
import com.pepperm.cashbox.demo.R;

import java.util.Locale;

import app.async.ItemStatus;
import app.async.SystemClock2;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.model.tse.UIUtility;
import app.receipt.Balance;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

/**
 * Grid tile for one customer. reset() redraws every child view from customerContext, its group and
 * customerStats, so both fields must be set before it is called.
 */
public final class CustomerGridItemView extends BaseOverlayView {
    public final ImageView customerImageView;
    public final RatingBar ratingBar;
    public final ViewGroup customerInfoBox;
    public final TextView customerNameView;
    public final TextView receiptInfoView;
    public final TextView receiptUserView;
    public final ImageView diagonalStrokeView;
    public final ImageView infoCornerView;
    /**
     * Both icons are drawn inline in receiptInfoView as ImageSpans, so their bounds are kept
     * square at that view's text size in pixels.
     */
    public final Drawable clockIcon;
    public final Drawable tipIcon;
    /**
     * A null customer, or one with customerId -1, makes reset() and updateLayout() do nothing.
     */
    public Customer customerContext;
    public CustomerStats customerStats;
    /**
     * Drives the highlighted background in reset(); reset() also clears it for an inactive
     * customer with an empty name.
     */
    public boolean selected = false;
    /**
     * Becomes a background alpha of 255 - transparency * 2.55, truncated: 0 gives 255, 50 gives
     * 127 and 100 gives 0.
     */
    public int transparency = 0;

    public CustomerGridItemView(Context context) {
        super(context, null, 0);
        View.inflate(getContext(), R.layout.fragment_customer_overview_griditem, this);
        customerImageView=findViewById(R.id.customerImageView);
        ratingBar = findViewById(R.id.ratingBar);
        customerInfoBox=findViewById(R.id.customerInfoBox);
        customerNameView=findViewById(R.id.customerName);
        receiptInfoView=findViewById(R.id.receiptInfoTextView);
        receiptUserView=findViewById(R.id.receiptUserTextView);
        diagonalStrokeView=findViewById(R.id.diagonalStrokeView);
        infoCornerView=findViewById(R.id.infoCornerImageView);

        this.clockIcon=UIUtility.getDrawableSafe(getContext(), R.drawable.clock);
        // Example: a receipt text size of 16.8 px gives icons of 16 by 16 px.
        clockIcon.setBounds(0, 0, (int)Math.floor(receiptInfoView.getTextSize()), (int)Math.floor(receiptInfoView.getTextSize()));
        this.tipIcon=UIUtility.getDrawableSafe(getContext(), R.drawable.tip);
        tipIcon.setBounds(0, 0, (int)Math.floor(receiptInfoView.getTextSize()), (int)Math.floor(receiptInfoView.getTextSize()));

        infoCornerView.setOnClickListener(new ActionClickListener(this, context, 0));
    }

    @Override
    public void setTextSizeSp(float sizeSp) {
        customerNameView.setTextSize(sizeSp);
        // The receipt info and user lines follow at 85% of the name size: 20 sp gives 17 sp.
        sizeSp*=0.85F;
        receiptInfoView.setTextSize(sizeSp);
        receiptUserView.setTextSize(sizeSp);
        // Bounds are recomputed from the new pixel size so the icons grow and shrink with the
        // text.
        this.clockIcon.setBounds(0, 0, (int)Math.floor(receiptInfoView.getTextSize()), (int)Math.floor(receiptInfoView.getTextSize()));
        this.tipIcon.setBounds(0, 0, (int)Math.floor(receiptInfoView.getTextSize()), (int)Math.floor(receiptInfoView.getTextSize()));
    }

    @Override
    public float getTextSizeSp() {
        // Converts the name view's pixel size back to sp, the unit setTextSizeSp takes: 40 px at a
        // scaledDensity of 2 gives 20 sp.
        final float scalePixels= getContext().getResources().getDisplayMetrics().scaledDensity;
        return customerNameView.getTextSize()/scalePixels;
    }

    public Customer getCustomerContext() {
        return customerContext;
    }


    @Override
    public final void reset() {
        if (customerContext != null && customerContext.customerId != -1L) {
            final CustomerGroup customerGroup = CustomerGroup.getById(customerContext.groupId);
            // Hidden or deleted status on either the customer or its group hides the tile, and
            // this check comes before the cashbox and inactive checks. Branches that hide the tile
            // do not return, so the content below is still refreshed.
            if (customerContext.status == ItemStatus.INVISIBLE || customerGroup.getStatus() == ItemStatus.INVISIBLE ||
                    customerContext.status == ItemStatus.DELETED || customerGroup.getStatus() == ItemStatus.DELETED) {
                setVisibility(GONE);
            }
            else if( customerContext.isInCashbox() == false || customerGroup.isInCurrentCashbox() == false) {
                setVisibility(GONE);
            }
            else if (customerContext.status == ItemStatus.INACTIVE ||
                    customerGroup.getStatus() == ItemStatus.INACTIVE) {
                setVisibility(VISIBLE);
                if(customerContext.name.length() > 0) {
                    diagonalStrokeView.setVisibility(VISIBLE);
                }
                else {
                    diagonalStrokeView.setVisibility(INVISIBLE);
                    selected = false;
                }
            }
            else {
                setVisibility(VISIBLE);
                diagonalStrokeView.setVisibility(INVISIBLE);
            }

            // selected
            if(selected) {
                // The group's background colour fills the ripple background at full strength and
                // the info box at alpha 127, about half.
                int color = customerGroup.getBgColorValue();
                setBackground(UIUtility.createRippleDrawable(getContext(), color, 255));
                customerInfoBox.setBackgroundColor(Color.argb(127, Color.red(color), Color.green(color), Color.blue(color)));
                // The alpha is set after setBackground so that it applies to the new drawable.
                getBackground().setAlpha((int)(255-transparency*2.55));
            }
            else {
                // Both backgrounds are reset because the same tile may have been selected on an
                // earlier call.
                customerInfoBox.setBackground(null);
                setBackground(UIUtility.getDrawableSafe(getContext(), R.drawable.background_button_transparent));
            }

            // shape internal icons in customTextColor
            int customTextColor=customerGroup.getTextColorValue();
            customerNameView.setTextColor(customTextColor);
            receiptInfoView.setTextColor(customTextColor);
            receiptUserView.setTextColor(customTextColor);
            this.clockIcon.setTint(customTextColor);
            this.tipIcon.setTint(customTextColor);

            // An image is drawn only when the image view is shown (see setBorderVisible) and a
            // path is set. customerStats must be non-null from here on.
            if(customerImageView.getVisibility() == VISIBLE && customerContext.imagePath.length() > 0) {
                String imagePath=customerContext.imagePath;
                Context context = DbUtility.requireContext();
                final boolean isOccupied = customerStats.receiptCount > 0;
                // A table image is swapped for its occupied variant while receipts are open: a
                // path ending "/objects_iso/iso_table_5.png" with receiptCount 2 ends
                // "/objects_iso_shadow/iso_table_5_occ.png" instead.
                if(imagePath.endsWith("/objects_iso/iso_table_5.png") && isOccupied) {
                    imagePath = imagePath.replace("/objects_iso/iso_table_5.png", "/objects_iso_shadow/iso_table_5_occ.png");
                }
                Bitmap bm = ImageHelper.loadImage(context, imagePath, 200, 200, true);
                customerImageView.setImageBitmap(bm);
                // Tests the customer's own path, not the swapped one. Object and decoration images
                // fill the tile without padding, with the info box centred over them.
                if(customerContext.imagePath.contains("/object") || customerContext.imagePath.contains("/decoration")) {
                    ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
                    customerInfoBox.setLayoutParams(params);
                    customerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    customerImageView.setPadding(0,0,0,0);
                }
                else if(ImageHelper.isBlackAndWhite(bm)) {
                    ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    customerInfoBox.setLayoutParams(params);
                    customerImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    customerImageView.setPadding(10,10,10, UIUtility.dpToPxWithContext(getContext(),50));

                    customerImageView.getDrawable().setTint(customerNameView.getCurrentTextColor());
                }
                else {
                    ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    customerInfoBox.setLayoutParams(params);
                    // Bitmaps under 200 px in both dimensions, such as 120 by 80, are centred
                    // without being scaled up. Anything else, such as 300 by 150 or a null bitmap,
                    // is cropped to fill.
                    if(bm != null && bm.getWidth() < 200 && bm.getHeight() < 200) {
                        customerImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    else {
                        customerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    // Padding is cleared because an earlier reset() on this tile may have set the
                    // black-and-white padding.
                    customerImageView.setPadding(0,0,0,0);
                }
            }
            else {
                // Without an image, the bitmap is cleared and the info box is centred in the tile.
                customerImageView.setImageBitmap(null);
                ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
                customerInfoBox.setLayoutParams(params);
            }

            // apply customer informations
            boolean showProductNumber = LicenseManager.getLicensedCount()==2 && SettingKey.SHOW_PRODUCT_NUMBER.getBooleanValue() && customerContext.customerNumber.length() > 0;
            customerNameView.setText((showProductNumber ? (customerContext.customerNumber+"\n") : "")+customerContext.getDisplayName());
            if(showProductNumber) {
                customerNameView.setMaxLines(3);
            }
            else {
                customerNameView.setMaxLines(2);
            }

            if(customerContext.rating > 0) {
                this.ratingBar.setVisibility(View.VISIBLE);
                // Disabled so the rating is only displayed and cannot be changed from the tile.
                this.ratingBar.setEnabled(false);
                this.ratingBar.setRating(customerContext.rating);
            }
            else {
                this.ratingBar.setVisibility(View.GONE);
            }

            SpannableStringBuilder ssb=SpannableStringBuilder.valueOf("");
            // The balance total is kept in balanceK, which the info corner check below reuses.
            Balance balance = Balance.findByCustomer(customerContext.customerId, false);
            double balanceK;
            if(Utility.compareDoubles(balanceK=balance.totalValue(),0 ) != 0) {
                // The tip icon is a single space carrying an ImageSpan, added only when the
                // balance is not zero.
                ssb.append(" ", new ImageSpan(tipIcon, DynamicDrawableSpan.ALIGN_BOTTOM), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(customerStats.receiptCount > 0) {
                String amountSum=Utility.formatRounded(customerStats.amountSum,2,Utility.twoDecimalFormat);
                // A separator space is added only after earlier content, so the line never starts
                // with a blank.
                if(ssb.length() > 0) {
                    ssb.append(" ");
                }
                // Example: 3 receipts, a formatted sum of "45.50" and currency "€" give "3
                // (45.50€)".
                ssb.append(String.format(Locale.getDefault(), "%1$d (%2$s%3$s)", customerStats.receiptCount, amountSum, SettingKey.CURRENCY.getStringValue()));
            }
            if(customerStats.oldestChanged != null && customerStats.receiptCount != 0) {
                // Counts whole minutes since the oldest change: 125 minutes becomes hours 2 and
                // minutes 5, shown as "2 :05 " on the chosen background colour.
                long minutes=(SystemClock2.getCurrentTime().millis-customerStats.oldestChanged.millis)/60000;
                int iHours = (int) (minutes / 60);
                int iMinutes = (int) (minutes % 60);
                String lastChangedTime=iHours+" "+":"+(iMinutes < 10 ? "0" : "")+iMinutes+" ";
                int bgColor=UIUtility.getColorSafe(getContext(), R.color.my_transparent);
                // The red threshold is checked first, so it wins over orange, and a threshold of 0
                // or less is off. With red at 60 and orange at 30, 45 minutes is orange and 75 is
                // red.
                if(SettingKey.RECEIPT_AGE_RED_MINUTES.getIntValue() > 0 && minutes >= SettingKey.RECEIPT_AGE_RED_MINUTES.getIntValue()) {
                    bgColor=UIUtility.getColorSafe(getContext(), R.color.ppm_red_normal);
                }
                else if(SettingKey.RECEIPT_AGE_ORANGE_MINUTES.getIntValue() > 0 && minutes >= SettingKey.RECEIPT_AGE_ORANGE_MINUTES.getIntValue()) {
                    bgColor=UIUtility.getColorSafe(getContext(), R.color.speedy_primary_orange);
                }
                if(ssb.length() > 0) {
                    ssb.append(" ");
                }
                ssb.append(" ", new ImageSpan(clockIcon, DynamicDrawableSpan.ALIGN_BOTTOM), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(lastChangedTime, new BackgroundColorSpan(bgColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            receiptInfoView.setText(ssb);
            // The line is hidden when empty, which happens with a zero balance and no receipts.
            receiptInfoView.setVisibility(ssb.length() == 0 ? GONE : VISIBLE);

            String lastUser=customerStats.userNames;
            boolean onlyBlankChars=true;
            // Walks the string by code points, so a character outside the basic plane advances two
            // chars; an empty or all-whitespace user string hides the user line.
            for(int offset=0; offset < lastUser.length(); ) {
                final int codePoint = lastUser.codePointAt(offset);
                if(Character.isWhitespace(codePoint) == false) {
                    onlyBlankChars=false;
                    break;
                }
                offset += Character.charCount(codePoint);
            }
            if(onlyBlankChars == false) {
                receiptUserView.setVisibility(VISIBLE);
                receiptUserView.setText(customerStats.userNames);
            }
            else {
                receiptUserView.setVisibility(GONE);
            }

            Customer customer=this.customerContext;
            // The info corner is hidden only when the memo, address and contact fields are all
            // empty and the balance is zero.
            if(customer.memoText.isEmpty() && customer.address.isEmpty() && customer.postalCode.isEmpty() &&
               customer.city.isEmpty() && customer.country.isEmpty() && customer.phonePrivate.isEmpty() &&
               customer.phoneOffice.isEmpty() && customer.phoneMobile.isEmpty() && customer.email.isEmpty() &&
               customer.homepage.isEmpty() && Utility.compareDoubles(balanceK, 0) == 0) {
                infoCornerView.setVisibility(GONE);
            }
            else {
                infoCornerView.setVisibility(VISIBLE);
                // The side length is the setting divided by 2.3 and truncated: a base size of 92
                // gives 40.
                infoCornerView.getLayoutParams().height=(int)(SettingKey.INFO_CORNER_BASE_SIZE.getIntValue()/2.3);
                infoCornerView.getLayoutParams().width=(int)(SettingKey.INFO_CORNER_BASE_SIZE.getIntValue()/2.3);
            }
        }
    }

    @Override
    public final boolean isEditMode() {
        // True after setBorderVisible(true), which is also what makes reset() load the image.
        return customerImageView.getVisibility() == VISIBLE;
    }

    @Override
    public int getTransparency() {
        return this.transparency;
    }

    @Override
    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    @Override
    public final void updateLayout() {
        if(customerContext != null && customerContext.customerId != -1L) {
            // Marks the customer invisible, shows a toast, then reset() redraws the tile from the
            // changed customer.
            customerContext.setStatus(ItemStatus.INVISIBLE);

            AppUtils.showToastWithDuration(this.getContext(), R.string.txt_customerSetInvisible, 900);
            reset();
        }
    }

    @Override
    public final boolean isVisibleInEditor() {
        // Requires customerContext to be non-null; true only when both the customer and its group
        // are ACTIVE.
        return (customerContext.status == ItemStatus.ACTIVE &&
                CustomerGroup.getById(customerContext.groupId).getStatus() == ItemStatus.ACTIVE);
    }

    @Override
    public String getTypeName() {
        return "cust";
    }

    @Override
    public final void setBorderVisible(boolean visible) {
        // Only the image view's visibility changes here; reset() loads or clears the picture on
        // its next run.
        if(visible) {
            customerImageView.setVisibility(VISIBLE);
        }
        else {
            customerImageView.setVisibility(GONE);
        }
    }

    @Override
    public final void setDragEnabled(boolean selected) {
        // Only stored here; reset() applies the highlight.
        this.selected = selected;
    }

    @Override
    public final boolean isDragEnabled() {
        return this.selected;
    }
}
