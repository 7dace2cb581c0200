/*
 * Feeds a list with the receipts held in a ReceiptQuery, one row per result. When a full page was
 * loaded it adds one more row, a button that fires the supplied more listener. The query is
 * assigned from outside through the public receipts field, and while it is null the list is empty.
 * Two view types keep the rows apart: receipt rows are RelativeLayouts filled from each
 * ReceiptListItem, and the extra row is a ButtonWithScaledImage. Recycled rows are reused after
 * checking the type of the given view, so filling a row has to set every field it shows.
 */
package app.cashbox.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.log.AppLogger;
import app.model.tse.UIUtility;
import app.report.timerecords.ReceiptListItem;
import app.report.timerecords.ReceiptQuery;
import app.receipt.Receipt;
import app.settings3.SettingKey;

public final class ReceiptsSelectionAdapter extends BaseAdapter {
  /**
   * Rows for today and yesterday show only HH:mm after the label; older rows use the full date
   * pattern below.
   */
  public static final ac.DateTimeFormatter TIME_FORMAT = ac.DateTimeFormat.a("HH:mm");
  public static final ac.DateTimeFormatter DATE_TIME_FORMAT = ac.DateTimeFormat.a("dd.MM.yyyy HH:mm");

  /**
   * One instance serves every row's expand button; each button's tag carries the preview TextView
   * of its row.
   */
  public final ButtonActionListener expandListener = new ButtonActionListener(1);
  /**
   * getItemViewType and getView read this without a null check, so they rely on the list asking
   * only for positions below getCount, which is 0 while this is null.
   */
  public ReceiptQuery receipts;
  public final boolean hideImages;
  public final View.OnClickListener moreListener;

  public ReceiptsSelectionAdapter(boolean z, ReceiptsSelectionClickListener moreClickListener) {
    this.hideImages = z;
    this.moreListener = moreClickListener;
  }

  @Override // android.widget.Adapter
  public final int getCount() {
    // With rowLimit 50, exactly 50 results give 51 rows including the button, and 49 results give
    // 49 rows with no button.
    ReceiptQuery objBh = this.receipts;
    if (objBh == null) {
      return 0;
    }
    // A full page gets one extra row for the "more" button
    return (objBh.results.size() == objBh.rowLimit ? 1 : 0) + objBh.results.size();
  }

  @Override // android.widget.Adapter
  public final Object getItem(int i) {
    ReceiptQuery objBh = this.receipts;
    // The button row and any position past the results give null here, just as getItemId gives -1.
    if (objBh == null || i >= objBh.results.size()) {
      return null;
    }
    return this.receipts.results.get(i);
  }

  @Override // android.widget.Adapter
  public final long getItemId(int i) {
    ReceiptQuery objBh = this.receipts;
    if (objBh == null || i >= objBh.results.size()) {
      return -1L;
    }
    return ((ReceiptListItem) this.receipts.results.get(i)).id;
  }

  @Override // android.widget.BaseAdapter, android.widget.Adapter
  public final int getItemViewType(int i) {
    ReceiptQuery objBh = this.receipts;
    // Type 1 is returned only for position results.size() on a full page, which is the button row;
    // every other position is type 0.
    return (objBh.results.size() != objBh.rowLimit || i < this.receipts.results.size())
        ? 0
        : 1;
  }

  @Override // android.widget.Adapter
  public final View getView(int i, View view, ViewGroup viewGroup) {
    if (i < this.receipts.results.size()) {
      ReceiptListItem objD =
          (ReceiptListItem) this.receipts.results.get(i);
      // Only a RelativeLayout is reused, so a recycled button is never filled as a receipt row.
      View view2 =
          view instanceof RelativeLayout
              ? (RelativeLayout) view
              : (RelativeLayout)
                  aavax.xml.stream.a_2.b(
                      viewGroup,
                      R.layout.fragment_receipts_selection_listitem,
                      viewGroup,
                      false);
      TextView textView = (TextView) view2.findViewById(R.id.receiptNumber);
      TextView textView2 = (TextView) view2.findViewById(R.id.receiptType);
      TextView textView3 = (TextView) view2.findViewById(R.id.cashboxName);
      TextView textView4 = (TextView) view2.findViewById(R.id.receiptDateTime);
      TextView textView5 = (TextView) view2.findViewById(R.id.receiptPositions);
      TextView textView6 = (TextView) view2.findViewById(R.id.receiptAmountSum);
      TextView textView7 =
          (TextView) view2.findViewById(R.id.receiptPaymentMethod);
      ImageView imageView = (ImageView) view2.findViewById(R.id.receiptStatusIcon);
      ImageView imageView2 = (ImageView) view2.findViewById(R.id.qrcodeIcon);
      TextView textView8 = (TextView) view2.findViewById(R.id.userName);
      TextView textView9 = (TextView) view2.findViewById(R.id.customerName);
      TextView textView10 = (TextView) view2.findViewById(R.id.memoText);
      TextView textView11 = (TextView) view2.findViewById(R.id.receiptMemoText);
      TextView textView12 = (TextView) view2.findViewById(R.id.receiptRemark);
      ImageView imageView3 = (ImageView) view2.findViewById(R.id.customerImageView);
      View viewFindViewById = view2.findViewById(R.id.customerImageBox);
      View viewFindViewById2 = view2.findViewById(R.id.cancelIcon);
      TextView textView13 = (TextView) view2.findViewById(R.id.receiptPosPreview);
      ImageView imageView4 =
          (ImageView) view2.findViewById(R.id.receiptPosPreviewExpandBtn);
      String strRequireContext;
      try {
        int i2 =
            vb.j_2.d(
                    objD.receiptDateTime.B(),
                    SystemClock2.getCurrentTime().B())
                .e;
        // A result of 0 selects the today label with the time, 1 the yesterday label with the
        // time, and any other value the full dd.MM.yyyy HH:mm text.
        if (i2 == 0) {
          StringBuilder sb = new StringBuilder();
          sb.append(viewGroup.getContext().getString(R.string.lbl_today));
          sb.append(" ");
          sb.append(objD.receiptDateTime.j(TIME_FORMAT));
          strRequireContext = sb.toString();
        } else if (i2 == 1) {
          strRequireContext = viewGroup.getContext().getString(
                  R.string.lbl_yesterday) + " "
              + objD.receiptDateTime.j(TIME_FORMAT);
        } else {
          strRequireContext = objD.receiptDateTime.j(DATE_TIME_FORMAT);
        }
      } catch (Exception e) {
        // Any exception while formatting is logged, and the row shows the internal-error text
        // instead of a date.
        AppLogger.wtfException(
            "ReceiptsSelectionListViewAdapter.getView: error parsing receiptDateTime.", e);
        strRequireContext = viewGroup.getContext().getString(R.string.txt_internalError);
      }
      textView2.setText(Receipt.getTypeName(objD.receiptType));
      textView.setText(objD.receiptNumber);
      textView3.setText(objD.cashboxName);
      textView11.setText(objD.receiptMemoText);
      textView4.setText(strRequireContext);
      // For example, 3 positions give "3 " followed by the plural position abbreviation.
      textView5.setText(
          objD.posCount
              + " "
              + viewGroup.getContext()
                  .getString(R.string.lbl_receiptPosShortPlural));
      textView6.setText(
          Utility.formatRounded(objD.amountSum, 2, Utility.twoDecimalFormat)
              + " "
              + SettingKey.CURRENCY.getStringValue());
      SettingKey settingKey = SettingKey.RECEIPT_POS_PREVIEW_LINES;
      // A setting of 0 or less hides the preview and its expand button.
      if (settingKey.getIntValue() > 0) {
        textView13.setText(objD.posPreview);
        textView13.setMaxLines(settingKey.getIntValue());
        textView13.setHorizontallyScrolling(true);
        textView13.setVisibility(0);
        // The expand button appears only when the preview has more lines than the setting allows,
        // for example 3 lines with a limit of 2.
        if (Utility.countLines(textView13.getText().toString())
            > settingKey.getIntValue()) {
          imageView4.setVisibility(0);
          imageView4.setOnClickListener(this.expandListener);
          imageView4.setTag(textView13);
          // Not focusable, so the row itself still receives list item clicks.
          imageView4.setFocusable(false);
        } else {
          imageView4.setVisibility(8);
        }
      } else {
        textView13.setText("");
        textView13.setVisibility(8);
        imageView4.setVisibility(8);
      }
      if (objD.userId > 0) {
        textView8.setVisibility(0);
        textView8.setText(objD.userName);
      } else {
        textView8.setVisibility(8);
      }
      // QR state 1 shows the start icon, 2 the code icon and 101 the error icon; any other state
      // clears the image and hides the view.
      int i3 = objD.qrcodeState;
      if (i3 != 1) {
        if (i3 != 2) {
          if (i3 != 101) {
            imageView2.setImageDrawable(null);
            imageView2.setVisibility(8);
          } else {
            imageView2.setImageResource(R.drawable.qrcode_error);
            imageView2.setVisibility(0);
          }
        } else {
          imageView2.setImageResource(R.drawable.qrcode);
          imageView2.setVisibility(0);
        }
      } else {
        imageView2.setImageResource(R.drawable.qrcode_start);
        imageView2.setVisibility(0);
      }
      if (objD.customerId > 0) {
        textView9.setVisibility(0);
        StringBuilder sb2 = new StringBuilder();
        sb2.append(objD.customerFirstName);
        sb2.append(" ");
        sb2.append(objD.customerLastName);
        String str3 = objD.customerCity;
        // First name, last name and city are joined as "A B, C"; an empty or null city leaves "A
        // B".
        textView9.setText(
            sb2.append((str3 == null || str3.length() <= 0) ? "" : ", ".concat(objD.customerCity))
                .toString());
        textView10.setVisibility(0);
        textView10.setText(objD.customerMemo);
        String str4 = objD.customerImagePath;
        // No image is shown without a path or when hideImages is set; the image box is then
        // hidden.
        if (str4 == null || str4.isEmpty() || this.hideImages) {
          viewFindViewById.setVisibility(8);
        } else {
          // Loaded at 50 by 50; black and white images are tinted with the customer name's text
          // colour.
          Bitmap bitmapLoadImage = ImageHelper.loadImage(
              viewGroup.getContext(),
              objD.customerImagePath,
              50,
              50,
              true);
          imageView3.setImageBitmap(bitmapLoadImage);
          viewFindViewById.setVisibility(0);
          if (ImageHelper.isBlackAndWhite(bitmapLoadImage)) {
            imageView3.getDrawable().setTint(
                textView9.getCurrentTextColor());
          }
        }
      } else {
        textView9.setVisibility(8);
        textView10.setVisibility(8);
        viewFindViewById.setVisibility(8);
      }
      // Status 2 hides the icon, the cancel mark and the payment text. Status 3 shows the money
      // icon and the payment method, falling back to the cash label when the method is empty.
      // Status 4 shows only the cancel mark. Other values leave these views as the reused row had
      // them.
      int i4 = objD.status;
      if (i4 == 2) {
        imageView.setVisibility(8);
        viewFindViewById2.setVisibility(8);
        textView7.setVisibility(8);
        textView7.setText("");
      } else if (i4 == 3) {
        imageView.setImageResource(R.drawable.money);
        imageView.setVisibility(0);
        viewFindViewById2.setVisibility(8);
        textView7.setVisibility(0);
        textView7.setText(!objD.paymentMethod.isEmpty() ? objD.paymentMethod : viewGroup
                .getContext()
                .getString(R.string.lbl_paymentMethodCash));
      } else if (i4 == 4) {
        imageView.setVisibility(8);
        viewFindViewById2.setVisibility(0);
        textView7.setVisibility(8);
        textView7.setText("");
      }
      // Checked after the status, so a locked receipt shows the lock icon in the status slot
      // whatever its status.
      if (objD.locked != 0) {
        imageView.setImageResource(R.drawable.locked_black);
        imageView.setVisibility(0);
      }
      // An empty remark hides the field; the remark must not be null.
      if (objD.remark.isEmpty()) {
        textView12.setVisibility(8);
        return view2;
      }
      textView12.setText(objD.remark);
      textView12.setVisibility(0);
      return view2;
    }
    // The button row is built only when no button is passed in; a recycled button is returned
    // unchanged, since its text and listener are the same for every page.
    if (!(view instanceof ButtonWithScaledImage)) {
      ButtonWithScaledImage buttonWithScaledImage = new ButtonWithScaledImage(
          viewGroup.getContext(),
          null);
      buttonWithScaledImage.setBackgroundResource(
          R.drawable.background_button_transparent);
      buttonWithScaledImage.setTextAppearance(
          android.R.attr.textAppearanceLarge);
      // A minimum height of 50 dp, converted to pixels for this context.
      buttonWithScaledImage.setMinimumHeight(
          UIUtility.dpToPxWithContext(viewGroup.getContext(), 50));
      buttonWithScaledImage.setText(R.string.lbl_more);
      buttonWithScaledImage.setOnClickListener(this.moreListener);
      return buttonWithScaledImage;
    }
    return view;
  }

  @Override // android.widget.Adapter
  public final int getViewTypeCount() {
    // Matches the two values getItemViewType returns.
    return 2;
  }
}
