/*
 * One full-screen dialog class serves three unrelated screens picked by the mode field: moving
 * receipts from one user to another, editing a product variant, and showing the basic cashbox
 * settings. The generic Object and View fields hold different widgets or data in each mode, so
 * every method casts them to what its own mode stored there and only works in that mode. Receipt
 * mode builds its views in onCreate, fills the receipt list through loadReceipts and moves the
 * receipts in switchReceiptUsers. Variant mode builds its views in the constructor, fills them
 * from item in loadVariantFields and writes them back in saveVariant. Settings mode reloads values
 * in onStart and saves edited location fields in onStop.
 */
package app.cashbox.dialog;

import app.pelsavio.BackPressCallback;
import app.pelsavio.CallbackDispatcher;
import app.pelsavio.ClickListener;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.database.DBManager;
import app.group.User;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.async.ReceiptStatus;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import app.customer.Customer;
import app.misc.TaggedAdapter;
import app.model.tse.FullscreenDialog;
import app.model.tse.SimpleAlertDialog;
import app.product.ProductVariant;
import app.products.view.CheckedChangeListener;
import app.receipt.Receipt;
import app.report.PdfTextWalker;
import app.settings3.AndroidVersion;
import app.settings3.Country;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.settings4.CashboxNameClickListener;
import app.sync.ServiceSyncManager;
import app.timerecord.ViewClickHandler;
import app.ui.helpers.AppUtils;
import logging.ExceptionLogger;
import ui.peripherals.DispatchCallback;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The shared fields change meaning per mode; for example primary is the receipt in mode 0, the
 * description field in mode 1 and the cashbox ID field in mode 2.
 */
public final class ConfigurableDialog extends FullscreenDialog {
   // 0: switch the user of receipts, 1: edit a product variant, 2: basic cashbox settings
   public final int mode;
   /**
    * Mode 0: a SimpleAlertDialog that switchReceiptUsers dismisses when showing; mode 1: the
    * ProductVariant being edited; mode 2: the e-mail field.
    */
   public Object item;
   /**
    * Mode 0: the CallbackDispatcher removed from ServiceSyncManager when switching ends; mode 1:
    * the list of variants used for the uniqueness check and group names; mode 2: the phone field.
    */
   public Object secondary;
   /**
    * Mode 0: the receipt the dialog was opened for; mode 1: the description field; mode 2: the
    * read-only cashbox ID field.
    */
   public Object primary;
   /**
    * Mode 0: the ArrayList of receipts to switch, refilled in place; mode 1: the sales price
    * field; mode 2: the cashbox name field.
    */
   public Object listOrSales;
   /**
    * Mode 0: source user selector; mode 1: variant group button that shows sibling variant names;
    * mode 2: postal code field.
    */
   public TextView userFrom;
   /**
    * Mode 0: the "current receipt only" radio button; mode 1: the internal switch; mode 2: the
    * location name field.
    */
   public View internalOrCurrent;
   /**
    * Mode 0: the "receipts of a user" radio button; mode 1: the multiple-booking switch; mode 2:
    * the street field.
    */
   public View userTo;
   /**
    * Mode 0: target user selector; mode 1: the negative-booking switch; mode 2: the city field.
    */
   public View cityOrTo;
   /**
    * Mode 0: text listing the receipts; mode 1: the price-reduction switch; mode 2: the
    * registration warning text.
    */
   public View infoView;
   /**
    * Mode 0: the OK button; mode 1: the color picker; mode 2: the country field.
    */
   public View colorOrOk;

   /**
    * Creates the receipt-switch dialog (mode 0); only the data is prepared here, and all views are
    * looked up later in onCreate.
    */
   public ConfigurableDialog(Context context, Receipt receipt) {
      super(context);
      this.mode = 0;
      this.listOrSales = new ArrayList();
      this.secondary = new CallbackDispatcher(22, this);
      this.primary = receipt;
   }

   /**
    * Any mode other than 2 builds the product-variant editor right away; mode 2 leaves all view
    * setup to onCreate.
    */
   public ConfigurableDialog(Context context, int mode) {
      super(context);
      this.mode = mode;
      switch(mode) {
      case 1:
      default:
         // item and secondary start null, so loadVariantFields returns early until item holds a
         // ProductVariant, and saveVariant and validateUniqueName need both set first.
         this.item = null;
         this.secondary = null;
         // Window.FEATURE_NO_TITLE must be requested before setContentView; Android throws if a
         // window feature is requested after content is added.
         this.requestWindowFeature(1);
         this.setContentView(R.layout.fragment_productvariant_edit_dialog);
         this.primary = (EditTextWithLabel)this.findViewById(R.id.descriptionEditText);
         this.listOrSales = (EditTextWithLabel)this.findViewById(R.id.salesPriceEditText);
         // Widgets are stored through the shared TextView and View fields and cast back to their
         // real classes wherever they are used.
         this.userFrom = (TextView)((SelectionButtonWithLabel)this.findViewById(R.id.variantGroupSelectionBtn));
         this.internalOrCurrent = (View)((SwitchWithLabel)this.findViewById(R.id.isInternalSwitch));
         this.userTo = (View)((SwitchWithLabel)this.findViewById(R.id.isMultipleBookingSwitch));
         this.cityOrTo = (View)((SwitchWithLabel)this.findViewById(R.id.isNegativeBookingSwitch));
         this.infoView = (View)((SwitchWithLabel)this.findViewById(R.id.isNegativeBookingAllowsPriceReductionSwitch));
         this.colorOrOk = (View)((ColorPickerPanelView)this.findViewById(R.id.colorPicker));
         ((ButtonWithScaledImage)this.findViewById(R.id.closeButton)).setOnClickListener(new ViewClickHandler(13, this));
         ((SwitchWithLabel)this.userTo).setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
         ((SwitchWithLabel)this.cityOrTo).setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
         ((SelectionButtonWithLabel)this.userFrom).setOnClickListener(new ClickListener(this, context, 2));
         ((ColorPickerPanelView)this.colorOrOk).setOnColorChangedListener(new DispatchCallback(4, this));
         // Runs once after the switches are wired so the initial license state decides which
         // fields are shown.
         this.updateFieldVisibility();
         break;
      case 2:
         break;
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Each branch calls super.onCreate first and then sets up its own mode.
      switch(this.mode) {
      case 0:
         super.onCreate(savedInstanceState);
         // The title feature is requested before setContentView, as the setContent call would
         // otherwise make the request fail.
         this.requestWindowFeature(1);
         this.setContentView(R.layout.fragment_receipt_switch_user_dialog);
         this.internalOrCurrent = (View)((RadioButton)this.findViewById(R.id.currentReceiptOnlyRadio));
         this.userTo = (View)((RadioButton)this.findViewById(R.id.userReceiptsRadio));
         this.userFrom = (SelectionButtonWithLabel)this.findViewById(R.id.userFromSelectionBtn);
         this.cityOrTo = (SelectionButtonWithLabel)this.findViewById(R.id.userToSelectionBtn);
         this.infoView = (View)((TextView)this.findViewById(R.id.accountInfoTextView));
         this.colorOrOk = (View)((ButtonWithScaledImage)this.findViewById(R.id.okBtn));
         View cancelButton = (ButtonWithScaledImage)this.findViewById(R.id.cancelBtn);
         SelectionButtonWithLabel fromButton = (SelectionButtonWithLabel)this.userFrom;
         ArrayList users = User.getAll(false);
         // Both selectors offer the same user list and then both start on the current user, so OK
         // stays hidden until the user picks a different target.
         fromButton.setItems(EntityType.USER, users, User.getById(-1L));
         ((SelectionButtonWithLabel)this.cityOrTo).setItems(EntityType.USER, User.getAll(false), User.getById(-1L));
         ((SelectionButtonWithLabel)this.userFrom).setSelectedEntity(User.getCurrent());
         ((SelectionButtonWithLabel)this.cityOrTo).setSelectedEntity(User.getCurrent());
         Receipt receipt = (Receipt)this.primary;
         // A receipt id other than -1 allows "current receipt only": it is checked, the source
         // selector and receipt list are hidden, and the source is set to the receipt's changed
         // user; with id -1 that radio is disabled and the dialog works on all receipts of the
         // chosen source user.
         if (receipt.receiptId != -1L) {
            ((RadioButton)this.internalOrCurrent).setEnabled(true);
            ((RadioButton)this.internalOrCurrent).setChecked(true);
            ((SelectionButtonWithLabel)this.userFrom).setVisibility(8);
            ((TextView)this.infoView).setVisibility(8);
            ((SelectionButtonWithLabel)this.userFrom).setSelectedEntity(User.getById(receipt.changedUserId));
         } else {
            ((RadioButton)this.internalOrCurrent).setEnabled(false);
            ((RadioButton)this.userTo).setChecked(true);
            ((SelectionButtonWithLabel)this.userFrom).setVisibility(0);
            ((TextView)this.infoView).setVisibility(0);
            ((SelectionButtonWithLabel)this.userFrom).setSelectedEntity(User.getCurrent());
         }

         ((RadioButton)this.internalOrCurrent).setOnClickListener(new SwitchUserClickListener(this, 0));
         ((RadioButton)this.userTo).setOnClickListener(new SwitchUserClickListener(this, 1));
         ((SelectionButtonWithLabel)this.userFrom).setOnSelectionChangedListener(new PdfTextWalker(24, this));
         ((SelectionButtonWithLabel)this.cityOrTo).setOnSelectionChangedListener(new TaggedAdapter(18, this));
         ((ButtonWithScaledImage)this.colorOrOk).setOnClickListener(new SwitchUserClickListener(this, 2));
         cancelButton.setOnClickListener(new SwitchUserClickListener(this, 3));
         // Fills listOrSales from the radio choice and source user, then updates the label and the
         // OK button.
         this.loadReceipts();
         return;
      case 1:
         super.onCreate(savedInstanceState);
         // The variant layout already exists from the constructor, so mode 1 only registers a
         // back-press callback here.
         BackPressCallback backPressCallback = new BackPressCallback(21, this);
         this.getOnBackPressedDispatcher().addCallback(backPressCallback);
         return;
      default:
         // Mode 2 (basic cashbox settings) builds its view here, not in the constructor.
         super.onCreate(savedInstanceState);
         this.requestWindowFeature(1);
         this.setContentView(R.layout.fragment_basicsettings_cashbox_dialog);
         TextView warningText = (TextView)this.findViewById(R.id.warningMessageText);
         // Each requireNonNull makes a missing view id fail at once with a NullPointerException
         // instead of later in onStart or onStop.
         Objects.requireNonNull(warningText);
         this.infoView = warningText;
         EditTextWithLabel idText = (EditTextWithLabel)this.findViewById(R.id.cashboxIDText);
         Objects.requireNonNull(idText);
         this.primary = idText;
         EditTextWithLabel nameText = (EditTextWithLabel)this.findViewById(R.id.cashboxNameText);
         Objects.requireNonNull(nameText);
         this.listOrSales = nameText;
         EditTextWithLabel locationNameText = (EditTextWithLabel)this.findViewById(R.id.locationNameEditText);
         Objects.requireNonNull(locationNameText);
         this.internalOrCurrent = locationNameText;
         EditTextWithLabel streetText = (EditTextWithLabel)this.findViewById(R.id.locationStreetEditText);
         Objects.requireNonNull(streetText);
         this.userTo = streetText;
         EditTextWithLabel postalCodeText = (EditTextWithLabel)this.findViewById(R.id.locationPostalCodeEditText);
         Objects.requireNonNull(postalCodeText);
         this.userFrom = postalCodeText;
         EditTextWithLabel cityText = (EditTextWithLabel)this.findViewById(R.id.locationCityEditText);
         Objects.requireNonNull(cityText);
         this.cityOrTo = cityText;
         EditTextWithLabel countryText = (EditTextWithLabel)this.findViewById(R.id.locationCountryEditText);
         Objects.requireNonNull(countryText);
         this.colorOrOk = countryText;
         EditTextWithLabel emailText = (EditTextWithLabel)this.findViewById(R.id.locationEMailEditText);
         Objects.requireNonNull(emailText);
         this.item = emailText;
         EditTextWithLabel phoneText = (EditTextWithLabel)this.findViewById(R.id.locationPhoneNumberEditText);
         Objects.requireNonNull(phoneText);
         this.secondary = phoneText;
         ButtonWithScaledImage closeButton = (ButtonWithScaledImage)this.findViewById(R.id.closeBtn);
         Objects.requireNonNull(closeButton);
         ((EditTextWithLabel)this.primary).setIsReadonly(true);
         ((EditTextWithLabel)this.listOrSales).setClickable(true);
         ((EditTextWithLabel)this.listOrSales).setIsReadonly(true);
         ((EditTextWithLabel)this.listOrSales).setOnClickListener(new CashboxNameClickListener(this, 0));
         // The ID stays read-only, and the name is changed only through its click listener, never
         // by typing.
         closeButton.setOnClickListener(new CashboxNameClickListener(this, 1));
         return;
      }
   }

   @Override
   public void onStart() {
      // In mode 2 the settings are reloaded each time the dialog starts, after super.onStart.
      if (this.mode == 2) {
         super.onStart();
         this.loadCashboxInfo();
      } else {
         super.onStart();
      }

   }

   @Override
   public void onStop() {
      // In mode 2 edited location fields are saved whenever the dialog stops, so every way of
      // closing it keeps the edits.
      if (this.mode == 2) {
         super.onStop();
         this.saveCashboxLocation();
      } else {
         super.onStop();
      }

   }

   /**
    * Pads both texts with a space on each side and rejects the item if either padded text contains
    * the other, so the check works on whole words. Example: "Large" against "Extra Large" gives "
    * Large " inside " Extra Large ", which fails; "Large" against "Larger" passes because " Large
    * " is not in " Larger ". Uses the text stored on item, not the description field, and returns
    * true for an empty list.
    */
   public static boolean validateUniqueName(ConfigurableDialog dialog) {
      StringBuilder builder = new StringBuilder(" ");
      String text = ((ProductVariant)dialog.item).getText();
      String trimmed = text.trim();
      builder.append(trimmed);
      builder.append(" ");
      String paddedText = builder.toString();
      // secondary must hold the variant list here; the loop compares item with every other entry.
      Iterator iterator = ((List<ProductVariant>) dialog.secondary).iterator();

      while(true) {
         ProductVariant variant;
         do {
            if (!iterator.hasNext()) {
               return true;
            }

            variant = (ProductVariant)iterator.next();
         } while((ProductVariant)dialog.item == variant);

         builder = new StringBuilder(" ");
         builder.append(variant.getText().trim());
         builder.append(" ");
         String otherText = builder.toString();
         if (paddedText.contains(otherText) || otherText.contains(paddedText)) {
            // The error text fills $1 with this variant's text and $2 with the clashing one, and
            // the method stops at the first clash.
            AppUtils.showErrorDialog(dialog.getContext(), dialog.getContext().getString(R.string.txt_productVarianttextNotUnique).replace("$1", paddedText.trim()).replace("$2", otherText.trim()));
            return false;
         }
      }
   }

   /**
    * Copies the editor fields back into item, setting changed only where a value differs.
    */
   public static void saveVariant(ConfigurableDialog dialog) {
      ProductVariant variant = (ProductVariant)dialog.item;
      String text = ((EditTextWithLabel)dialog.primary).getText().toString();
      // Normalises whitespace in order. Example: "  a  \n\n  b" becomes "  a  \n\nb" (spaces after
      // newlines removed), then "a  \n\nb" (leading spaces removed from the start only), then "a
      // \nb" (repeated newlines merged), then "a \nb" (runs of spaces merged).
      text = text.replaceAll("\n *", "\n");
      text = text.replaceAll("^ *", "");
      text = text.replaceAll("\n+", "\n");
      text = text.replaceAll(" +", " ");
      String cleanedText;
      // replaceAll never returns null, so cleanedText is always the normalised text.
      if (text != null) {
         cleanedText = text;
      } else {
         cleanedText = "";
      }

      // Each field below sets changed only when its value really changes, so saving an untouched
      // dialog leaves changed as it was.
      if (!cleanedText.equals(variant.name)) {
         variant.name = cleanedText;
         variant.changed = true;
      }

      ProductVariant current = (ProductVariant)dialog.item;
      // The price text is parsed with 0.0 as the second argument, and the stored price changes
      // only when Utility.compare reports a difference.
      double price = Utility.parseDouble(((EditTextWithLabel)dialog.listOrSales).getText().toString(), 0.0);
      if (Utility.compare(current.price, price) != 0) {
         current.price = price;
         current.changed = true;
      }

      current = (ProductVariant)dialog.item;
      boolean checked = ((SwitchWithLabel)dialog.internalOrCurrent).isChecked(true);
      if (current.special != checked) {
         current.special = checked;
         current.changed = true;
      }

      current = (ProductVariant)dialog.item;
      checked = ((SwitchWithLabel)dialog.userTo).isChecked(true);
      if (current.exempt != checked) {
         current.exempt = checked;
         current.changed = true;
      }

      current = (ProductVariant)dialog.item;
      checked = ((SwitchWithLabel)dialog.cityOrTo).isChecked(true);
      if (current.visible != checked) {
         current.visible = checked;
         current.changed = true;
      }

      current = (ProductVariant)dialog.item;
      ColorPickerPanelView colorPicker = (ColorPickerPanelView)dialog.colorOrOk;
      // Unlike the other fields, the color is written on every save with no comparison here, after
      // the picker's colorChanged flag is cleared.
      colorPicker.colorChanged = false;
      current.setColor(ColorPickerPanelView.formatColor(colorPicker.color));
      current = (ProductVariant)dialog.item;
      checked = ((SwitchWithLabel)dialog.infoView).isChecked(true);
      if (current.enabled != checked) {
         current.enabled = checked;
         current.changed = true;
      }

   }

   /**
    * Shows or hides variant fields by license. With a licensed count of 2 or 3 and a license
    * version of at least 3.4, every field is shown, negative booking only while multiple booking
    * is on, and price reduction only while both are on. With count 2 or 3 and an older version,
    * only the internal switch stays visible. For any other count, visibility is left as it is.
    * Visibility values are View.VISIBLE (0), View.GONE (8) and View.INVISIBLE (4).
    */
   public void updateFieldVisibility() {
      ColorPickerPanelView colorPicker = (ColorPickerPanelView)this.colorOrOk;
      SwitchWithLabel internalSwitch = (SwitchWithLabel)this.internalOrCurrent;
      SelectionButtonWithLabel groupButton = (SelectionButtonWithLabel)this.userFrom;
      EditTextWithLabel priceText = (EditTextWithLabel)this.listOrSales;
      SwitchWithLabel priceReductionSwitch = (SwitchWithLabel)this.infoView;
      SwitchWithLabel negativeBookingSwitch = (SwitchWithLabel)this.cityOrTo;
      SwitchWithLabel multipleBookingSwitch = (SwitchWithLabel)this.userTo;
      int licensedCount = LicenseManager.getLicensedCount();
      // Example: count 3 and version 3.4, with multiple booking on and negative booking off, shows
      // negative booking and hides price reduction.
      if ((licensedCount == 2 || licensedCount == 3) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
         priceText.setVisibility(0);
         groupButton.setVisibility(0);
         internalSwitch.setVisibility(0);
         multipleBookingSwitch.setVisibility(0);
         if (multipleBookingSwitch.isChecked(false)) {
            negativeBookingSwitch.setVisibility(0);
         } else {
            negativeBookingSwitch.setVisibility(8);
         }

         colorPicker.setVisibility(0);
         if (multipleBookingSwitch.isChecked(false) && negativeBookingSwitch.isChecked(false)) {
            priceReductionSwitch.setVisibility(0);
            return;
         }

         priceReductionSwitch.setVisibility(8);
      } else {
         // The count is read again; when it is neither 2 nor 3, the fields keep their visibility.
         licensedCount = LicenseManager.getLicensedCount();
         if (licensedCount != 2 && licensedCount != 3) {
            return;
         }

         priceText.setVisibility(8);
         groupButton.setVisibility(8);
         internalSwitch.setVisibility(0);
         multipleBookingSwitch.setVisibility(8);
         negativeBookingSwitch.setVisibility(8);
         colorPicker.setVisibility(8);
         priceReductionSwitch.setVisibility(8);
      }

   }

   /**
    * Fills the editor from item; it has no effect while item is null.
    */
   public void loadVariantFields() {
      ColorPickerPanelView colorPicker = (ColorPickerPanelView)this.colorOrOk;
      EditTextWithLabel priceText = (EditTextWithLabel)this.listOrSales;
      ProductVariant variant = (ProductVariant)this.item;
      if (variant == null) {
         return;
      } else {
         String text = variant.getText();
         ((EditTextWithLabel)this.primary).setValue(text, true);
         text = Utility.formatRounded(((ProductVariant)this.item).price, 6, Utility.DEFAULT_FORMAT);
         priceText.setValue(text, true);
         priceText.setSuffixText(SettingKey.CURRENCY.getString());
         ((SwitchWithLabel)this.internalOrCurrent).setChecked(((ProductVariant)this.item).special, true);
         ((SwitchWithLabel)this.userTo).setChecked(((ProductVariant)this.item).exempt, true);
         ((SwitchWithLabel)this.cityOrTo).setChecked(((ProductVariant)this.item).visible, true);
         ((SwitchWithLabel)this.infoView).setChecked(((ProductVariant)this.item).enabled, true);
         colorPicker.setColor(ColorPickerPanelView.parseColor(((ProductVariant)this.item).getColor()));
         colorPicker.setColorString(((ProductVariant)this.item).getColor());
         // The price label depends on the tax handling mode: 1 appends the "inclusive" and VAT
         // texts, 2 appends the "additionally" and VAT texts, and any other value uses the plain
         // sales price label.
         int vatMode = AppUtils.getTaxHandlingMode();
         StringBuilder builder;
         if (vatMode != 1) {
            if (vatMode != 2) {
               priceText.setLabel(DbUtility.getString(DbUtility.context, R.string.lbl_productSalesPrice));
            } else {
               builder = new StringBuilder();
               ExceptionLogger.appendString(DbUtility.context, R.string.lbl_productSalesPrice, builder, " ");
               ExceptionLogger.appendString(DbUtility.context, R.string.lbl_additionally, builder, " ");
               builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_VAT));
               priceText.setLabel(builder.toString());
            }
         } else {
            builder = new StringBuilder();
            ExceptionLogger.appendString(DbUtility.context, R.string.lbl_productSalesPrice, builder, " ");
            ExceptionLogger.appendString(DbUtility.context, R.string.lbl_inclusive, builder, " ");
            builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_VAT));
            priceText.setLabel(builder.toString());
         }

         // The group button shows an empty text when secondary is null.
         text = "";
         List variants = (List)this.secondary;
         if (variants != null) {
            String names = "";
            Iterator iterator = variants.iterator();

            // collects the other variants of the same variant group
            while(iterator.hasNext()) {
               ProductVariant other = (ProductVariant)iterator.next();
               // Variants at position -1 are never listed. Example: item at position 2 with others
               // A(2), B(-1) and C(2) gives "A, C".
               if (other.position != -1) {
                  ProductVariant current = (ProductVariant)this.item;
                  // Compares by identity so the edited variant does not list itself.
                  if (other.position == current.position && other != current) {
                     StringBuilder nameBuilder = new StringBuilder();
                     nameBuilder.append(names);
                     // A comma goes only before the second and later names.
                     nameBuilder.append(names.length() > 0 ? ", " : "");
                     nameBuilder.append(other.getText());
                     names = nameBuilder.toString();
                  }
               }
            }

            text = names;
         }

         ((SelectionButtonWithLabel)this.userFrom).setText(text);
         return;
      }
   }

   /**
    * Moves each receipt in listOrSales to the target user if it is not closing and either its
    * status is not OPEN or its "req_ui" value is 3. Switched receipts leave the list. Other
    * receipts stay for a later call when sync is enabled; when sync is off they are dropped and
    * counted in removedCount. The dialog finishes only when the list is empty or its size equals
    * removedCount.
    */
   public void switchReceiptUsers() {
      ArrayList receipts = (ArrayList)this.listOrSales;
      Iterator iterator = receipts.iterator();
      int removedCount = 0;
      int switchedCount = 0;

      while(iterator.hasNext()) {
         Receipt receipt = (Receipt)iterator.next();
         if (!receipt.closingStatus && (receipt.status != ReceiptStatus.OPEN || receipt.getIntValue("req_ui") == 3)) {
            AppLogger.info("Command_ReceiptSwitchUser.performUserSwitchInternal: change user of receipt " + receipt.getReceiptNumber());
            // changeUser is called only when the target user differs from the receipt's changed
            // user.
            if (receipt.changedUserId != ((SelectionButtonWithLabel)this.cityOrTo).getSelectedEntity(true).getId()) {
               receipt.changeUser(((SelectionButtonWithLabel)this.cityOrTo).getSelectedEntity(true).getId());
            }

            // The dialog's own receipt is not saved here, while every other switched receipt is.
            if (receipt != (Receipt)this.primary) {
               receipt.save();
            }

            ++switchedCount;
            iterator.remove();
         } else if (ServiceSyncManager.isSyncEnabled()) {
            AppLogger.warn("Command_ReceiptSwitchUser.performUserSwitchInternal: skip receipt " + receipt.getReceiptNumber() + ". Wait for next server round trip...");
         } else {
            AppLogger.warn("Command_ReceiptSwitchUser.performUserSwitchInternal: remove receipt " + receipt.getReceiptNumber() + ". It will never get a lock, because sync is disabled!");
            ++removedCount;
            iterator.remove();
         }
      }

      // One flush after the loop, then the label shows the receipts still waiting.
      DBManager.flush();
      this.updateReceiptsLabel();
      // Example: three receipts, two switched and one skipped with sync on, leaves size 1 and
      // removedCount 0, so the method returns and the dialog stays open.
      if (receipts.size() != 0 && receipts.size() != removedCount) {
         return;
      }

      // Ending the switch unregisters the dispatcher and closes the wait dialog if it is still
      // showing.
      ServiceSyncManager.removeListener(this.getOwnerActivity2(), (CallbackDispatcher)this.secondary);
      SimpleAlertDialog waitDialog = (SimpleAlertDialog)this.item;
      if (waitDialog != null && waitDialog.isShowing()) {
         ((SimpleAlertDialog)this.item).dismiss();
      }

      String message = "";
      if (switchedCount > 0) {
         // The success text fills $1 with the switched count, $2 with the source user label and $3
         // with the target user label.
         message = "" + this.getContext().getString(R.string.lbl_receiptSwitchUserSuccess).replace("$1", Integer.toString(switchedCount)).replace("$2", ((SelectionButtonWithLabel)this.userFrom).getSelectedEntity(true).getLabel()).replace("$3", ((SelectionButtonWithLabel)this.cityOrTo).getSelectedEntity(true).getLabel());
      }

      if (removedCount > 0) {
         // The error text with the dropped count is appended after any success text.
         StringBuilder builder = aavax.xml.stream.a_2.n(message);
         builder.append(this.getContext().getString(R.string.lbl_receiptSwitchUserError).replace("$1", Integer.toString(removedCount)));
         message = builder.toString();
      }

      // A short toast of 2500 is shown only when nothing was dropped; otherwise the combined text
      // goes to an error dialog.
      if (removedCount == 0) {
         AppUtils.showToast(this.getContext(), message, 2500);
      } else {
         AppUtils.showErrorDialog(this.getContext(), message);
      }

      this.dismiss();
   }

   /**
    * Saves only the location fields that have pendingUserEdit set, then flushes once; ID, name and
    * country are never saved here.
    */
   public void saveCashboxLocation() {
      EditTextWithLabel field = (EditTextWithLabel)this.internalOrCurrent;
      if (field.pendingUserEdit) {
         CommonUtils.saveLabelText(field, true, SettingKey.CASHBOX_LOCATION_NAME, true);
      }

      field = (EditTextWithLabel)this.userTo;
      if (field.pendingUserEdit) {
         CommonUtils.saveLabelText(field, true, SettingKey.CASHBOX_LOCATION_STREET, true);
      }

      field = (EditTextWithLabel)this.userFrom;
      if (field.pendingUserEdit) {
         CommonUtils.saveLabelText(field, true, SettingKey.CASHBOX_LOCATION_POSTALCODE, true);
      }

      field = (EditTextWithLabel)this.cityOrTo;
      if (field.pendingUserEdit) {
         CommonUtils.saveLabelText(field, true, SettingKey.CASHBOX_LOCATION_CITY, true);
      }

      field = (EditTextWithLabel)this.item;
      if (field.pendingUserEdit) {
         CommonUtils.saveLabelText(field, true, SettingKey.CASHBOX_LOCATION_EMAIL, true);
      }

      field = (EditTextWithLabel)this.secondary;
      if (field.pendingUserEdit) {
         CommonUtils.saveLabelText(field, true, SettingKey.CASHBOX_LOCATION_PHONE_NUMBER, true);
      }

      DBManager.flush();
   }

   /**
    * Builds "count Receipts: #n (customer), ...". Customer names longer than 12 characters are cut
    * to 9 plus "...", so "Wholesale Customer" becomes "Wholesale..."; a 12-character name is kept
    * whole. An empty list gives only "0" and the receipts label.
    */
   public void updateReceiptsLabel() {
      StringBuilder builder = new StringBuilder();
      ArrayList receipts = (ArrayList)this.listOrSales;
      if (receipts.size() == 0) {
         builder.append(receipts.size());
         builder.append(" ");
         builder.append(this.getContext().getString(R.string.lbl_receipts));
      } else {
         builder.append(receipts.size());
         builder.append(" ");
         builder.append(this.getContext().getString(R.string.lbl_receipts));
         builder.append(": ");
         int listStart = builder.length();
         Iterator iterator = receipts.iterator();

         while(iterator.hasNext()) {
            Receipt receipt = (Receipt)iterator.next();
            // listStart marks where the list begins, so a separator goes only before the second
            // and later entries.
            if (builder.length() > listStart) {
               builder.append(", ");
            }

            builder.append("#");
            builder.append(receipt.getReceiptNumber());
            // Customer id -1 means no customer, and then no name is appended.
            if (receipt.customerId != -1L) {
               builder.append(" (");
               String name = Customer.findById(receipt.customerId).getName();
               if (name.length() > 12) {
                  builder.append(name.substring(0, 9));
                  builder.append("...");
               } else {
                  builder.append(name);
               }

               builder.append(")");
            }
         }
      }

      ((TextView)this.infoView).setText(builder.toString());
   }

   /**
    * Either takes just the dialog's receipt or queries the Receipts table for ids of the selected
    * source user with ReceiptStatus.OPEN and ClosingStatus=0, in ascending ReceiptID order,
    * loading each with Receipt.getById. A null id column is passed on as -1.
    */
   public void loadReceipts() {
      ArrayList receipts = (ArrayList)this.listOrSales;
      if (((RadioButton)this.internalOrCurrent).isChecked()) {
         receipts.clear();
         receipts.add((Receipt)this.primary);
      } else {
         long userId = ((SelectionButtonWithLabel)this.userFrom).getSelectedEntity(false).getId();
         String[] columns = Receipt.COLUMNS;
         ArrayList loaded = new ArrayList();
         DBManager.flush();
         String[] selectedColumns = new String[1];
         selectedColumns[0] = "ReceiptID";
         columns = selectedColumns;
         String condition = aavax.xml.stream.a_2.m(userId, "ChangedUserID=", " AND ReceiptStatusID=").toString();
         String selection = ExceptionLogger.concat(condition, ReceiptStatus.OPEN, " AND ClosingStatus=0");
         Cursor cursor = CashboxDbHelper.getDatabase(false).query("Receipts", columns, selection, (String[])null, (String)null, (String)null, "ReceiptID ASC");
         // An empty result skips the loop and leaves the list empty.
         if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
               long receiptId;
               if (cursor.isNull(0)) {
                  receiptId = -1L;
               } else {
                  receiptId = cursor.getLong(0);
               }

               loaded.add(Receipt.getById(receiptId));
               cursor.moveToNext();
            }
         }

         cursor.close();
         // The list is cleared and refilled in place, so the object stored in listOrSales stays
         // the same one that switchReceiptUsers reads.
         receipts.clear();
         receipts.addAll(loaded);
      }

      this.updateReceiptsLabel();
      // OK is shown only when source and target users differ and at least one receipt is listed;
      // otherwise it is INVISIBLE, which keeps its layout space.
      if (((SelectionButtonWithLabel)this.userFrom).getSelectedEntity(false).getId() != ((SelectionButtonWithLabel)this.cityOrTo).getSelectedEntity(false).getId() && receipts.size() != 0) {
         ((ButtonWithScaledImage)this.colorOrOk).setVisibility(0);
      } else {
         ((ButtonWithScaledImage)this.colorOrOk).setVisibility(4);
      }

   }

   /**
    * Fills the fields from the stored settings, with the country shown as the current country's
    * display name. After a successful registration, non-empty fields become read-only, the name
    * field is also made non-clickable and disabled so its click listener no longer reacts, the
    * country is always locked, and the warning shows the state text. Otherwise the warning is
    * hidden.
    */
   public void loadCashboxInfo() {
      ((EditTextWithLabel)this.primary).setValue(Long.toString(SettingKey.CASHBOX_ID.getLong()), true);
      ((EditTextWithLabel)this.listOrSales).setValue(SettingKey.CASHBOX_NAME.getString(), true);
      ((EditTextWithLabel)this.internalOrCurrent).setValue(SettingKey.CASHBOX_LOCATION_NAME.getString(), true);
      ((EditTextWithLabel)this.userTo).setValue(SettingKey.CASHBOX_LOCATION_STREET.getString(), true);
      ((EditTextWithLabel)this.userFrom).setValue(SettingKey.CASHBOX_LOCATION_POSTALCODE.getString(), true);
      ((EditTextWithLabel)this.cityOrTo).setValue(SettingKey.CASHBOX_LOCATION_CITY.getString(), true);
      ((EditTextWithLabel)this.item).setValue(SettingKey.CASHBOX_LOCATION_EMAIL.getString(), true);
      ((EditTextWithLabel)this.secondary).setValue(SettingKey.CASHBOX_LOCATION_PHONE_NUMBER.getString(), true);
      ((EditTextWithLabel)this.colorOrOk).setValue(Country.getCurrent().getDisplayName(this.getContext()), true);
      // The registration state controls both locking and the warning text.
      Message2 state = CashboxUtils.getInstance().getRegistrationState();
      if (state.isSuccess()) {
         if (((EditTextWithLabel)this.listOrSales).getText() != null && ((EditTextWithLabel)this.listOrSales).getText().length() > 0) {
            ((EditTextWithLabel)this.listOrSales).setClickable(false);
            ((EditTextWithLabel)this.listOrSales).setEnabled(false);
            ((EditTextWithLabel)this.listOrSales).setIsReadonly(true);
         }

         if (((EditTextWithLabel)this.internalOrCurrent).getText() != null && ((EditTextWithLabel)this.internalOrCurrent).getText().length() > 0) {
            ((EditTextWithLabel)this.internalOrCurrent).setIsReadonly(true);
         }

         if (((EditTextWithLabel)this.userTo).getText() != null && ((EditTextWithLabel)this.userTo).getText().length() > 0) {
            ((EditTextWithLabel)this.userTo).setIsReadonly(true);
         }

         if (((EditTextWithLabel)this.userFrom).getText() != null && ((EditTextWithLabel)this.userFrom).getText().length() > 0) {
            ((EditTextWithLabel)this.userFrom).setIsReadonly(true);
         }

         if (((EditTextWithLabel)this.cityOrTo).getText() != null && ((EditTextWithLabel)this.cityOrTo).getText().length() > 0) {
            ((EditTextWithLabel)this.cityOrTo).setIsReadonly(true);
         }

         if (((EditTextWithLabel)this.item).getText().length() > 0) {
            ((EditTextWithLabel)this.item).setIsReadonly(true);
         }

         if (((EditTextWithLabel)this.secondary).getText().length() > 0) {
            ((EditTextWithLabel)this.secondary).setIsReadonly(true);
         }

         ((EditTextWithLabel)this.colorOrOk).setIsReadonly(true);
         ((TextView)this.infoView).setVisibility(0);
         ((TextView)this.infoView).setText(state.text);
      } else {
         ((TextView)this.infoView).setVisibility(8);
      }

   }
}
