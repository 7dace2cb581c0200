/*
 * Hosts two full-screen editors in one dialog class, chosen by mode: mode 1 edits a layout
 * command's text, image, colour and shortcut key, and mode 2 edits a price level's name, status,
 * default flag and print flag. The seven public fields are shared slots whose widget or model type
 * depends on the mode. onCreate fills the slots from the mode's layout, onStart copies the model
 * into the widgets, and onStop writes changed values back, then calls Command2.saveIfChanged or
 * PriceLevel.runAllPending. closeIfValid guards closing in mode 2, and the static bindKeyAdapter
 * reuses the slots to attach a TableAdapter to a ListView.
 */
package app.dialogs2;

import app.pelsavio.BackPressCallback;
import app.pelsavio.CallbackDispatcher;
import app.layout.settings.BasicSettingCommand;
import app.layout.settings.CommandDialogClickListener;
import app.settings4.PriceLevelClickListener;
import app.cashbox.dialog.Command2;
import app.settings3.EntityType;
import app.settings3.SelectableItem;
import app.async.ItemStatus;
import app.model.tse.FullscreenDialog;
import app.cashbox.data.ProtocolEntry;
import app.product.PriceLevel;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.devices.customerdisplay.BackgroundTask;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class EditDialog extends FullscreenDialog {
   // 1 edits a layout command, 2 edits a price level
   public final int mode;

   /**
    * Title TextView in mode 1, active-status toggle in mode 2.
    */
   public View primaryView;
   /**
    * Image picker in mode 1, name input in mode 2.
    */
   public Object imageOrNameView;
   /**
    * Command text input in mode 1; in mode 2 the PriceLevel being edited, which must be set before
    * onStart because bindPriceLevel reads it.
    */
   public Object textOrPriceLevel;
   /**
    * Colour panel in mode 1, inactive toggle in mode 2, and the ListView that bindKeyAdapter
    * fills.
    */
   public View inactiveOrColorView;
   /**
    * Shortcut-key selector in mode 1, hidden toggle in mode 2.
    */
   public View hiddenOrShortcutView;
   /**
    * List of shortcut keys in mode 1, default switch in mode 2, table rows for bindKeyAdapter.
    */
   public Object listOrDefaultSwitch;
   /**
    * Command2 being edited in mode 1, where null means nothing is bound or written back; print
    * switch in mode 2; column widths for bindKeyAdapter.
    */
   public Object valueOrPrintSwitch;

   /**
    * Works only with the mode 2 views. A level marked inactive or hidden cannot be closed while
    * the default switch is on, so the user gets a toast and the dialog stays open; otherwise it is
    * dismissed and onStop writes the values back.
    */
   public void closeIfValid() {
      if (((ToggleButtonWithScaledImage)this.hiddenOrShortcutView).checked || ((ToggleButtonWithScaledImage)this.inactiveOrColorView).checked) {
         SwitchWithLabel defaultSwitch = (SwitchWithLabel)this.listOrDefaultSwitch;
         // the default price level has to stay active
         if (defaultSwitch.isChecked(false)) {
            AppUtils.showToast(this.getContext(), R.string.txt_priceLevel_default_must_be_active);
            return;
         }
      }

      this.dismiss();
   }

   /**
    * Copies the bound Command2 into the mode 1 widgets; does nothing when no command is set.
    */
   public void bindCommand() {
      Command2 command = (Command2)this.valueOrPrintSwitch;
      if (command != null) {
         // title falls back from the text to the default text and then to the definition's name
         String title = command.text;
         if (title == null) {
            title = command.defaultText;
            if (title == null) {
               title = "";
            }
         }
         // Only a null text falls through to defaultText; an empty text skips it and goes straight
         // to name(). For example, text "" with defaultText "Pay" shows the name, not "Pay".
         if (title.isEmpty()) {
            title = ((Command2)this.valueOrPrintSwitch).name();
         }
         ((TextView)this.primaryView).setText(title == null || title.isEmpty() ? this.getContext().getString(R.string.lbl_empty) : title);
         String editText;
         // The input shows the custom text unless it is null or the "<default>" marker, then falls
         // back to text, defaultText and finally an empty string.
         if (command.customized && command.customText != null && !command.customText.equals("<default>")) {
            editText = command.customText;
         } else if (command.text != null) {
            editText = command.text;
         } else if (command.defaultText != null) {
            editText = command.defaultText;
         } else {
            editText = "";
         }
         ((EditTextWithLabel)this.textOrPriceLevel).setTextKeepSelection(editText, true);
         ImageViewWithLabel imageView = (ImageViewWithLabel)this.imageOrNameView;
         Command2.ensureLoaded();
         // The image follows the same "<default>" marker rule and is requested at 100 by 100.
         imageView.setImagePath(command.customized && !command.customImage.equals("<default>") ? command.customImage : command.image, 100, 100, true);
         ColorPickerPanelView colorView = (ColorPickerPanelView)this.inactiveOrColorView;
         int color = command.getColor();
         // Clearing colorChanged while loading the initial colour lets onStop tell a user pick
         // apart from this load.
         colorView.colorChanged = false;
         colorView.color = color;
         colorView.invalidate();
         SelectionButtonWithLabel shortcutButton = (SelectionButtonWithLabel)this.hiddenOrShortcutView;
         long shortcutKey = command.getShortcutKey();
         // Preselects the first entity whose id equals the command's shortcut key; if none
         // matches, the selector keeps its current choice.
         ArrayList entities = shortcutButton.entities;
         if (entities != null) {
            Iterator iterator = entities.iterator();
            while (iterator.hasNext()) {
               SelectableItem item = (SelectableItem)iterator.next();
               if (item != null && item.getId() == shortcutKey) {
                  shortcutButton.selectEntity(item);
                  return;
               }
            }
         }
      }
   }


   /**
    * Reuses the dialog's slots as a table: inactiveOrColorView must be a ListView,
    * listOrDefaultSwitch a list of String[] rows, and valueOrPrintSwitch an int[] of column widths
    * in characters.
    */
   public static void bindKeyAdapter(EditDialog editDialog) {
       ListView listView = (ListView)editDialog.inactiveOrColorView;
       Context context = editDialog.getContext();
       ArrayList rows = (ArrayList)editDialog.listOrDefaultSwitch;
       int[] columnWidths = (int[])editDialog.valueOrPrintSwitch;
       TableAdapter adapter = new TableAdapter();
       adapter.rows = null;
       adapter.columnWidths = null;
       adapter.columnCount = 0;
       adapter.charWidth = 0;
       adapter.context = context;
       LayoutInflater.from(adapter.context);
       adapter.rows = rows;
       adapter.columnWidths = columnWidths;
       // columnCount comes from the width array, so each row needs at least that many cells.
       adapter.columnCount = adapter.columnWidths.length;

       // all columns but the last are limited to 15 characters
       for(int col = 0; col < columnWidths.length - 1; ++col) {
           // The cap changes the caller's array in place; for example, {20, 8, 30} becomes {15, 8,
           // 30}, because the last column is never capped.
           if (columnWidths[col] > 15) {
               columnWidths[col] = 15;
           }
       }

       listView.setAdapter(adapter);


   }
   /**
    * Copies the PriceLevel in textOrPriceLevel into the mode 2 widgets.
    */
   public void bindPriceLevel() {
      ((EditTextWithLabel)this.imageOrNameView).setText(((PriceLevel)this.textOrPriceLevel).getName());
      // Status ordinals 0, 1 and 2 check exactly one of the active, inactive and hidden toggles;
      // any other ordinal leaves the toggles as they are.
      int status = ((PriceLevel)this.textOrPriceLevel).status.ordinal();
      boolean isDefault = false;
      if (status != 0) {
         if (status != 1) {
            if (status == 2) {
               ((ToggleButtonWithScaledImage)this.primaryView).setChecked(false);
               ((ToggleButtonWithScaledImage)this.inactiveOrColorView).setChecked(false);
               ((ToggleButtonWithScaledImage)this.hiddenOrShortcutView).setChecked(true);
            }
         } else {
            ((ToggleButtonWithScaledImage)this.primaryView).setChecked(false);
            ((ToggleButtonWithScaledImage)this.inactiveOrColorView).setChecked(true);
            ((ToggleButtonWithScaledImage)this.hiddenOrShortcutView).setChecked(false);
         }
      } else {
         ((ToggleButtonWithScaledImage)this.primaryView).setChecked(true);
         ((ToggleButtonWithScaledImage)this.inactiveOrColorView).setChecked(false);
         ((ToggleButtonWithScaledImage)this.hiddenOrShortcutView).setChecked(false);
      }

      SwitchWithLabel switchView = (SwitchWithLabel)this.listOrDefaultSwitch;
      // The default switch is on only when this level's number equals that of
      // PriceLevel.getDefault().
      if ((long)PriceLevel.getDefault().level == ((PriceLevel)this.textOrPriceLevel).level) {
         isDefault = true;
      }

      switchView.setChecked(isDefault, true);
      switchView = (SwitchWithLabel)this.valueOrPrintSwitch;
      // The print switch mirrors the level's enabled flag.
      boolean printOnReceipt = ((PriceLevel)this.textOrPriceLevel).enabled;
      switchView.setChecked(printOnReceipt, true);
      switchView = (SwitchWithLabel)this.valueOrPrintSwitch;
      // The label template's "$1" is replaced with the level's name.
      String label = this.getContext().getString(R.string.lbl_priceLevel_print_on_receipt).replace("$1", ((PriceLevel)this.textOrPriceLevel).getName());
      switchView.setLabel(label);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Both editor modes request window feature 1, inflate their own layout and store each
      // looked-up view in a slot field. requireNonNull makes a layout that lacks an id fail here,
      // before any later cast of that slot.
      switch (mode) {
         case 1: {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(1);
            // Mode 1 needs listOrDefaultSwitch to hold a non-empty key list, as the one-argument
            // constructor builds, because its first entry becomes the selector's initial choice.
            this.setContentView(R.layout.fragment_layout_command_edit);
            TextView titleView = (TextView)this.findViewById(R.id.titleTextView);
            Objects.requireNonNull(titleView);
            this.primaryView = titleView;
            ImageViewWithLabel imageView = (ImageViewWithLabel)this.findViewById(R.id.commandImageView);
            Objects.requireNonNull(imageView);
            this.imageOrNameView = imageView;
            EditTextWithLabel textInput = (EditTextWithLabel)this.findViewById(R.id.commandTextEditText);
            Objects.requireNonNull(textInput);
            this.textOrPriceLevel = textInput;
            ColorPickerPanelView colorView = (ColorPickerPanelView)this.findViewById(R.id.commandColorPanel);
            Objects.requireNonNull(colorView);
            this.inactiveOrColorView = colorView;
            SelectionButtonWithLabel shortcutButton = (SelectionButtonWithLabel)this.findViewById(R.id.commandShortcutKeySelection);
            Objects.requireNonNull(shortcutButton);
            this.hiddenOrShortcutView = shortcutButton;
            ButtonWithScaledImage closeButton = (ButtonWithScaledImage)this.findViewById(R.id.closeBtn);
            Objects.requireNonNull(closeButton);
            ButtonWithScaledImage resetButton = (ButtonWithScaledImage)this.findViewById(R.id.resetBtn);
            Objects.requireNonNull(resetButton);
            ((ImageViewWithLabel)this.imageOrNameView).setOptionsText("icons", this.getContext().getString(R.string.lbl_icons));
            ((ImageViewWithLabel)this.imageOrNameView).resetOptions();
            ((ColorPickerPanelView)this.inactiveOrColorView).setOnColorChangedListener(new CallbackDispatcher(19, this));
            ((SelectionButtonWithLabel)this.hiddenOrShortcutView).setupEntities(EntityType.BASICSETTING, (ArrayList)this.listOrDefaultSwitch, (SelectableItem)((ArrayList)this.listOrDefaultSwitch).get(0));
            // Close and reset go through CommandDialogClickListener with indexes 0 and 1.
            closeButton.setOnClickListener(new CommandDialogClickListener(this, 0));
            resetButton.setOnClickListener(new CommandDialogClickListener(this, 1));
            break;
         }
         case 2: {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(1);
            this.setContentView(R.layout.fragment_product_pricelevel_edit_dialog);
            EditTextWithLabel textInput = (EditTextWithLabel)this.findViewById(R.id.nameEditText);
            Objects.requireNonNull(textInput);
            this.imageOrNameView = textInput;
            ToggleButtonWithScaledImage activeButton = (ToggleButtonWithScaledImage)this.findViewById(R.id.productLevelStatusActiveTgBtn);
            Objects.requireNonNull(activeButton);
            this.primaryView = activeButton;
            ToggleButtonWithScaledImage inactiveButton = (ToggleButtonWithScaledImage)this.findViewById(R.id.productLevelStatusInactiveTgBtn);
            Objects.requireNonNull(inactiveButton);
            this.inactiveOrColorView = inactiveButton;
            ToggleButtonWithScaledImage hiddenButton = (ToggleButtonWithScaledImage)this.findViewById(R.id.productLevelStatusHiddenTgBtn);
            Objects.requireNonNull(hiddenButton);
            this.hiddenOrShortcutView = hiddenButton;
            SwitchWithLabel defaultSwitch = (SwitchWithLabel)this.findViewById(R.id.defaultPriceLevel);
            Objects.requireNonNull(defaultSwitch);
            this.listOrDefaultSwitch = defaultSwitch;
            SwitchWithLabel printSwitch = (SwitchWithLabel)this.findViewById(R.id.printOnReceipt);
            Objects.requireNonNull(printSwitch);
            this.valueOrPrintSwitch = printSwitch;
            ButtonWithScaledImage closeButton = (ButtonWithScaledImage)this.findViewById(R.id.closeButton);
            Objects.requireNonNull(closeButton);
            ((ToggleButtonWithScaledImage)this.primaryView).setOnClickListener(new PriceLevelClickListener(this, 0));
            ((ToggleButtonWithScaledImage)this.inactiveOrColorView).setOnClickListener(new PriceLevelClickListener(this, 1));
            ((ToggleButtonWithScaledImage)this.hiddenOrShortcutView).setOnClickListener(new PriceLevelClickListener(this, 2));
            // The three status toggles and the close button share PriceLevelClickListener and are
            // told apart by indexes 0 to 3.
            closeButton.setOnClickListener(new PriceLevelClickListener(this, 3));
            // In mode 2, back presses go to a BackPressCallback registered with the dialog's
            // dispatcher.
            BackPressCallback backPressCallback = new BackPressCallback(25, this);
            this.getOnBackPressedDispatcher().addCallback(backPressCallback);
            break;
         }
         default:
            super.onCreate(savedInstanceState);
            break;
      }
   }

   @Override
   public void onStart() {
      // Binding runs on every start, after onCreate has filled the slot fields, so the widgets
      // show the model's current values each time.
      switch (mode) {
         case 1: {
            super.onStart();
            this.bindCommand();
            break;
         }
         case 2: {
            super.onStart();
            this.bindPriceLevel();
            break;
         }
         default:
            super.onStart();
            break;
      }
   }

   @Override
   public void onStop() {
      switch (mode) {
         case 1:
         {
            super.onStop();
            // Writes back only what the user changed, marking the command customized and setting
            // Command2.changed, then calls Command2.saveIfChanged once after all fields.
            Command2 command = (Command2)this.valueOrPrintSwitch;
            if (command != null) {
               EditTextWithLabel textInput = (EditTextWithLabel)this.textOrPriceLevel;
               // Text is taken only after a user edit; before it is stored, ';' becomes a space,
               // so "A;B" is saved as "A B".
               if (textInput.pendingUserEdit) {
                  String text = textInput.getTextSilently(true).toString();
                  Command2.ensureLoaded();
                  if (text == null) {
                     text = "";
                  }

                  if (!command.customText.equals(text)) {
                     command.customText = text.replace(";", " ");
                     command.customized = true;
                     Command2.changed = true;
                  }
               }

               ImageViewWithLabel imageView = (ImageViewWithLabel)this.imageOrNameView;
               // The image path is stored only when the picker reports a change.
               if (imageView.pathChanged) {
                  Command2 imageCommand = (Command2)this.valueOrPrintSwitch;
                  String path = imageView.getPathOrEmpty(true);
                  Command2.ensureLoaded();
                  if (!imageCommand.customImage.equals(path)) {
                     imageCommand.customImage = path;
                     imageCommand.customized = true;
                     Command2.changed = true;
                  }
               }

               ColorPickerPanelView colorView = (ColorPickerPanelView)this.inactiveOrColorView;
               // The flag is cleared as the picked colour is written to the command.
               if (colorView.colorChanged) {
                  Command2 commandModel = (Command2)this.valueOrPrintSwitch;
                  colorView.colorChanged = false;
                  commandModel.setColor(colorView.color);
               }

               SelectionButtonWithLabel shortcutButton = (SelectionButtonWithLabel)this.hiddenOrShortcutView;
               // The shortcut is written only when the selector needs a refresh, and the selected
               // id is narrowed to int.
               if (shortcutButton.isRefreshNeeded()) {
                  Command2 commandModel = (Command2)this.valueOrPrintSwitch;
                  SelectableItem selectedItem = shortcutButton.getFirstSelectedEntity(true);
                  commandModel.setShortcutKey((int)selectedItem.getId());
               }
            }

            // Runs even when no command is bound.
            Command2.saveIfChanged();
            break;
         }
         case 2: {
            super.onStop();
            PriceLevel priceLevel = (PriceLevel)this.textOrPriceLevel;
            EditTextWithLabel nameInput = (EditTextWithLabel)this.imageOrNameView;
            Object nameText = nameInput.getTextSilently(true);
            if (nameText == null) {
               nameText = "";
            }
            // In the name, ';' becomes ',' and surrounding spaces are trimmed, so " Happy;Hour "
            // becomes "Happy,Hour". The change is logged with the old getName() and name values
            // before the field is overwritten.
            String newName = ((CharSequence)nameText).toString().replace(";", ",").trim();
            ProtocolEntry.logWithResource(
               R.string.lbl_name,
               priceLevel.level,
               priceLevel.getName(),
               priceLevel.name,
               newName,
               EntityType.BASICSETTING
            );
            priceLevel.name = newName;

            // The first checked toggle, in the order active, inactive, hidden, sets the status; if
            // none is checked, the status stays unchanged.
            ToggleButtonWithScaledImage activeButtonCheck = (ToggleButtonWithScaledImage)this.primaryView;
            if (activeButtonCheck.checked) {
               PriceLevel level = (PriceLevel)this.textOrPriceLevel;
               level.setStatus(ItemStatus.ACTIVE);
            } else {

               ToggleButtonWithScaledImage inactiveButtonCheck = (ToggleButtonWithScaledImage)this.inactiveOrColorView;
               if (inactiveButtonCheck.checked) {
                  PriceLevel level = (PriceLevel)this.textOrPriceLevel;
                  level.setStatus(ItemStatus.INACTIVE);
               } else {

                  ToggleButtonWithScaledImage hiddenButtonCheck = (ToggleButtonWithScaledImage)this.hiddenOrShortcutView;
                  if (hiddenButtonCheck.checked) {
                     PriceLevel level = (PriceLevel)this.textOrPriceLevel;
                     level.setStatus(ItemStatus.INVISIBLE);
                  }
               }
            }


            SwitchWithLabel defaultSwitchCheck = (SwitchWithLabel)this.listOrDefaultSwitch;
            // When the default switch is on, the change is logged with level -1 and the previous
            // default's name. Every level in PriceLevel.levels then loses its flag before this one
            // gets it.
            if (defaultSwitchCheck.isChecked(true)) {
               PriceLevel level = (PriceLevel)this.textOrPriceLevel;
               PriceLevel defaultLevel = PriceLevel.getDefault();
               ProtocolEntry.logWithResource(
                  R.string.lbl_priceLevel_default,
                  -1L,
                  "",
                  defaultLevel.getName(),
                  level.getName(),
                  EntityType.BASICSETTING
               );
               // only one price level can be the default
               Iterator<PriceLevel> iter = java.util.Arrays.asList(PriceLevel.levels).iterator();
               while (iter.hasNext()) {
                  PriceLevel currentLevel = iter.next();
                  if (currentLevel.defaultFlag) {
                     currentLevel.defaultFlag = false;
                  }
               }
               level.defaultFlag = true;
            }


            priceLevel = (PriceLevel)this.textOrPriceLevel;
            boolean isPrintChecked = ((SwitchWithLabel)this.valueOrPrintSwitch).isChecked(true);
            // The print flag is logged and stored only when it differs from the switch.
            if (isPrintChecked != priceLevel.enabled) {
               ProtocolEntry.logWithResource(
                  R.string.lbl_priceLevel_print_on_receipt,
                  priceLevel.level,
                  priceLevel.getName(),
                  Boolean.toString(priceLevel.enabled),
                  Boolean.toString(isPrintChecked),
                  EntityType.BASICSETTING
               );
               priceLevel.enabled = isPrintChecked;
            }

            // Called after every price-level field has been updated.
            PriceLevel.runAllPending();
            break;
         }
         default:
            super.onStop();
            break;
      }
   }

   @Override
   public void show() {
      // Only mode 0 starts BackgroundTask 4 after showing; the editor modes only show the dialog.
      switch (mode) {
         case 0:
         {
            super.show();
            new BackgroundTask(4, this).execute(new Void[0]);
            break;
         }
         default:
            super.show();
            break;
      }
   }

   /**
    * Sets only the mode and leaves every slot null, so the caller must fill the slots that the
    * chosen mode reads.
    */
   public EditDialog(Context context, int mode) {
       super(context);
       this.mode = mode;
   }

   /**
    * Builds a mode 1 editor with no command bound. The shortcut list starts with the "---" entry
    * of id 0, which onCreate preselects, followed by F1 to F12 with ids 131 to 142.
    */
   public EditDialog(Context context) {
      super(context);
      this.mode = 1;
      // selectable shortcut keys: none and F1 to F12
      ArrayList keys = new ArrayList();
      BasicSettingCommand key = new BasicSettingCommand(0, "---");
      keys.add(key);
      key = new BasicSettingCommand(131, "F1");
      keys.add(key);
      key = new BasicSettingCommand(132, "F2");
      keys.add(key);
      key = new BasicSettingCommand(133, "F3");
      keys.add(key);
      key = new BasicSettingCommand(134, "F4");
      keys.add(key);
      key = new BasicSettingCommand(135, "F5");
      keys.add(key);
      key = new BasicSettingCommand(136, "F6");
      keys.add(key);
      key = new BasicSettingCommand(137, "F7");
      keys.add(key);
      key = new BasicSettingCommand(138, "F8");
      keys.add(key);
      key = new BasicSettingCommand(139, "F9");
      keys.add(key);
      key = new BasicSettingCommand(140, "F10");
      keys.add(key);
      key = new BasicSettingCommand(141, "F11");
      keys.add(key);
      key = new BasicSettingCommand(142, "F12");
      keys.add(key);
      this.listOrDefaultSwitch = keys;
      this.valueOrPrintSwitch = null;
   }
}
