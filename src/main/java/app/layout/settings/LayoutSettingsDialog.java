/*
 * Shows a full-screen layout settings screen with two faces: a scrolling menu of buttons, switches
 * and seek bars, and a layout editor that previews one kind of button at its stored size. onCreate
 * binds the views, builds or reuses the background image picker, and wires each control to a
 * listener; those listeners write settings and call back into setLayoutMode and the public fields
 * here. updateVisibility decides from the license which controls appear and loads their states
 * from settings, in onCreate and again on each onStart. setLayoutMode switches between the two
 * faces and, through applyButtonSizes, sizes the preview for the chosen mode.
 */
package app.layout.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentActivity;
import app.pelsavio.ActionClickListener;
import app.pelsavio.BackPressCallback;
import app.database.DBManager;
import app.dispatch3.DisplayDispatcher;
import app.helper.DbUtility;
import app.imagepicker.ImagePickerBuilder;
import app.imagepicker.ImageSelectionDialog;
import app.imagepicker.SourceButton;
import logging.ExceptionLogger;
import app.misc.TaggedAdapter;
import app.model.tse.FullscreenDialog;
import enums.BarcodeTypes;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.usergroups.ToggleCheckedListener;

import com.brideto.cashbox.view.general.layout.LayoutEditorView;
import com.brideto.commonslib.view.SeekBarWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Objects;

public final class LayoutSettingsDialog extends FullscreenDialog {
    /**
     * These views are bound once in onCreate and read by the click, switch and seek bar listeners.
     * They stay null until onCreate runs, so updateVisibility and setLayoutMode need onCreate to
     * have finished first.
     */
    public View adjustCommandList1Btn;
    public View adjustCommandList2Btn;
    public View adjustCommandList3Btn;
    public View adjustCustomersBtn;
    public View adjustKeyboardBtn;
    public View adjustProductsBtn;
    public View adjustReceiptBtn;
    public View adjustVariantsBtn;
    public SeekBarWithLabel cornerRadiusSeekBar;
    /**
     * Holds the last mode passed to setLayoutMode. It starts at 0, so the first call with any
     * nonzero mode always applies. Mode 1 is the menu face, and the click listener uses 2 to 5 for
     * the editor.
     */
    public int currentMode;
    public SwitchWithLabel customerImageSwitch;
    public SwitchWithLabel groupSwitch;
    /**
     * Found in the fragment manager or freshly built in onCreate; its resultListener is replaced
     * on every onCreate.
     */
    public ImageSelectionDialog imageSelectionDialog;
    /**
     * The editor face, shown for every mode other than 1. It holds the size info text and the
     * preview text view that applyButtonSizes resizes.
     */
    public LayoutEditorView layoutEditor;
    public View menuBackgroundBtn;
    public SwitchWithLabel productBalanceSwitch;
    public SwitchWithLabel productPricesSwitch;
    /**
     * The menu face holding the buttons, switches and seek bars. It is visible right after
     * onCreate and afterwards only in mode 1.
     */
    public View scrollView;
    public SwitchWithLabel showImageSwitch;
    public SwitchWithLabel showNumberSwitch;
    public SwitchWithLabel showPosQuantityButtonsSwitch;
    public SwitchWithLabel showTextSwitch;
    public SeekBarWithLabel transparencySeekBar;

    @Override
    public final void onCreate(Bundle bundle) {
        // The superclass runs first, and setContentView must come before every findViewById below,
        // or the lookups find nothing.
        super.onCreate(bundle);
        setContentView(R.layout.fragment_layout_settings);
        Window window = getWindow();
        // A dim amount of zero leaves whatever is behind the dialog undimmed. getWindow can return
        // null, hence the check.
        if (window != null) {
            window.setDimAmount(0.0f);
        }
        // Each view is looked up and stored in turn, and each lookup nests one level deeper. A
        // null at any step skips the rest and reaches its matching throw below, so onCreate never
        // reaches the wiring with a field left null.
        LayoutEditorView layoutEditorView = (LayoutEditorView) findViewById(R.id.layoutEditorView);
        if (layoutEditorView != null) {
            this.layoutEditor = layoutEditorView;
            View findViewById = findViewById(R.id.scrollView);
            if (findViewById != null) {
                this.scrollView = findViewById;
                findViewById = findViewById(R.id.adjustBackgroundBtn);
                if (findViewById != null) {
                    this.menuBackgroundBtn = findViewById;
                    findViewById = findViewById(R.id.adjustReceiptBtn);
                    if (findViewById != null) {
                        this.adjustReceiptBtn = findViewById;
                        findViewById = findViewById(R.id.adjustProductsBtn);
                        if (findViewById != null) {
                            this.adjustProductsBtn = findViewById;
                            findViewById = findViewById(R.id.adjustCustomersBtn);
                            if (findViewById != null) {
                                this.adjustCustomersBtn = findViewById;
                                findViewById = findViewById(R.id.adjustVariantsBtn);
                                if (findViewById != null) {
                                    this.adjustVariantsBtn = findViewById;
                                    findViewById = findViewById(R.id.adjustCommandList1Btn);
                                    if (findViewById != null) {
                                        this.adjustCommandList1Btn = findViewById;
                                        findViewById = findViewById(R.id.adjustCommandList2Btn);
                                        if (findViewById != null) {
                                            this.adjustCommandList2Btn = findViewById;
                                            findViewById = findViewById(R.id.adjustCommandList3Btn);
                                            if (findViewById != null) {
                                                this.adjustCommandList3Btn = findViewById;
                                                findViewById = findViewById(R.id.adjustKeyboardBtn);
                                                if (findViewById != null) {
                                                    this.adjustKeyboardBtn = findViewById;
                                                    // Switches and seek bars are cast from findViewById,
                                                    // so a view of another type under one of these ids
                                                    // throws ClassCastException here rather than
                                                    // NullPointerException.
                                                    SwitchWithLabel switchWithLabel = (SwitchWithLabel) findViewById(R.id.showByProductGroupsSwitch);
                                                    if (switchWithLabel != null) {
                                                        this.groupSwitch = switchWithLabel;
                                                        switchWithLabel = (SwitchWithLabel) findViewById(R.id.showProductImageSwitch);
                                                        if (switchWithLabel != null) {
                                                            this.showImageSwitch = switchWithLabel;
                                                            switchWithLabel = (SwitchWithLabel) findViewById(R.id.showProductNumberSwitch);
                                                            if (switchWithLabel != null) {
                                                                this.showNumberSwitch = switchWithLabel;
                                                                switchWithLabel = (SwitchWithLabel) findViewById(R.id.showProductTextSwitch);
                                                                if (switchWithLabel != null) {
                                                                    this.showTextSwitch = switchWithLabel;
                                                                    switchWithLabel = (SwitchWithLabel) findViewById(R.id.showProductPricesSwitch);
                                                                    if (switchWithLabel != null) {
                                                                        this.productPricesSwitch = switchWithLabel;
                                                                        switchWithLabel = (SwitchWithLabel) findViewById(R.id.showProductBalanceSwitch);
                                                                        if (switchWithLabel != null) {
                                                                            this.productBalanceSwitch = switchWithLabel;
                                                                            switchWithLabel = (SwitchWithLabel) findViewById(R.id.showPositionQuantityButtonsSwitch);
                                                                            if (switchWithLabel != null) {
                                                                                this.showPosQuantityButtonsSwitch = switchWithLabel;
                                                                                switchWithLabel = (SwitchWithLabel) findViewById(R.id.showCustomerImageSwitch);
                                                                                if (switchWithLabel != null) {
                                                                                    this.customerImageSwitch = switchWithLabel;
                                                                                    SeekBarWithLabel seekBarWithLabel = (SeekBarWithLabel) findViewById(R.id.adjustTransparencySeekBar);
                                                                                    if (seekBarWithLabel != null) {
                                                                                        this.transparencySeekBar = seekBarWithLabel;
                                                                                        seekBarWithLabel = (SeekBarWithLabel) findViewById(R.id.adjustCornerRadiusSeekBar);
                                                                                        if (seekBarWithLabel != null) {
                                                                                            this.cornerRadiusSeekBar = seekBarWithLabel;
                                                                                            // The close button is only needed inside onCreate,
                                                                                            // so it is not kept in a field.
                                                                                            View closeBtn = findViewById(R.id.editorCloseBtn);
                                                                                            if (closeBtn != null) {
                                                                                                // requireNonNull throws when the dialog has no owner
                                                                                                // activity, and the cast requires that activity to
                                                                                                // be a FragmentActivity, because the picker lives in
                                                                                                // its support fragment manager.
                                                                                                Activity ownerActivity = getOwnerActivity2();
                                                                                                Objects.requireNonNull(ownerActivity);
                                                                                                FragmentManager supportFragmentManager = ((FragmentActivity) ownerActivity).getSupportFragmentManager();
                                                                                                // A picker already registered under this tag is
                                                                                                // reused, for example one restored with the
                                                                                                // activity's fragments after recreation. A new one
                                                                                                // is built only when none is found.
                                                                                                this.imageSelectionDialog = (ImageSelectionDialog) supportFragmentManager.findFragmentByTag("LayoutSettingsDialog.ImageSelectionDialog.Background");
                                                                                                if (this.imageSelectionDialog == null) {
                                                                                                    ImagePickerBuilder imagePickerBuilder = new ImagePickerBuilder();
                                                                                                    imagePickerBuilder.localFileConversionEnabled = true;
                                                                                                    // These owner fields become the builder's defaults
                                                                                                    // for images picked here. The same entity type is
                                                                                                    // reused for the document owner button a few lines
                                                                                                    // down.
                                                                                                    EntityType entityType = imagePickerBuilder.defaultOwnerEntityType = EntityType.BASICSETTING;
                                                                                                    imagePickerBuilder.defaultOwnerDocumentType = 2;
                                                                                                    imagePickerBuilder.defaultOwnerEntityID = -1L;
                                                                                                    imagePickerBuilder.documentTargetWidthPx = 1000;
                                                                                                    imagePickerBuilder.documentTargetHeightPx = 1000;
                                                                                                    imagePickerBuilder.addAssetFile("backgrounds", getContext().getString(R.string.lbl_chooseEmbeddedBackgroundImage));
                                                                                                    imagePickerBuilder.addDocumentOwnerButton(entityType, getContext().getString(R.string.lbl_documents));
                                                                                                    // Each source button is added only once
                                                                                                    SourceButton galleryButton = new SourceButton(5, DbUtility.getString(DbUtility.resources, R.string.lbl_imageGallery));
                                                                                                    // sourceButtons is the builder's own list, so adding
                                                                                                    // to it here changes what buildFragment receives.
                                                                                                    ArrayList sourceButtons = imagePickerBuilder.sourceButtons;
                                                                                                    if (!sourceButtons.contains(galleryButton)) {
                                                                                                        sourceButtons.add(galleryButton);
                                                                                                    }
                                                                                                    imagePickerBuilder.addDirectoryChoice();
                                                                                                    SourceButton colorButton = new SourceButton(4, DbUtility.getString(DbUtility.resources, R.string.lbl_chooseColor));
                                                                                                    if (!sourceButtons.contains(colorButton)) {
                                                                                                        sourceButtons.add(colorButton);
                                                                                                    }
                                                                                                    imagePickerBuilder.showRemoveButton = true;
                                                                                                    this.imageSelectionDialog = imagePickerBuilder.buildFragment();
                                                                                                }
                                                                                                // Setting the listener after the lookup-or-build
                                                                                                // means a reused picker also reports to a fresh
                                                                                                // DisplayDispatcher(14), replacing whatever listener
                                                                                                // it held.
                                                                                                this.imageSelectionDialog.resultListener = new DisplayDispatcher(14);
                                                                                                // updateVisibility runs before any listener is
                                                                                                // attached. The checked states and progress it loads
                                                                                                // from settings therefore cannot reach the listeners
                                                                                                // created below and write back.
                                                                                                updateVisibility();
                                                                                                // Starts on the menu face: 8 is View.GONE and 0 is
                                                                                                // View.VISIBLE. currentMode is still 0 here, not 1,
                                                                                                // so the close button's first press calls
                                                                                                // setLayoutMode(1), which succeeds and keeps the
                                                                                                // dialog open.
                                                                                                this.layoutEditor.setVisibility(8);
                                                                                                // The editor's own buttons report through a
                                                                                                // TaggedAdapter that holds this dialog.
                                                                                                this.layoutEditor.setOnBtnClickListener(new TaggedAdapter(17, this));
                                                                                                this.scrollView.setVisibility(0);
                                                                                                // The background button uses ActionClickListener,
                                                                                                // which also gets the fragment manager the picker
                                                                                                // was looked up in. The other buttons use
                                                                                                // LayoutSettingsClickListener with actions 1 to 8,
                                                                                                // which must match the cases in its onClick.
                                                                                                this.menuBackgroundBtn.setOnClickListener(new ActionClickListener(this, supportFragmentManager, 6));
                                                                                                this.adjustReceiptBtn.setOnClickListener(new LayoutSettingsClickListener(this, 1));
                                                                                                this.adjustProductsBtn.setOnClickListener(new LayoutSettingsClickListener(this, 2));
                                                                                                this.adjustCustomersBtn.setOnClickListener(new LayoutSettingsClickListener(this, 3));
                                                                                                this.adjustVariantsBtn.setOnClickListener(new LayoutSettingsClickListener(this, 4));
                                                                                                this.adjustCommandList1Btn.setOnClickListener(new LayoutSettingsClickListener(this, 5));
                                                                                                this.adjustCommandList2Btn.setOnClickListener(new LayoutSettingsClickListener(this, 6));
                                                                                                this.adjustCommandList3Btn.setOnClickListener(new LayoutSettingsClickListener(this, 7));
                                                                                                this.adjustKeyboardBtn.setOnClickListener(new LayoutSettingsClickListener(this, 8));
                                                                                                // Switch listener numbers 0 to 6 match the cases in
                                                                                                // LayoutSettingsSwitchListener. The product image
                                                                                                // switch uses ToggleCheckedListener instead, so its
                                                                                                // 3 is unrelated to the prices switch's 3.
                                                                                                this.groupSwitch.setOnCheckedChangeListener(new LayoutSettingsSwitchListener(0));
                                                                                                this.showImageSwitch.setOnCheckedChangeListener(new ToggleCheckedListener(3, this));
                                                                                                this.showNumberSwitch.setOnCheckedChangeListener(new LayoutSettingsSwitchListener(1));
                                                                                                this.showTextSwitch.setOnCheckedChangeListener(new LayoutSettingsSwitchListener(2));
                                                                                                this.productPricesSwitch.setOnCheckedChangeListener(new LayoutSettingsSwitchListener(3));
                                                                                                this.productBalanceSwitch.setOnCheckedChangeListener(new LayoutSettingsSwitchListener(4));
                                                                                                this.showPosQuantityButtonsSwitch.setOnCheckedChangeListener(new LayoutSettingsSwitchListener(5));
                                                                                                this.customerImageSwitch.setOnCheckedChangeListener(new LayoutSettingsSwitchListener(6));
                                                                                                SeekBarWithLabel seekBarWithLabel2 = this.transparencySeekBar;
                                                                                                // The label is the resource text followed by the
                                                                                                // current value and a percent sign; for example, a
                                                                                                // stored transparency of 40 ends the label with 40%.
                                                                                                // LayoutSettingsSeekBarListener rebuilds a label of
                                                                                                // the same kind on every change.
                                                                                                StringBuilder stringBuilder = new StringBuilder();
                                                                                                ExceptionLogger.appendResourceString(DbUtility.resources, R.string.lbl_adjustTransparency, stringBuilder, " ");
                                                                                                stringBuilder.append(SettingKey.TRANSPARENCY.getInt());
                                                                                                stringBuilder.append("%");
                                                                                                seekBarWithLabel2.setLabel(stringBuilder.toString());
                                                                                                ProgressBar progressBar = this.transparencySeekBar;
                                                                                                // A setting without a maxValue leaves the seek bar
                                                                                                // range open up to Integer.MAX_VALUE.
                                                                                                Integer num = SettingKey.TRANSPARENCY.maxValue;
                                                                                                if (num == null) {
                                                                                                    num = Integer.valueOf(Integer.MAX_VALUE);
                                                                                                }
                                                                                                progressBar.setMax(num.intValue());
                                                                                                // Action 0 selects transparency in
                                                                                                // LayoutSettingsSeekBarListener, and action 1 below
                                                                                                // selects corner radius.
                                                                                                this.transparencySeekBar.setOnSeekBarChangeListener(new LayoutSettingsSeekBarListener(this, 0));
                                                                                                seekBarWithLabel2 = this.cornerRadiusSeekBar;
                                                                                                stringBuilder = new StringBuilder();
                                                                                                ExceptionLogger.appendResourceString(DbUtility.resources, R.string.lbl_adjustCornerRadius, stringBuilder, " ");
                                                                                                stringBuilder.append(SettingKey.CORNER_RADIUS.getInt());
                                                                                                // Corner radius is labelled in px, while
                                                                                                // transparency uses a percent sign.
                                                                                                stringBuilder.append(" px");
                                                                                                seekBarWithLabel2.setLabel(stringBuilder.toString());
                                                                                                ProgressBar progressBar2 = this.cornerRadiusSeekBar;
                                                                                                Integer num2 = SettingKey.CORNER_RADIUS.maxValue;
                                                                                                if (num2 == null) {
                                                                                                    num2 = Integer.valueOf(Integer.MAX_VALUE);
                                                                                                }
                                                                                                progressBar2.setMax(num2.intValue());
                                                                                                this.cornerRadiusSeekBar.setOnSeekBarChangeListener(new LayoutSettingsSeekBarListener(this, 1));
                                                                                                // Action 0 on the close button returns from an
                                                                                                // editor mode to the menu, and dismisses only when
                                                                                                // mode 1 is already current.
                                                                                                closeBtn.setOnClickListener(new LayoutSettingsClickListener(this, 0));
                                                                                                // Back presses go to a BackPressCallback holding
                                                                                                // this dialog. It is registered on the dialog's
                                                                                                // OnBackPressedDispatcher after every field is
                                                                                                // bound.
                                                                                                getOnBackPressedDispatcher().a(new BackPressCallback(12, this));
                                                                                                return;
                                                                                            }
                                                                                            // This throw and each one after it closes one null
                                                                                            // check above, innermost first. This one belongs to
                                                                                            // the close button, and the last one to the layout
                                                                                            // editor.
                                                                                            throw new NullPointerException();
                                                                                        }
                                                                                        throw new NullPointerException();
                                                                                    }
                                                                                    throw new NullPointerException();
                                                                                }
                                                                                throw new NullPointerException();
                                                                            }
                                                                            throw new NullPointerException();
                                                                        }
                                                                        throw new NullPointerException();
                                                                    }
                                                                    throw new NullPointerException();
                                                                }
                                                                throw new NullPointerException();
                                                            }
                                                            throw new NullPointerException();
                                                        }
                                                        throw new NullPointerException();
                                                    }
                                                    throw new NullPointerException();
                                                }
                                                throw new NullPointerException();
                                            }
                                            throw new NullPointerException();
                                        }
                                        throw new NullPointerException();
                                    }
                                    throw new NullPointerException();
                                }
                                throw new NullPointerException();
                            }
                            throw new NullPointerException();
                        }
                        throw new NullPointerException();
                    }
                    throw new NullPointerException();
                }
                throw new NullPointerException();
            }
            throw new NullPointerException();
        }
        throw new NullPointerException();
    }

    /**
     * Only passes the context on; every view is bound later, in onCreate.
     */
    public LayoutSettingsDialog(Context context) {
        super(context);
    }

    @Override
    public final void onStart() {
        // Each start reapplies the license-driven visibility and reloads control states from
        // settings, so changes made while the dialog was stopped show up.
        super.onStart();
        updateVisibility();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Caches held by DBManager are cleared whenever the dialog stops.
        DBManager.cleanupCaches();
    }

    /**
     * Returns false and changes nothing when mode is already current. The close action relies on
     * that result to decide whether to dismiss.
     */
    public final boolean setLayoutMode(int mode) {
        if (this.currentMode == mode) {
            return false;
        }
        this.currentMode = mode;
        // applyButtonSizes reads currentMode, so it must run after the assignment above. The face
        // swap below runs whether or not it found sizes.
        applyButtonSizes();
        // Mode 1 is the menu face; every other mode, including 0, shows the editor.
        if (mode == 1) {
            this.layoutEditor.setVisibility(8);
            this.scrollView.setVisibility(0);
        } else {
            this.layoutEditor.setVisibility(0);
            this.scrollView.setVisibility(8);
        }
        return true;
    }

    public final void updateVisibility() {
        // Everything is hidden first, so each call starts from the same state and only the license
        // branches below decide what reappears. Without this step, a control shown by an earlier
        // call would stay visible.
        this.menuBackgroundBtn.setVisibility(8);
        this.adjustReceiptBtn.setVisibility(8);
        this.adjustProductsBtn.setVisibility(8);
        this.adjustCustomersBtn.setVisibility(8);
        this.adjustVariantsBtn.setVisibility(8);
        this.adjustCommandList1Btn.setVisibility(8);
        this.adjustCommandList2Btn.setVisibility(8);
        this.adjustCommandList3Btn.setVisibility(8);
        this.adjustKeyboardBtn.setVisibility(8);
        this.groupSwitch.setVisibility(8);
        this.showImageSwitch.setVisibility(8);
        this.showNumberSwitch.setVisibility(8);
        this.showTextSwitch.setVisibility(8);
        this.productPricesSwitch.setVisibility(8);
        this.productBalanceSwitch.setVisibility(8);
        this.showPosQuantityButtonsSwitch.setVisibility(8);
        this.customerImageSwitch.setVisibility(8);
        this.transparencySeekBar.setVisibility(8);
        this.cornerRadiusSeekBar.setVisibility(8);
        // A licensed feature 2 overrides the licensed count with 2. Such a license therefore
        // always takes the wider branch below, whatever getLicensedCount returns.
        boolean hasLicensedFeature = LicenseManager.hasLicensedFeature(2);
        int dealerCount = LicenseManager.getLicensedCount();
        if (hasLicensedFeature) {
            dealerCount = 2;
        }
        // Count 0 shows a base set, and counts 1 and 2 show a wider set with further version
        // checks. Count 3 shows a small set, and any other count shows nothing from this block.
        if (dealerCount != 0) {
            if (dealerCount != 1 && dealerCount != 2) {
                // Count 3 shows only the receipt and product buttons, the product number switch
                // and the three command list buttons. The background button, the other switches
                // and both seek bars stay hidden.
                if (dealerCount == 3) {
                    this.adjustReceiptBtn.setVisibility(0);
                    this.adjustProductsBtn.setVisibility(0);
                    this.showNumberSwitch.setVisibility(0);
                    this.adjustCommandList1Btn.setVisibility(0);
                    this.adjustCommandList2Btn.setVisibility(0);
                    this.adjustCommandList3Btn.setVisibility(0);
                }
            } else {
                // Counts 1 and 2 add the number and customer image switches to the base set. Each
                // license version check below then adds more controls, independently of the
                // others.
                this.menuBackgroundBtn.setVisibility(0);
                this.adjustReceiptBtn.setVisibility(0);
                this.adjustProductsBtn.setVisibility(0);
                this.groupSwitch.setVisibility(0);
                this.showImageSwitch.setVisibility(0);
                this.showNumberSwitch.setVisibility(0);
                this.showTextSwitch.setVisibility(0);
                this.productPricesSwitch.setVisibility(0);
                this.customerImageSwitch.setVisibility(0);
                this.transparencySeekBar.setVisibility(0);
                this.cornerRadiusSeekBar.setVisibility(0);
                // For example, a license version that passes the 3.4 and 3.7 checks but not 4.0
                // shows the command list and keyboard buttons. The position quantity switch and
                // the customers and variants buttons stay hidden.
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
                    this.adjustCommandList1Btn.setVisibility(0);
                    this.adjustCommandList2Btn.setVisibility(0);
                    this.adjustCommandList3Btn.setVisibility(0);
                }
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
                    this.adjustKeyboardBtn.setVisibility(0);
                }
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
                    this.showPosQuantityButtonsSwitch.setVisibility(0);
                }
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_4)) {
                    this.adjustCustomersBtn.setVisibility(0);
                    this.adjustVariantsBtn.setVisibility(0);
                }
            }
        } else {
            // Count 0 shows the background, receipt and product buttons, the group, image, text
            // and price switches, and both seek bars. It shows no number or customer image switch
            // and no command list, keyboard, customer or variant button.
            this.menuBackgroundBtn.setVisibility(0);
            this.adjustReceiptBtn.setVisibility(0);
            this.adjustProductsBtn.setVisibility(0);
            this.groupSwitch.setVisibility(0);
            this.showImageSwitch.setVisibility(0);
            this.showTextSwitch.setVisibility(0);
            this.productPricesSwitch.setVisibility(0);
            this.transparencySeekBar.setVisibility(0);
            this.cornerRadiusSeekBar.setVisibility(0);
        }
        // Feature 5 shows the balance switch on top of whichever branch ran, including count 3 and
        // unknown counts.
        if (LicenseManager.hasLicensedFeature(5)) {
            this.productBalanceSwitch.setVisibility(0);
        }
        // States are loaded for every control, whether shown or hidden.
        this.groupSwitch.setChecked(SettingKey.SHOW_BY_PRODUCT_GROUPS.getBoolean(), true);
        this.showImageSwitch.setChecked(SettingKey.SHOW_PRODUCT_IMAGE.getBoolean(), true);
        this.productPricesSwitch.setChecked(SettingKey.SHOW_PRODUCT_PRICES.getBoolean(), true);
        this.showNumberSwitch.setChecked(SettingKey.SHOW_PRODUCT_NUMBER.getBoolean(), true);
        this.showTextSwitch.setChecked(SettingKey.SHOW_PRODUCT_TEXT.getBoolean(), true);
        this.productBalanceSwitch.setChecked(SettingKey.SHOW_PRODUCT_BALANCE.getBoolean(), true);
        this.showPosQuantityButtonsSwitch.setChecked(SettingKey.SHOW_POSITION_QUANTITY_BUTTONS.getBoolean(), true);
        // The seek bars take the stored ints directly; their max was set from each setting's
        // maxValue in onCreate.
        this.transparencySeekBar.setProgressValue(SettingKey.TRANSPARENCY.getInt());
        this.cornerRadiusSeekBar.setProgressValue(SettingKey.CORNER_RADIUS.getInt());
        this.customerImageSwitch.setChecked(SettingKey.SHOW_CUSTOMER_IMAGE.getBoolean(), true);
    }

    public final void applyButtonSizes() {
        // BarcodeTypes.toLayoutType maps currentMode to one of four size groups. Any other result
        // returns early, leaving the size text and preview with their previous values.
        int toLayoutType = BarcodeTypes.toLayoutType(this.currentMode);
        int width;
        int buttonHeight;
        int fontSize;
        if (toLayoutType == 1) {
            // The receipt group takes its height from COMMAND_BTN_HEIGHT, together with the
            // receipt width and receipt font size.
            width = SettingKey.RECEIPT_WIDTH.getInt();
            buttonHeight = SettingKey.COMMAND_BTN_HEIGHT.getInt();
            fontSize = SettingKey.RECEIPT_FONT_SIZE.getInt();
        } else if (toLayoutType == 2) {
            width = SettingKey.PRODUCT_BUTTON_SIZE.getInt();
            buttonHeight = SettingKey.PRODUCT_BUTTON_HEIGHT.getInt();
            fontSize = SettingKey.PRODUCT_BUTTON_FONT_SIZE.getInt();
        } else if (toLayoutType == 3) {
            width = SettingKey.CUSTOMER_BUTTON_WIDTH.getInt();
            buttonHeight = SettingKey.CUSTOMER_BUTTON_HEIGHT.getInt();
            fontSize = SettingKey.CUSTOMER_BUTTON_FONT_SIZE.getInt();
        } else if (toLayoutType == 4) {
            width = SettingKey.PRODUCT_VARIANT_BUTTON_WIDTH.getInt();
            buttonHeight = SettingKey.PRODUCT_VARIANT_BUTTON_HEIGHT.getInt();
            fontSize = SettingKey.PRODUCT_VARIANT_FONT_SIZE.getInt();
        } else {
            return;
        }
        LayoutEditorView layoutEditorView = this.layoutEditor;
        // Height is shown before width. For example, height 80, width 120 and font 14 give "⇕ 80,
        // ⇔ 120,  Aa 14".
        layoutEditorView.sizeInfoTextView.setText("⇕ " + buttonHeight + ",  ⇔ " + width + ",  Aa " + fontSize);
        TextView previewTextView = layoutEditorView.previewTextView;
        ViewGroup.LayoutParams layoutParams = previewTextView.getLayoutParams();
        // LayoutParams width and height are in pixels, so the stored sizes apply as pixels. The
        // params are set back with setLayoutParams so the new size takes effect.
        // setTextSize(float) treats the font size as scaled pixels.
        layoutParams.width = width;
        layoutParams.height = buttonHeight;
        previewTextView.setLayoutParams(layoutParams);
        previewTextView.setTextSize(fontSize);
    }
}
