/*
 * Builds a numeric keypad from one of several inflated layouts chosen by an integer layout code,
 * wires every key to one shared click listener and tags each key with the key events it should
 * produce. rebuild() is the central step: the constructor and setLayout() call it, and it inflates
 * the views, looks up the buttons, then sets tags, visibility, label, text size and colours in
 * that order. Tag text, visibility and colours come from SettingKey values, and while the view is
 * attached to a window it registers change listeners on those settings and removes them on detach.
 * The size, text and label setters change the current buttons directly and also store their values
 * so that a later rebuild reapplies them.
 */
package app.notification;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.pelsavio.ViewActionListener;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.log.AppLogger;
import app.model.tse.UIUtility;
import app.resources.styles.StyleAttrIds;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.commonslib.view.ButtonAutoRepeat;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

/**
 * Button fields are null until rebuild() runs and are replaced by new view instances on every
 * rebuild, so a button reference kept from before a layout change points at a view no longer in
 * this keypad.
 */
public final class CashboxKeyboard extends LinearLayout {
   /**
    * The delete key is the only auto-repeat button and is wired through
    * setOnAutoRepeatClickListener rather than setOnClickListener.
    */
   public ButtonAutoRepeat deleteButton;
   public ButtonWithScaledImage commaButton;
   public ButtonWithScaledImage bookButton;
   public ButtonWithScaledImage number1Button;
   public ButtonWithScaledImage number2Button;
   public ButtonWithScaledImage number3Button;
   public ButtonWithScaledImage number4Button;
   public ButtonWithScaledImage number5Button;
   public ButtonWithScaledImage number6Button;
   public ButtonWithScaledImage number7Button;
   public ButtonWithScaledImage number8Button;
   public ButtonWithScaledImage number9Button;
   public ButtonWithScaledImage number0Button;
   public ButtonWithScaledImage quantityButton;
   public ButtonWithScaledImage discountButton;
   public ButtonWithScaledImage priceButton;

   public ButtonWithScaledImage customerButton;
   public ButtonWithScaledImage minusButton;

   /**
    * Stored so that rebuild() can reapply it to freshly inflated buttons; it stays 14 until
    * setTextSize() is called.
    */
   public float textSize = 14.0f;


   /**
    * Read by rebuild(), updateButtonVisibility() and setSizePercentage(). Codes 10, 11, 12, 20, 21
    * and 22 are matched explicitly; any other code inflates the block layout, hides optional keys
    * with GONE and gets no padding change.
    */
   public int layout;
   /**
    * Holds the last clamped value in the range 0 to 100; it starts at 100, which means no padding,
    * so a first call with 100 changes nothing.
    */
   public int sizePercentage = 100;
   /**
    * Null keeps whatever label the inflated layout gives the price key; otherwise rebuild() writes
    * this text back after inflating.
    */
   public CharSequence priceBtnLabel = null;
   public KeyboardEventListener eventListener = null;


   /**
    * A single listener instance is shared by all eighteen keys.
    */
   public final ViewActionListener clickListener = new ViewActionListener(7, this);
   /**
    * The dispatchers are final so that onDetachedFromWindow() removes exactly the instances
    * onAttachedToWindow() added; each one is bound to this view with its own index.
    */
   public final ActionDispatcher customerDelimiterListener = new ActionDispatcher(this, 0);
   public final ActionDispatcher enterListener = new ActionDispatcher(this, 1);
   public final ActionDispatcher configListener = new ActionDispatcher(this, 2);

   /**
    * Stores on each key the event sequence that Utility.createKeyEvents builds from a string, so
    * it must run after rebuild() has looked the buttons up. Digit keys use their own label text
    * and comma and minus use fixed strings. The customer, quantity, discount and price keys use
    * the current delimiter settings, so their tags stay stale after a delimiter change until this
    * runs again.
    */
   public final void updateButtonTags() {
      this.number0Button.setTag(Utility.createKeyEvents(this.number0Button.getText().toString(), false));
      this.number1Button.setTag(Utility.createKeyEvents(this.number1Button.getText().toString(), false));
      this.number2Button.setTag(Utility.createKeyEvents(this.number2Button.getText().toString(), false));
      this.number3Button.setTag(Utility.createKeyEvents(this.number3Button.getText().toString(), false));
      this.number4Button.setTag(Utility.createKeyEvents(this.number4Button.getText().toString(), false));
      this.number5Button.setTag(Utility.createKeyEvents(this.number5Button.getText().toString(), false));
      this.number6Button.setTag(Utility.createKeyEvents(this.number6Button.getText().toString(), false));
      this.number7Button.setTag(Utility.createKeyEvents(this.number7Button.getText().toString(), false));
      this.number8Button.setTag(Utility.createKeyEvents(this.number8Button.getText().toString(), false));
      this.number9Button.setTag(Utility.createKeyEvents(this.number9Button.getText().toString(), false));
      this.commaButton.setTag(Utility.createKeyEvents(",", false));
      this.minusButton.setTag(Utility.createKeyEvents("-", false));
      // The delete and book keys are tagged from fixed integer codes through createKeyPressEvents
      // instead of from text.
      this.deleteButton.setTag(Utility.createKeyPressEvents(67));
      // The customer key is the only one that passes true as the second argument.
      this.customerButton.setTag(Utility.createKeyEvents(SettingKey.KEYBOARD_DELIMITER_CUSTOMER.getString(), true));
      this.quantityButton.setTag(Utility.createKeyEvents(SettingKey.KEYBOARD_DELIMITER_QUANTITY.getString(), false));
      this.discountButton.setTag(Utility.createKeyEvents(SettingKey.KEYBOARD_DELIMITER_DISCOUNT.getString(), false));
      this.priceButton.setTag(Utility.createKeyEvents(SettingKey.KEYBOARD_DELIMITER_PRICE.getString(), false));
      this.bookButton.setTag(Utility.createKeyPressEvents(66));


   }

   /**
    * Shows or hides the four optional keys according to their KEYBOARD_ENTER_* settings. Layouts
    * 11 and 21 hide with INVISIBLE, which keeps the hidden key's space so the other keys stay in
    * place. Every other layout uses GONE, which removes that space and lets the remaining keys
    * take it.
    */
   public final void updateButtonVisibility() {
      // The customer key needs both its enter setting and a non-zero CUSTOMER_HANDLING value; for
      // example, KEYBOARD_ENTER_CUSTOMER true with CUSTOMER_HANDLING 0 still hides it.
      boolean hasCustomers = SettingKey.CUSTOMER_HANDLING.getInt() != 0;
      switch(this.layout) {
         case 11:
         case 21:
            this.customerButton.setVisibility(SettingKey.KEYBOARD_ENTER_CUSTOMER.getBoolean() && hasCustomers?VISIBLE:INVISIBLE);
            this.quantityButton.setVisibility(SettingKey.KEYBOARD_ENTER_QUANTITY.getBoolean()?VISIBLE:INVISIBLE);
            this.discountButton.setVisibility(SettingKey.KEYBOARD_ENTER_DISCOUNT.getBoolean()?VISIBLE:INVISIBLE);
            this.priceButton.setVisibility(SettingKey.KEYBOARD_ENTER_PRICE.getBoolean()?VISIBLE:INVISIBLE);
            break;
         default:
            this.customerButton.setVisibility(SettingKey.KEYBOARD_ENTER_CUSTOMER.getBoolean() && hasCustomers?VISIBLE:GONE);
            this.quantityButton.setVisibility(SettingKey.KEYBOARD_ENTER_QUANTITY.getBoolean()?VISIBLE:GONE);
            this.discountButton.setVisibility(SettingKey.KEYBOARD_ENTER_DISCOUNT.getBoolean()?VISIBLE:GONE);
            this.priceButton.setVisibility(SettingKey.KEYBOARD_ENTER_PRICE.getBoolean()?VISIBLE:GONE);
      }

   }

   /**
    * Applies a background tint, a text colour and, for keys with icons, a drawable tint per key
    * group from the multi-line KEYBOARD_CONFIG setting. A null config, or one made only of
    * whitespace, changes nothing, so an empty setting leaves the inflated colours untouched.
    */
   public final void applyButtonColors() {
      String config = SettingKey.KEYBOARD_CONFIG.getString();
      if(config != null) {
         int offset = 0;

         int codePoint;
         // only parse a config that is not blank
         for(int length = config.length(); offset < length; offset += Character.charCount(codePoint)) {
            codePoint = config.codePointAt(offset);
            // The first non-whitespace code point enters a branch that parses the whole config
            // once and always returns, so the outer scan never moves past it.
            if(!Character.isWhitespace(codePoint)) {
               try {
                  // each line holds "background color;text color;image" for one button group
                  String[] lines = config.split("\n");

                  // The line's position, not its content, picks the group, and blank lines still
                  // use up a position. For example, "A;B", then an empty line, then "C" gives the
                  // digits A and B, leaves comma and minus unchanged, and gives delete background
                  // C with the default text colour.
                  for(int i = 0; i < lines.length; ++i) {
                     String line = lines[i];
                     if(line != null) {
                        int lineOffset = 0;

                        int lineCodePoint;
                        // The same blank check is applied to each line, so a line of only
                        // whitespace is skipped. The break after the switch ends the scan at the
                        // first non-whitespace character, so each line is applied once.
                        for(int lineLength = line.length(); lineOffset < lineLength; lineOffset += Character.charCount(lineCodePoint)) {
                           lineCodePoint = line.codePointAt(lineOffset);
                           if(!Character.isWhitespace(lineCodePoint)) {
                              // Missing fields fall back to defaults, so a line holding only a
                              // background value gets the default text colour and no image.
                              String[] parts = lines[i].split(";");
                              int backgroundColor;
                              if(parts.length > 0) {
                                 backgroundColor = Utility.parseColorOrDefault(-16777216, parts[0]);
                              } else {
                                 backgroundColor = -16777216;
                              }

                              ColorStateList backgroundTint = ColorStateList.valueOf(backgroundColor);

                              int textColor;
                              if(parts.length > 1) {
                                 textColor = Utility.parseColorOrDefault(-1, parts[1]);
                              } else {
                                 textColor = -1;
                              }

                              Bitmap bitmap = null;
                              if(parts.length > 2) {
                                 bitmap = ImageHelper.loadImage(this.getContext(), parts[2], -1, -1, true);
                              }

                              BitmapDrawable drawable = null;
                              if(bitmap != null) {
                                 drawable = new BitmapDrawable(this.getContext().getResources(), bitmap);
                              }

                              // Positions map to groups as follows: 1 digits, 2 comma and minus, 3
                              // delete, 4 discount, 5 customer, 6 quantity, 7 price, 8 book. Lines
                              // after the eighth are still parsed but change no key.
                              switch(i + 1) {
                                 case 1:
                                    this.number0Button.setBackgroundTintList(backgroundTint);
                                    this.number1Button.setBackgroundTintList(backgroundTint);
                                    this.number2Button.setBackgroundTintList(backgroundTint);
                                    this.number3Button.setBackgroundTintList(backgroundTint);
                                    this.number4Button.setBackgroundTintList(backgroundTint);
                                    this.number5Button.setBackgroundTintList(backgroundTint);
                                    this.number6Button.setBackgroundTintList(backgroundTint);
                                    this.number7Button.setBackgroundTintList(backgroundTint);
                                    this.number8Button.setBackgroundTintList(backgroundTint);
                                    this.number9Button.setBackgroundTintList(backgroundTint);
                                    this.number0Button.setTextColor(textColor);
                                    this.number1Button.setTextColor(textColor);
                                    this.number2Button.setTextColor(textColor);
                                    this.number3Button.setTextColor(textColor);
                                    this.number4Button.setTextColor(textColor);
                                    this.number5Button.setTextColor(textColor);
                                    this.number6Button.setTextColor(textColor);
                                    this.number7Button.setTextColor(textColor);
                                    this.number8Button.setTextColor(textColor);
                                    this.number9Button.setTextColor(textColor);
                                    break;
                                 case 2:
                                    this.commaButton.setBackgroundTintList(backgroundTint);
                                    this.minusButton.setBackgroundTintList(backgroundTint);
                                    this.commaButton.setTextColor(textColor);
                                    this.minusButton.setTextColor(textColor);
                                    break;
                                 case 3:
                                    this.deleteButton.setBackgroundTintList(backgroundTint);
                                    this.deleteButton.setTextColor(textColor);
                                    // Keys that carry an icon also get their drawable tinted with
                                    // the text colour.
                                    this.deleteButton.setDrawableTint(textColor);
                                    break;
                                 case 4:
                                    this.discountButton.setBackgroundTintList(backgroundTint);
                                    this.discountButton.setTextColor(textColor);
                                    this.discountButton.setDrawableTint(textColor);
                                    break;
                                 case 5:
                                    this.customerButton.setBackgroundTintList(backgroundTint);
                                    this.customerButton.setTextColor(textColor);
                                    this.customerButton.setDrawableTint(textColor);
                                    // Only the customer group takes an image; when the third field
                                    // is absent or loading returns null, the key keeps its current
                                    // drawable.
                                    if(drawable != null) {
                                       this.customerButton.setDrawable(drawable);
                                    }
                                    break;
                                 case 6:
                                    this.quantityButton.setBackgroundTintList(backgroundTint);
                                    this.quantityButton.setTextColor(textColor);
                                    this.quantityButton.setDrawableTint(textColor);
                                    break;
                                 case 7:
                                    this.priceButton.setBackgroundTintList(backgroundTint);
                                    this.priceButton.setTextColor(textColor);
                                    this.priceButton.setDrawableTint(textColor);
                                    break;
                                 case 8:
                                    this.bookButton.setBackgroundTintList(backgroundTint);
                                    this.bookButton.setTextColor(textColor);
                                    this.bookButton.setDrawableTint(textColor);
                                    break;
                                 default:
                                    break;
                              }

                              break;
                           }
                        }
                     }
                  }

                  return;
               } catch (Exception e) {
                  AppLogger.errorException("CashboxKeyboard.setButtonColors: parsing \'" + config + "\' failed.", e);
                  return;
               }
            }
         }
      }

   }

   /**
    * No attribute set is passed, so the layout code comes only from the theme attribute at index 0
    * of StyleAttrIds.attrIdsSingle and defaults to 12, the block layout. rebuild() runs here so
    * that every button field is set before any setter dereferences it.
    */
   public CashboxKeyboard(MainActivity activity) {
      super(activity, (AttributeSet)null, 0);

      TypedArray attributes = this.getContext().obtainStyledAttributes((AttributeSet)null, StyleAttrIds.attrIdsSingle);
      this.layout = attributes.getInt(0, 12);
      // The integer has already been copied into layout, so the TypedArray can be returned to its
      // pool before the rebuild.
      attributes.recycle();
      this.rebuild();
   }

   /**
    * Recreates the whole keypad for the current layout code and resets every button field.
    * Anything that must survive a rebuild has to be kept in a field and reapplied here.
    */
   public final void rebuild() {
      // Orientation 0 is LinearLayout.HORIZONTAL and 1 is VERTICAL, and only codes 10 and 21
      // switch to vertical. Those same two codes keep the horizontal divider resource; every other
      // code uses the vertical one.
      int orientation = 0;
      int layoutResId;
      int dividerResId = R.drawable.divider_horizontal_small;
      switch(this.layout) {
         case 10:
            orientation = 1;
            layoutResId = R.layout.fragment_keyboard_vertical_line;
            break;
         case 11:
            layoutResId = R.layout.fragment_keyboard_vertical_2lines;
            dividerResId = R.drawable.divider_vertical_small;
            break;
         case 20:
            layoutResId = R.layout.fragment_keyboard_horizontal_line;
            dividerResId = R.drawable.divider_vertical_small;
            break;
         case 21:
            orientation = 1;
            layoutResId = R.layout.fragment_keyboard_horizontal_2lines;
            break;
         case 12:
         case 22:
         default:
            layoutResId = R.layout.fragment_keyboard_block;
            dividerResId = R.drawable.divider_vertical_small;
            break;
      }

      // The old children must go before inflating; otherwise the previous keypad would stay next
      // to the new one and the lookups below could find its buttons.
      this.removeAllViews();
      LayoutInflater.from(this.getContext()).inflate(layoutResId, this, true);
      this.setOrientation(orientation);
      // The value 2 is LinearLayout.SHOW_DIVIDER_MIDDLE, so dividers appear only between children
      // and not at the ends.
      this.setShowDividers(2);
      this.setDividerDrawable(UIUtility.getDrawableSafe(this.getContext(), dividerResId));


      // Every layout resource is expected to define all eighteen ids; if one is missing, the field
      // stays null and the listener calls below throw.
      this.number0Button = this.findViewById(R.id.number0Btn);
      this.number1Button = this.findViewById(R.id.number1Btn);
      this.number2Button = this.findViewById(R.id.number2Btn);
      this.number3Button = this.findViewById(R.id.number3Btn);
      this.number4Button = this.findViewById(R.id.number4Btn);
      this.number5Button = this.findViewById(R.id.number5Btn);
      this.number6Button = this.findViewById(R.id.number6Btn);
      this.number7Button = this.findViewById(R.id.number7Btn);
      this.number8Button = this.findViewById(R.id.number8Btn);
      this.number9Button = this.findViewById(R.id.number9Btn);
      this.commaButton = this.findViewById(R.id.commaBtn);
      this.minusButton = this.findViewById(R.id.minusBtn);
      this.deleteButton = this.findViewById(R.id.deleteBtn);
      this.customerButton = this.findViewById(R.id.customerBtn);
      this.quantityButton = this.findViewById(R.id.quantityBtn);
      this.discountButton = this.findViewById(R.id.discountBtn);
      this.priceButton = this.findViewById(R.id.priceBtn);
      this.bookButton = this.findViewById(R.id.bookBtn);

      // Tags read the digit keys' label text, so they are set only after all lookups are done.
      this.updateButtonTags();
      this.updateButtonVisibility();

      this.number0Button.setOnClickListener(this.clickListener);
      this.number1Button.setOnClickListener(this.clickListener);
      this.number2Button.setOnClickListener(this.clickListener);
      this.number3Button.setOnClickListener(this.clickListener);
      this.number4Button.setOnClickListener(this.clickListener);
      this.number5Button.setOnClickListener(this.clickListener);
      this.number6Button.setOnClickListener(this.clickListener);
      this.number7Button.setOnClickListener(this.clickListener);
      this.number8Button.setOnClickListener(this.clickListener);
      this.number9Button.setOnClickListener(this.clickListener);
      this.commaButton.setOnClickListener(this.clickListener);
      this.minusButton.setOnClickListener(this.clickListener);
      this.deleteButton.setOnAutoRepeatClickListener(this.clickListener);
      this.customerButton.setOnClickListener(this.clickListener);
      this.quantityButton.setOnClickListener(this.clickListener);
      this.discountButton.setOnClickListener(this.clickListener);
      this.priceButton.setOnClickListener(this.clickListener);
      this.bookButton.setOnClickListener(this.clickListener);

      // Freshly inflated buttons carry the layout's own label and size, so the stored label and
      // text size are written back here, and colours are applied last.
      if(this.priceBtnLabel != null) {
         this.priceButton.setText(this.priceBtnLabel);
      }

      this.setTextSize(this.textSize);
      this.applyButtonColors();
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The five delimiter settings share one dispatcher, and the five enter settings plus
      // CUSTOMER_HANDLING share another.
      SettingKey.KEYBOARD_CONFIG.addChangeListener(this.configListener);
      SettingKey.KEYBOARD_DELIMITER_CUSTOMER.addChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_DELIMITER_PRICE.addChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_DELIMITER_QUANTITY.addChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_DELIMITER_DISCOUNT.addChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_DELIMITER_PRODUCT.addChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_ENTER_CUSTOMER.addChangeListener(this.enterListener);
      SettingKey.KEYBOARD_ENTER_PRICE.addChangeListener(this.enterListener);
      SettingKey.KEYBOARD_ENTER_QUANTITY.addChangeListener(this.enterListener);
      SettingKey.KEYBOARD_ENTER_DISCOUNT.addChangeListener(this.enterListener);
      SettingKey.KEYBOARD_ENTER_PRODUCT.addChangeListener(this.enterListener);
      SettingKey.CUSTOMER_HANDLING.addChangeListener(this.enterListener);
   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      SettingKey.KEYBOARD_CONFIG.removeChangeListener(this.configListener);
      SettingKey.KEYBOARD_DELIMITER_CUSTOMER.removeChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_DELIMITER_PRICE.removeChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_DELIMITER_QUANTITY.removeChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_DELIMITER_DISCOUNT.removeChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_DELIMITER_PRODUCT.removeChangeListener(this.customerDelimiterListener);
      SettingKey.KEYBOARD_ENTER_CUSTOMER.removeChangeListener(this.enterListener);
      SettingKey.KEYBOARD_ENTER_PRICE.removeChangeListener(this.enterListener);
      SettingKey.KEYBOARD_ENTER_QUANTITY.removeChangeListener(this.enterListener);
      SettingKey.KEYBOARD_ENTER_DISCOUNT.removeChangeListener(this.enterListener);
      SettingKey.KEYBOARD_ENTER_PRODUCT.removeChangeListener(this.enterListener);
      SettingKey.CUSTOMER_HANDLING.removeChangeListener(this.enterListener);
   }

   public void setEventListener(KeyboardEventListener listener) {
      this.eventListener = listener;
   }

   /**
    * Rebuilds only when the code actually changes, since rebuild() discards and recreates every
    * key.
    */
   public void setLayout(int newLayout) {
      if(this.layout != newLayout) {
         this.layout = newLayout;
         this.rebuild();
      }

   }

   /**
    * The label is stored as well so that the next rebuild() restores it; storing null makes a
    * later rebuild keep the layout's own label.
    */
   public void setPriceBtnLabel(CharSequence label) {
      this.priceBtnLabel = label;
      this.priceButton.setText(label);
   }

   /**
    * Clamps the value to 0 to 100 and turns the missing share into padding of ten pixels per
    * percent, on the top for layout codes 10 to 12 and on the right for 20 to 22. For example, 80
    * gives (100 - 80) * 10 = 200 pixels, 150 is clamped to 100 and clears the padding, and -5
    * becomes 0 and gives 1000 pixels.
    */
   public void setSizePercentage(int percentage) {
      int value = percentage;
      if(percentage > 100) {
         value = 100;
      }

      percentage = value;
      if(value < 0) {
         percentage = 0;
      }

      // When the clamped value equals the stored one, the method returns without touching the
      // padding.
      if(this.sizePercentage != percentage) {
         this.sizePercentage = percentage;
         byte fullPercentage = 100;
         switch(this.layout) {
            case 10:
            case 11:
            case 12:
               if(percentage == fullPercentage) {
                  this.setPadding(0, 0, 0, 0);
               } else {
                  value = (fullPercentage - percentage) * 10;
                  this.setPadding(0, value, 0, 0);
               }
               break;
            default:
               // Any other layout code stores the new percentage but leaves the padding as it was.
               switch(this.layout) {
                  case 20:
                  case 21:
                  case 22:
                     if(percentage == fullPercentage) {
                        this.setPadding(0, 0, 0, 0);
                     } else {
                        value = (fullPercentage - percentage) * 10;
                        this.setPadding(0, 0, value, 0);
                     }
               }
         }

      }
   }

   /**
    * Comma and minus get one and a half times the size, so 14 gives them 21. The delete, customer
    * and book keys are not resized here.
    */
   public void setTextSize(float size) {
      this.textSize = size;
      this.number0Button.setTextSize(size);
      this.number1Button.setTextSize(size);
      this.number2Button.setTextSize(size);
      this.number3Button.setTextSize(size);
      this.number4Button.setTextSize(size);
      this.number5Button.setTextSize(size);
      this.number6Button.setTextSize(size);
      this.number7Button.setTextSize(size);
      this.number8Button.setTextSize(size);
      this.number9Button.setTextSize(size);
      this.commaButton.setTextSize(1.5F * size);
      this.minusButton.setTextSize(1.5F * size);
      this.quantityButton.setTextSize(size);
      this.discountButton.setTextSize(size);
      this.priceButton.setTextSize(size);
   }
}
