/*
 * Builds a settings panel from one inflated layout and writes each change from its buttons,
 * switches and seek bars straight into SettingKey entries. During construction it inflates the
 * layout, looks up every control, decides from the license state which controls are visible, and
 * then attaches a listener to each one. Every listener stores its value and calls notifyChanged,
 * which refreshes views through ViewUpdater and then calls the single optional ChangeListener.
 * Background choices go through a popup menu to a color picker, an embedded image picker, the
 * system gallery or a reset. The receipt and products buttons set editMode and swap the editor box
 * for LayoutEditorControl, whose step buttons then change receipt sizes or product button sizes
 * until its close button swaps the two back.
 */
package com.brideto.cashbox.view.general;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.commonslib.view.SeekBarWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.pepperm.cashbox.demo.R;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import viewupdate.ViewUpdater;

import app.model.tse.ActivityResultListener;
import uitools.UiUtil;
import app.model.tse.BaseActivity;

import app.helper.DbUtility;

/**
 * Panel for adjusting the main screen layout: background, transparency, corner radius, receipt and
 * product button sizes, command lists, and which product details are shown. Every change goes
 * straight into SettingKey and is followed by notifyChanged. There is no separate save or undo step.
 */
public class LayoutEditor extends LinearLayout {

    /**
     * Used for inflating, string lookups and building dialogs; pickGalleryImage casts it to
     * BaseActivity, so gallery picking works only when the editor is hosted by such an activity,
     * and any other context throws ClassCastException there.
     */
    Context context;
    /**
     * Chooses which settings the LayoutEditorControl step buttons change. EDIT_RECEIPT targets
     * command button height, receipt width and receipt font size; EDIT_PRODUCTS targets product
     * button height, size and font size. With NONE no switch case matches, so the step buttons do
     * nothing.
     */
    enum EditMode { NONE, EDIT_RECEIPT, EDIT_PRODUCTS}
    /**
     * Stays NONE until the receipt or products button is clicked; closing the control does not
     * reset it, so the last chosen target remains.
     */
    EditMode editMode = EditMode.NONE;
    /**
     * Single listener, replaced by setOnSomethingChangedListener; it may be null, which
     * notifyChanged tolerates.
     */
    ChangeListener changeListener;
    LayoutEditorControl editorControl;
    View backgroundButton, keyboardButton;
    SeekBarWithLabel transparencySeekBar;
    SeekBarWithLabel cornerRadiusSeekBar;
    View receiptButton, productsButton;
    View commandList1Button, commandList2Button, commandList3Button;
    View closeButton;
    /**
     * Main panel of buttons and switches; after each receipt, products or close click, either this
     * or editorControl is visible, and never both.
     */
    View editorBox;
    /**
     * One switch per boolean display setting; updateVisibility decides which ones are shown and
     * loads their stored values.
     */
    SwitchWithLabel productGroupsSwitch, productPricesSwitch, productImageSwitch, productNumberSwitch, productTextSwitch, productBalanceSwitch, quantityButtonsSwitch, customerImageSwitch;

    /**
     * Constructor used for XML inflation; all wiring happens here in initViews, so the seek bar
     * labels are built from the settings only once, at construction.
     */
    public LayoutEditor(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated views to the editor itself, which is why
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.fragment_layouteditor, this);
        // In the design-time preview only the inflated layout is shown; the lookups and listeners,
        // which read settings and license state, are skipped.
        if(!isInEditMode()) {
            this.editorControl = findViewById(R.id.layoutEditorControl);
            this.backgroundButton = findViewById(R.id.adjustBackgroundBtn);
            this.keyboardButton = findViewById(R.id.adjustKeyboardBtn);
            this.transparencySeekBar = findViewById(R.id.adjustTransparencySeekBar);
            this.cornerRadiusSeekBar = findViewById(R.id.adjustCornerRadiusSeekBar);
            this.receiptButton = findViewById(R.id.adjustReceiptBtn);
            this.productsButton = findViewById(R.id.adjustProductsBtn);
            this.commandList1Button = findViewById(R.id.adjustCommandList1Btn);
            this.commandList2Button = findViewById(R.id.adjustCommandList2Btn);
            this.commandList3Button = findViewById(R.id.adjustCommandList3Btn);
            this.closeButton = findViewById(R.id.editorCloseBtn);
            this.editorBox = findViewById(R.id.layoutEditorBox);
            this.productGroupsSwitch = findViewById(R.id.showByProductGroupsSwitch);
            this.productImageSwitch = findViewById(R.id.showProductImageSwitch);
            this.productPricesSwitch = findViewById(R.id.showProductPricesSwitch);
            this.productNumberSwitch = findViewById(R.id.showProductNumberSwitch);
            this.productTextSwitch = findViewById(R.id.showProductTextSwitch);
            this.productBalanceSwitch = findViewById(R.id.showProductBalanceSwitch);
            this.quantityButtonsSwitch = findViewById(R.id.showPositionQuantityButtonsSwitch);
            this.customerImageSwitch = findViewById(R.id.showCustomerImageSwitch);

            // Runs before any listener is attached, so the values it loads into the switches and
            // seek bars here reach no change handler and write nothing back.
            updateVisibility();
            // The size control starts hidden and appears only after the receipt or products button
            // is chosen.
            this.editorControl.setVisibility(View.GONE);
            this.backgroundButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupDialog popupDialog = new PopupDialog(getContext());

                    PopupMenuContent popupMenuContent = new PopupMenuContent(getContext(), popupDialog);
                    // All four menu actions end by writing SettingKey.BACKGROUND and calling
                    // notifyChanged; each helper receives the clicked menu view but does not use
                    // it.
                    popupMenuContent.addItem(context.getString(R.string.lbl_chooseEmbeddedBackgroundImage), 0, view2 -> pickEmbeddedBackground(view2));
                    popupMenuContent.addItem(context.getString(R.string.lbl_chooseImageGallery), 0, view2 -> pickGalleryImage(view2));
                    popupMenuContent.addItem(context.getString(R.string.lbl_chooseColor), 0, view2 -> pickColor(view2));
                    popupMenuContent.addItem(context.getString(R.string.lbl_delete), 0, view2 -> resetBackground(view2));
                    popupDialog.setContent(popupMenuContent);

                    // The popup is fixed at a width of 300, is cancelable, and has no title and no
                    // animation.
                    popupDialog.setOffsetX(20);
                    popupDialog.setWidth(300);
                    popupDialog.setCancelable(true);
                    popupDialog.setShowTitle(false);
                    popupDialog.setAnimated(false);

                    // Anchors the popup at the background button's top-left position on screen,
                    // with the X offset set above added.
                    int[] viewLocation = new int[2];
                    backgroundButton.getLocationOnScreen(viewLocation);
                    popupDialog.setPosition(viewLocation[0], viewLocation[1]);
                    popupDialog.show();
                }
            });
            this.receiptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From now on the editorControl steps change receipt settings; the editor box
                    // is hidden so the control takes its place on screen.
                    editMode = EditMode.EDIT_RECEIPT;
                    editorControl.setVisibility(View.VISIBLE);
                    editorBox.setVisibility(View.GONE);
                }
            });
            this.productsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same as the receipt button, but the steps now target the product button
                    // settings.
                    editMode = EditMode.EDIT_PRODUCTS;
                    editorControl.setVisibility(View.VISIBLE);
                    editorBox.setVisibility(View.GONE);
                }
            });
            this.keyboardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This panel stores nothing itself for this dialog; it only refreshes after
                    // the dialog reports a result.
                    BackgroundOptionsDialog dialog = new BackgroundOptionsDialog(context);
                    dialog.setResultCallback(new CommandListDialog.ResultCallback() {
                        @Override
                        public void onResult() {
                            notifyChanged();
                        }
                    });
                    dialog.show();
                }
            });
            this.commandList1Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is seeded with the stored list and hide-inactive flag. Both are
                    // written back in the result callback and again on dismiss, so leaving the
                    // dialog by any route keeps its current items and flag.
                    CommandListDialog dialog = new CommandListDialog(context);
                    dialog.setTitle(R.string.lbl_adjustCommandList1);
                    dialog.setDescription(R.string.lbl_adjustCommandListDescription);
                    dialog.setHideInactive(SettingKey.COMMAND_LIST1_HIDE_INACTIVE.getBoolean());
                    dialog.setItems(SettingKey.COMMAND_LIST1.getValue(), new CommandListDialog.ResultCallback() {
                        @Override
                        public void onResult() {
                            SettingKey.COMMAND_LIST1.setValue(dialog.getItems());
                            SettingKey.COMMAND_LIST1_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                            notifyChanged();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            SettingKey.COMMAND_LIST1.setValue(dialog.getItems());
                            SettingKey.COMMAND_LIST1_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                            notifyChanged();
                        }
                    });
                    dialog.show();
                }
            });
            this.commandList2Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same flow as command list 1, but using the COMMAND_LIST2 keys.
                    CommandListDialog dialog = new CommandListDialog(context);
                    dialog.setTitle(R.string.lbl_adjustCommandList2);
                    dialog.setDescription(R.string.lbl_adjustCommandListDescription);
                    dialog.setHideInactive(SettingKey.COMMAND_LIST2_HIDE_INACTIVE.getBoolean());
                    dialog.setItems(SettingKey.COMMAND_LIST2.getValue(), new CommandListDialog.ResultCallback() {
                        @Override
                        public void onResult() {
                            SettingKey.COMMAND_LIST2.setValue(dialog.getItems());
                            SettingKey.COMMAND_LIST2_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                            notifyChanged();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            SettingKey.COMMAND_LIST2.setValue(dialog.getItems());
                            SettingKey.COMMAND_LIST2_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                            notifyChanged();
                        }
                    });
                    dialog.show();
                }
            });
            this.commandList3Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same flow as command list 1, but using the COMMAND_LIST3 keys.
                    CommandListDialog dialog = new CommandListDialog(context);
                    dialog.setTitle(R.string.lbl_adjustCommandList3);
                    dialog.setDescription(R.string.lbl_adjustCommandListDescription);
                    dialog.setHideInactive(SettingKey.COMMAND_LIST3_HIDE_INACTIVE.getBoolean());
                    dialog.setItems(SettingKey.COMMAND_LIST3.getValue(), new CommandListDialog.ResultCallback() {
                        @Override
                        public void onResult() {
                            SettingKey.COMMAND_LIST3.setValue(dialog.getItems());
                            SettingKey.COMMAND_LIST3_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                            notifyChanged();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            SettingKey.COMMAND_LIST3.setValue(dialog.getItems());
                            SettingKey.COMMAND_LIST3_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                            notifyChanged();
                        }
                    });
                    dialog.show();
                }
            });

            // The label joins the resource text, a space, the stored value and a percent sign; for
            // example, a stored 40 ends in " 40%".
            this.transparencySeekBar.setLabel(DbUtility.getResourceString(R.string.lbl_adjustTransparency) + " " + SettingKey.TRANSPARENCY.getInt() + "%");
            // The maximum comes from the setting, so progress stays between 0 and
            // SettingKey.TRANSPARENCY.getMax().
            this.transparencySeekBar.setMax(SettingKey.TRANSPARENCY.getMax());
            this.transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // onProgressChanged fires on every progress step while dragging, so the
                    // setting is written and views are refreshed on each step, not only on
                    // release.
                    SettingKey.TRANSPARENCY.setInt(progress);
                    // The label is rebuilt from the stored value rather than from progress, so it
                    // shows whatever SettingKey.TRANSPARENCY returns after setInt.
                    transparencySeekBar.setLabel(DbUtility.getResourceString(R.string.lbl_adjustTransparency) + " " + SettingKey.TRANSPARENCY.getInt() + "%");
                    notifyChanged();
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Same pattern as transparency but in px; for example, a stored 12 ends in " 12px".
            this.cornerRadiusSeekBar.setLabel(DbUtility.getResourceString(R.string.lbl_adjustCornerRadius) + " " + SettingKey.PRODUCT_BUTTON_CORNER_RADIUS.getInt() + "px");
            this.cornerRadiusSeekBar.setMax(SettingKey.PRODUCT_BUTTON_CORNER_RADIUS.getMax());
            this.cornerRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    SettingKey.PRODUCT_BUTTON_CORNER_RADIUS.setInt(progress);
                    cornerRadiusSeekBar.setLabel(DbUtility.getResourceString(R.string.lbl_adjustCornerRadius) + " " + SettingKey.PRODUCT_BUTTON_CORNER_RADIUS.getInt() + "px");
                    notifyChanged();
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts MainActivity with a plain intent from this context; no flags are set,
                    // and this view does not finish its host.
                    Intent intent = new Intent(context, MainActivity.class);
                    context.startActivity(intent);
                }
            });
            // Each switch maps one to one onto a boolean setting and then refreshes; only
            // productImageSwitch also changes another setting.
            this.productGroupsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingKey.SHOW_BY_PRODUCT_GROUPS.setBoolean(b);
                    notifyChanged();
                }
            });
            this.productImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingKey.SHOW_PRODUCT_IMAGE.setBoolean(b);
                    // switch transparency between 0 and 50 together with the product images
                    if(b && SettingKey.TRANSPARENCY.getInt() == 0) {
                        SettingKey.TRANSPARENCY.setInt(50);
                        // The seek bar is moved as well, so its position matches the newly stored
                        // value.
                        transparencySeekBar.setProgress(50);
                    } else if(!b && SettingKey.TRANSPARENCY.getInt() == 50) {
                        SettingKey.TRANSPARENCY.setInt(0);
                        transparencySeekBar.setProgress(0);
                    }
                    notifyChanged();
                }
            });
            this.productPricesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingKey.SHOW_PRODUCT_PRICES.setBoolean(b);
                    notifyChanged();
                }
            });
            this.productNumberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingKey.SHOW_PRODUCT_NUMBER.setBoolean(b);
                    notifyChanged();
                }
            });
            this.productTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingKey.SHOW_PRODUCT_TEXT.setBoolean(b);
                    notifyChanged();
                }
            });
            this.productBalanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingKey.SHOW_PRODUCT_BALANCE.setBoolean(b);
                    notifyChanged();
                }
            });
            this.quantityButtonsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingKey.SHOW_POSITION_QUANTITY_BUTTONS.setBoolean(b);
                    notifyChanged();
                }
            });
            this.customerImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingKey.SHOW_CUSTOMER_IMAGE.setBoolean(b);
                    notifyChanged();
                }
            });
            // Step buttons read editMode at the moment of the click, so the same button changes
            // receipt or product settings depending on the last button chosen.
            this.editorControl.setOnBtnClickListener(new LayoutEditorControl.ButtonListener() {
                @Override
                public void onClose() {
                    // Restores the editor box and refreshes through ViewUpdater only;
                    // changeListener is not called here, but each earlier step already went
                    // through notifyChanged.
                    editorControl.setVisibility(View.GONE);
                    editorBox.setVisibility(View.VISIBLE);
                    ViewUpdater.refresh();
                }
                @Override
                public void onIncreaseHeight() {
                    // Height and width move in steps of 5 per click; for example, a product button
                    // height of 60 becomes 65.
                    switch(editMode) {
                        case EDIT_RECEIPT:
                            SettingKey.COMMAND_BTN_HEIGHT.setInt(SettingKey.COMMAND_BTN_HEIGHT.getInt() + 5);
                            notifyChanged();
                            break;
                        case EDIT_PRODUCTS:
                            SettingKey.PRODUCT_BUTTON_HEIGHT.setInt(SettingKey.PRODUCT_BUTTON_HEIGHT.getInt() + 5);
                            notifyChanged();
                            break;
                    }
                }
                @Override
                public void onDecreaseHeight() {
                    // The lowered value is passed straight to setInt, so 65 becomes 60; this
                    // method applies no bound of its own.
                    switch(editMode) {
                        case EDIT_RECEIPT:
                            SettingKey.COMMAND_BTN_HEIGHT.setInt(SettingKey.COMMAND_BTN_HEIGHT.getInt() - 5);
                            notifyChanged();
                            break;
                        case EDIT_PRODUCTS:
                            SettingKey.PRODUCT_BUTTON_HEIGHT.setInt(SettingKey.PRODUCT_BUTTON_HEIGHT.getInt() - 5);
                            notifyChanged();
                            break;
                    }
                }
                @Override
                public void onIncreaseWidth() {
                    // Width means receipt width in receipt mode and product button size in
                    // products mode, both in steps of 5.
                    switch(editMode) {
                        case EDIT_RECEIPT:
                            SettingKey.RECEIPT_WIDTH.setInt(SettingKey.RECEIPT_WIDTH.getInt() + 5);
                            notifyChanged();
                            break;
                        case EDIT_PRODUCTS:
                            SettingKey.PRODUCT_BUTTON_SIZE.setInt(SettingKey.PRODUCT_BUTTON_SIZE.getInt() + 5);
                            notifyChanged();
                            break;
                    }
                }
                @Override
                public void onDecreaseWidth() {
                    switch(editMode) {
                        case EDIT_RECEIPT:
                            SettingKey.RECEIPT_WIDTH.setInt(SettingKey.RECEIPT_WIDTH.getInt() - 5);
                            notifyChanged();
                            break;
                        case EDIT_PRODUCTS:
                            SettingKey.PRODUCT_BUTTON_SIZE.setInt(SettingKey.PRODUCT_BUTTON_SIZE.getInt() - 5);
                            notifyChanged();
                            break;
                    }
                }
                @Override
                public void onIncreaseFont() {
                    // Font sizes move in steps of 1; for example, 14 becomes 15.
                    switch(editMode) {
                        case EDIT_RECEIPT:
                            SettingKey.RECEIPT_FONT_SIZE.setInt(SettingKey.RECEIPT_FONT_SIZE.getInt() + 1);
                            notifyChanged();
                            break;
                        case EDIT_PRODUCTS:
                            SettingKey.PRODUCT_BUTTON_FONT_SIZE.setInt(SettingKey.PRODUCT_BUTTON_FONT_SIZE.getInt() + 1);
                            notifyChanged();
                            break;
                    }
                }
                @Override
                public void onDecreaseFont() {
                    switch(editMode) {
                        case EDIT_RECEIPT:
                            SettingKey.RECEIPT_FONT_SIZE.setInt(SettingKey.RECEIPT_FONT_SIZE.getInt() - 1);
                            notifyChanged();
                            break;
                        case EDIT_PRODUCTS:
                            SettingKey.PRODUCT_BUTTON_FONT_SIZE.setInt(SettingKey.PRODUCT_BUTTON_FONT_SIZE.getInt() - 1);
                            notifyChanged();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Seeds the picker with the current background value and stores whatever getColor returns on
     * every dismissal, so closing the picker without choosing still writes its current color.
     */
    private void pickColor(View view) {
        final ColorPickerDialog dialog = new ColorPickerDialog(getContext());
        dialog.setColor(SettingKey.BACKGROUND.getValue());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SettingKey.BACKGROUND.setValue(dialog.getColor());
                notifyChanged();
            }
        });
        dialog.show();
    }
    /**
     * Lists images from the "backgrounds" folder at a width of 180 with a preview; on dismiss,
     * whatever getSelectedPath returns is stored unconditionally.
     */
    private void pickEmbeddedBackground(View view) {
        final ImagePickerDialog dialog = new ImagePickerDialog(getContext());
        dialog.setFolder("backgrounds", null);
        dialog.setImageWidth(180);
        dialog.setShowPreview(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                String path = dialog.getSelectedPath();
                SettingKey.BACKGROUND.setValue(path);
                notifyChanged();
            }
        });
        dialog.show();
    }
    private void pickGalleryImage(View view) {
        // On API 23 and higher the storage permission is checked at runtime. If a rationale should
        // be shown, a message appears and the method returns without opening the picker. Otherwise
        // permission is requested with code 999, and the picker is still started in this same call
        // without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= 23) {
            if (((BaseActivity) context).checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (((BaseActivity) context).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    UiUtil.showMessage((BaseActivity) context, R.string.txt_permissionAccessStorage);
                    return;
                } else {
                    ((BaseActivity) context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
                }
            }
        }

        // ACTION_PICK on the external images collection asks a gallery app to return a content
        // Uri. The result listener is registered on the activity before the pick is started, so a
        // handler is in place when the result arrives.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((BaseActivity) context).registerResultListener(new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only a RESULT_OK result that carries data is used; a cancelled pick leaves the
                // background unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    // The returned Uri is resolved to a file path through the MediaStore DATA
                    // column, and that path, not the Uri, is stored as the background.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String path = cursor.getString(columnIndex);
                    cursor.close();
                    SettingKey.BACKGROUND.setValue(path);
                    notifyChanged();
                }
            }
        });

        // If no installed app handles ACTION_PICK, a message is shown instead of the picker.
        try {
            ((BaseActivity) context).startActivityForResult(pickIntent, 999);
        } catch (ActivityNotFoundException ex) {
            UiUtil.showMessage(getContext(), R.string.txt_imageGalleryAppMissing);
        }
    }
    /**
     * Stores an empty string as the background value, then refreshes.
     */
    private void resetBackground(View view) {
        SettingKey.BACKGROUND.setValue("");
        notifyChanged();
    }

    /**
     * Refreshes through ViewUpdater first and then informs the listener, so the listener always
     * runs after the refresh has been requested.
     */
    public void notifyChanged() {
        ViewUpdater.refresh();
        if(this.changeListener != null) {
            this.changeListener.onChanged();
        }
    }
    /**
     * Hides every option first and then shows only those the license state allows, so calling it
     * again after a license change can both add and remove options. It ends by loading the stored
     * settings into the controls.
     */
    public void updateVisibility() {
        this.backgroundButton.setVisibility(View.GONE);
        this.receiptButton.setVisibility(View.GONE);
        this.productsButton.setVisibility(View.GONE);
        this.commandList1Button.setVisibility(View.GONE);
        this.commandList2Button.setVisibility(View.GONE);
        this.commandList3Button.setVisibility(View.GONE);
        this.keyboardButton.setVisibility(View.GONE);
        this.productGroupsSwitch.setVisibility(View.GONE);
        this.productImageSwitch.setVisibility(View.GONE);
        this.productNumberSwitch.setVisibility(View.GONE);
        this.productTextSwitch.setVisibility(View.GONE);
        this.productPricesSwitch.setVisibility(View.GONE);
        this.productBalanceSwitch.setVisibility(View.GONE);
        this.quantityButtonsSwitch.setVisibility(View.GONE);
        this.customerImageSwitch.setVisibility(View.GONE);
        this.transparencySeekBar.setVisibility(View.GONE);
        this.cornerRadiusSeekBar.setVisibility(View.GONE);

        // options by licensed edition; the scale feature counts as edition 2
        boolean scaleLicensed = LicenseManager.hasLicensedFeature(2);
        // Worked cases: with feature 2 licensed, a count of 0 or 3 is still treated as 2; without
        // that feature, the count selects the case directly.
        int editionLicensed = LicenseManager.getLicensedCount();
        if(scaleLicensed) {
            editionLicensed = 2;
        }
        // Case 0 shows the basic options. Cases 1 and 2 also add the product number and customer
        // image switches plus version-gated extras. Case 3 shows only the receipt and products
        // buttons and the product number switch. Any other count matches no case and leaves all of
        // these hidden.
        switch(editionLicensed) {
            case 0:
                this.backgroundButton.setVisibility(View.VISIBLE);
                this.receiptButton.setVisibility(View.VISIBLE);
                this.productsButton.setVisibility(View.VISIBLE);
                this.productGroupsSwitch.setVisibility(View.VISIBLE);
                this.productImageSwitch.setVisibility(View.VISIBLE);
                this.productTextSwitch.setVisibility(View.VISIBLE);
                this.productPricesSwitch.setVisibility(View.VISIBLE);
                this.transparencySeekBar.setVisibility(View.VISIBLE);
                this.cornerRadiusSeekBar.setVisibility(View.VISIBLE);
                break;

            case 1:
            case 2:
                this.backgroundButton.setVisibility(View.VISIBLE);
                this.receiptButton.setVisibility(View.VISIBLE);
                this.productsButton.setVisibility(View.VISIBLE);
                this.productGroupsSwitch.setVisibility(View.VISIBLE);
                this.productImageSwitch.setVisibility(View.VISIBLE);
                this.productNumberSwitch.setVisibility(View.VISIBLE);
                this.productTextSwitch.setVisibility(View.VISIBLE);
                this.productPricesSwitch.setVisibility(View.VISIBLE);
                this.customerImageSwitch.setVisibility(View.VISIBLE);
                this.transparencySeekBar.setVisibility(View.VISIBLE);
                this.cornerRadiusSeekBar.setVisibility(View.VISIBLE);
                // The three version checks are independent. For example, a license at 3.7 but
                // below 4.0 gets the command list and keyboard buttons but not the quantity
                // buttons switch.
                if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
                    this.commandList1Button.setVisibility(View.VISIBLE);
                    this.commandList2Button.setVisibility(View.VISIBLE);
                    this.commandList3Button.setVisibility(View.VISIBLE);
                }
                if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
                    this.keyboardButton.setVisibility(View.VISIBLE);
                }
                if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
                    this.quantityButtonsSwitch.setVisibility(View.VISIBLE);
                }
                break;

            case 3:
                this.receiptButton.setVisibility(View.VISIBLE);
                this.productsButton.setVisibility(View.VISIBLE);
                this.productNumberSwitch.setVisibility(View.VISIBLE);
                break;
        }

        // Checked after the switch, so the balance switch depends only on feature 5 and can appear
        // with any edition count, including one that matches no case.
        if(LicenseManager.hasLicensedFeature(5)) {
            this.productBalanceSwitch.setVisibility(View.VISIBLE);
        }

        // Values are loaded into every control, visible or not, so hidden switches still reflect
        // the stored settings.
        this.productGroupsSwitch.setValue(SettingKey.SHOW_BY_PRODUCT_GROUPS.getBoolean(), true);
        this.productImageSwitch.setValue(SettingKey.SHOW_PRODUCT_IMAGE.getBoolean(), true);
        this.productPricesSwitch.setValue(SettingKey.SHOW_PRODUCT_PRICES.getBoolean(), true);
        this.productNumberSwitch.setValue(SettingKey.SHOW_PRODUCT_NUMBER.getBoolean(), true);
        this.productTextSwitch.setValue(SettingKey.SHOW_PRODUCT_TEXT.getBoolean(), true);
        this.productBalanceSwitch.setValue(SettingKey.SHOW_PRODUCT_BALANCE.getBoolean(), true);
        this.quantityButtonsSwitch.setValue(SettingKey.SHOW_POSITION_QUANTITY_BUTTONS.getBoolean(), true);
        this.transparencySeekBar.setValue(SettingKey.TRANSPARENCY.getInt(), true);
        this.cornerRadiusSeekBar.setValue(SettingKey.PRODUCT_BUTTON_CORNER_RADIUS.getInt(), true);
        this.customerImageSwitch.setValue(SettingKey.SHOW_CUSTOMER_IMAGE.getBoolean(), true);
    }
    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnSomethingChangedListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Called by notifyChanged after each stored change; it carries no arguments, so the receiver
     * has to reread SettingKey to see what changed.
     */
    public interface ChangeListener {
        void onChanged();
    }
}
