/*
 * A labelled button that holds a list of entities of one kind, the current selection and an
 * optional default entity, and opens a SelectionDialog to change the selection. setupEntities must
 * run first: it filters the given collection by kind into entityList and builds the dialog's
 * adapter. Later selections are kept only if their id appears in entityList. Selection setters
 * rebuild selectedEntities and refresh the button text through updateLabelText, while
 * getSelectedEntities translates the selection, returning an empty list when every entity is
 * selected and the default entity when nothing is. onDraw paints the label and a help icon over
 * the normal button face, and several public methods are aliases that forward to one of these core
 * methods.
 */
package com.brideto.cashbox.view.general;

import app.pelsavio.DismissHandler;
import app.pelsavio.ViewActionListener;
import app.pelsavio.ViewTouchListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.notification.SelectionCallback;
import app.notification.ListCallback;
import app.notification.SelectionDialog;
import app.notification.EntitySelectionAdapter;

import app.log.AppLogger;

import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.resources.styles.StyleAttrIds;

import app.helper.DbUtility;

import app.settings3.SelectableItem;
import app.settings3.EntityType;

public class SelectionButtonWithLabel<ENTITY_TYPE extends SelectableItem> extends Button {
    public static final int STYLE_FLAG_NONE = 0;
    public static final int DEFAULT_VALUE = 0;
    public static int defaultSelection = 0;
    /**
     * Passed as true to setSearchVisible for every dialog opened by showSelectionDialog.
     */
    public final boolean IS_DIALOG_ENABLED_DEFAULT = true;

    public EntityType entityType = EntityType.NONE;
    /**
     * selectedEntities stays null until a selection call or ensureSelectedEntities creates it;
     * setupEntities assigns entityList and entities the same filtered list.
     */
    public ArrayList<ENTITY_TYPE> selectedEntities;
    public ArrayList<ENTITY_TYPE> entityList;
    public ArrayList<ENTITY_TYPE> entities;
    public EntitySelectionAdapter selectionAdapter;
    public boolean readonly = false;
    public boolean multiselect = false;
    public String label = "";
    public String labelSelectionDialog = "";
    public Drawable drawable = null;
    public String additionalButtonLabel = "";
    public Drawable additionalButtonDrawable = null;
    public final Paint labelPaint = new Paint();
    public CharSequence helpText = "";
    public final Drawable helpIcon;
    public final int helpPadding;
    public final int helpIconSize;
    /**
     * Only cleared within this class; isRefreshNeeded, isChanged and isSelectionChanged all report
     * this value.
     */
    public boolean refreshNeeded = false;
    /**
     * Stands in for an empty selection: getFirstSelectedEntity and getSelectedEntities return it
     * when nothing is selected, and a non-null default is needed for the dialog's remove button in
     * single-select mode.
     */
    public ENTITY_TYPE defaultEntity = null;
    public ListCallback selectionChangedListener;
    public SelectionCallback additionalButtonListener;
    /**
     * When true, the dialog opens with its list view hidden.
     */
    public boolean selectAllAtStart = false;
    /**
     * Passed to setSelectionButtonsVisible when the dialog opens.
     */
    public boolean showFilter = false;
    public boolean allowEmptySelection = false;


    public SelectionButtonWithLabel(Context context, AttributeSet attrs) {
        this(context, attrs, STYLE_FLAG_NONE);
    }

    @SuppressWarnings("unused")
    public SelectionButtonWithLabel(Context context, AttributeSet attrs, int flags) {
        // The style resource applies only when the theme leaves selectionButtonWithLabelStyle
        // unset, which is standard Android style resolution.
        super(context, attrs, R.attr.selectionButtonWithLabelStyle, R.style.Local_Theme_Widget_SelectionButtonWithLabelStyle);
        helpPadding = UIUtility.dpToPxWithContext(context, 2);
        helpIconSize = UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.helpIconSize);

        // Index 0 holds the help text, index 1 the label and index 2 the readonly flag; the same
        // style pair as super is passed so the values resolve from the same style.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrIds.attrIdsQuadAlt, R.attr.selectionButtonWithLabelStyle,
                R.style.Local_Theme_Widget_SelectionButtonWithLabelStyle);
        // Field initialisers have already run, so labelSelectionDialog is still empty here and
        // setLabel copies the label into it as the dialog title.
        setLabel(a.getString(1));
        helpText = a.getText(0);
        readonly = a.getBoolean(2, false);
        a.recycle();

        // setTextAppearance runs before setTextColor and setTextSize, so the theme colour and size
        // below override the ones the appearance applies.
        super.setGravity(Gravity.LEFT);
        super.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        super.setTextColor(UIUtility.getThemeColor(getContext(), R.attr.controlTextColor));
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.controlTextSize));
        // labelPaint is separate from the button's own text paint and is used only for the label
        // drawn in onDraw.
        labelPaint.setColor(UIUtility.getThemeColor(getContext(), R.attr.labelTextColor));
        labelPaint.setTextSize(UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.labelTextSize));
        labelPaint.setAntiAlias(true);
        super.setMinimumHeight(UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.fieldMinimumHeight));

        helpIcon = getContext().getDrawable(R.drawable.help);

        super.setOnTouchListener(new ViewTouchListener(this, 1));

        super.setOnClickListener(new ViewActionListener(13, this));

        // Applies the editable background and makes the button clickable, keeping the padding set
        // so far.
        setIsReadonly(false);
    }

    /**
     * The all-selected case is detected by count only: when selectedEntities has as many elements
     * as entityList, the result is a new empty list. When the selection is empty and a default
     * exists, the result is a one-element list holding the default. Otherwise the live
     * selectedEntities list is returned, so changes to the result change the selection. Example:
     * with 4 entities, 4 selected gives [], 0 selected with default D gives [D], and 2 selected
     * gives those 2.
     */
    public final List<ENTITY_TYPE> getSelectedEntities(boolean resetRefreshNeeded) {
        if (selectedEntities != null && entityList != null && selectedEntities.size() == entityList.size()) {
            if (resetRefreshNeeded) {
                refreshNeeded = false;
            }
            return new ArrayList<>();
        } else if (selectedEntities != null && selectedEntities.isEmpty() && defaultEntity != null) {
            List<ENTITY_TYPE> tempList = new ArrayList<>();
            tempList.add(defaultEntity);
            return tempList;
        }
        return ensureSelectedEntities(resetRefreshNeeded);
    }

    /**
     * Creates selectedEntities on first use so callers never get null; the returned list is the
     * field itself, not a copy.
     */
    public final List<ENTITY_TYPE> ensureSelectedEntities(boolean resetRefreshNeeded) {
        if (resetRefreshNeeded) {
            refreshNeeded = false;
        }
        if (selectedEntities == null) {
            selectedEntities = new ArrayList<>();
        }
        return selectedEntities;
    }

    /**
     * Falls back to defaultEntity, which may be null, when the selection is null or empty.
     */
    public final ENTITY_TYPE getFirstSelectedEntity(boolean resetRefreshNeeded) {
        if (resetRefreshNeeded) refreshNeeded = false;
        if (selectedEntities != null && !selectedEntities.isEmpty()) {
            return selectedEntities.get(0);
        } else {
            return defaultEntity;
        }
    }

    /**
     * Always clears refreshNeeded. The result is <NONE> when nothing is selected or the only
     * selection equals defaultEntity. When the selected count matches entityList's count, the
     * result is an empty string. Otherwise it is the labels joined by separator, e.g. A and B with
     * ", " give "A, B". Unlike updateLabelText, line breaks inside labels are kept.
     */
    public final String buildSelectionText(String separator) {
        refreshNeeded = false;
        StringBuilder builder = new StringBuilder();
        if (selectedEntities != null && !selectedEntities.isEmpty()) {
            if (selectedEntities.size() == 1 && selectedEntities.get(0).equals(defaultEntity)) {
                builder.append("<NONE>");
            } else if (selectedEntities.size() == entityList.size()) {
                builder.append("");
            } else {
                for (ENTITY_TYPE entity : selectedEntities) {
                    if (builder.length() > 0) {
                        builder.append(separator);
                    }
                    builder.append(entity.getLabel());
                }
            }
        } else {
            builder.append("<NONE>");
        }
        return builder.toString();
    }

    public boolean isRefreshNeeded() {
        return refreshNeeded;
    }

    //<editor-fold desc="spinner entity handling">
    public final void setupEntities(EntityType eType, Collection<ENTITY_TYPE> entities, ENTITY_TYPE standardEntity) {
        // Keeps only the items whose kind equals eType, builds a new adapter on that list and
        // refreshes the text; selectedEntities is left as it was, even if its items are no longer
        // in the list.
        refreshNeeded = false;
        entityType = eType;
        defaultEntity = standardEntity;
        // A new list each call, so the adapter created below and the entities field both see only
        // this filtered set.
        this.entities = entityList = new ArrayList<>();
        for (ENTITY_TYPE entity : entities) {
            if (entity.getKind() == this.entityType) {
                entityList.add(entity);
            }
        }
        selectionAdapter = new EntitySelectionAdapter(super.getContext(), entityList);
        updateLabelText();
    }

    public final void selectEntities(Collection<ENTITY_TYPE> entities, boolean resetRefreshNeeded) {
        // A null or empty collection selects every entity in entityList, which getSelectedEntities
        // then reports as an empty list.
        if (entities == null || entities.isEmpty()) {
            setSelectedEntities(entityList, resetRefreshNeeded);
        } else {
            setSelectedEntities(entities, resetRefreshNeeded);
        }
    }

    public List<? extends SelectableItem> getEntityList() {
        return entityList;
    }

    public final void setSelectedEntities(Collection<ENTITY_TYPE> entities, boolean resetRefreshNeeded) {
        try {
            // Starts from a fresh list and keeps only incoming entities whose kind matches
            // entityType and whose id is present in entityList. The caller's instances are stored,
            // not the matching ones from entityList. With a null input or no entityList, the
            // selection becomes empty.
            if (resetRefreshNeeded) refreshNeeded = false;
            selectedEntities = new ArrayList<>();
            if (entities != null) {
                if (entityList != null) {
                    // Collectors.toMap throws IllegalStateException when two entities in
                    // entityList share an id; the catch below logs it, leaving the selection empty
                    // and the text not updated.
                    Map<Object, ENTITY_TYPE> entityMap = entityList.stream().collect(Collectors.toMap(ENTITY_TYPE::getId, t -> t));
                    for (ENTITY_TYPE entity : entities) {
                        if (entity.getKind() == entityType && entityMap.containsKey(entity.getId())) {
                            selectedEntities.add(entity);
                        }
                    }
                }
            }
            updateLabelText();
        } catch (Exception e) {
            AppLogger.warnException("SelectionButtonWithLabel.setSelectedEntities: Failed with: ", e);
        }
    }

    public final void selectEntity(ENTITY_TYPE entity) {
        // refreshNeeded is cleared even for null, which otherwise leaves the selection untouched.
        // A non-null entity replaces the selection with just that one, subject to the same kind
        // and id check.
        refreshNeeded = false;
        if (entity == null) {
            return;
        }
        ArrayList<ENTITY_TYPE> tempList = new ArrayList<>();
        tempList.add(entity);
        setSelectedEntities(tempList, true);
    }
//</editor-fold>

    public final ENTITY_TYPE getSelectedEntity(boolean resetRefreshNeeded) {
        return getFirstSelectedEntity(resetRefreshNeeded);
    }

    public final List<ENTITY_TYPE> getSelectedObjects(boolean resetRefreshNeeded) {
        return getSelectedEntities(resetRefreshNeeded);
    }

    public final boolean isChanged() {
        return isRefreshNeeded();
    }

    public final boolean isSelectionChanged() {
        return isRefreshNeeded();
    }

    public final void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public final void setFilterVisible(boolean showFilter) {
        setShowFilter(showFilter);
    }

    public final void setItems(EntityType eType, Collection<ENTITY_TYPE> entities, ENTITY_TYPE standardEntity) {
        setupEntities(eType, entities, standardEntity);
    }

    public final void setSelectionList(EntityType eType, Collection<ENTITY_TYPE> entities, ENTITY_TYPE standardEntity) {
        setupEntities(eType, entities, standardEntity);
    }

    public final void setup(EntityType eType, Collection<ENTITY_TYPE> entities, ENTITY_TYPE standardEntity) {
        setupEntities(eType, entities, standardEntity);
    }

    public final void setSelectedEntity(ENTITY_TYPE entity) {
        selectEntity(entity);
    }

    public final void setSelectedItem(ENTITY_TYPE entity) {
        selectEntity(entity);
    }

    public final void setSelectedObjects(Collection<ENTITY_TYPE> entities, boolean resetRefreshNeeded) {
        selectEntities(entities, resetRefreshNeeded);
    }

    public final void setSelectedItems(Collection<ENTITY_TYPE> entities, boolean resetRefreshNeeded) {
        // Unlike setSelectedObjects and setSelection, this skips the rule in selectEntities that
        // an empty collection means all.
        setSelectedEntities(entities, resetRefreshNeeded);
    }

    public final void setSelection(Collection<ENTITY_TYPE> entities, boolean resetRefreshNeeded) {
        selectEntities(entities, resetRefreshNeeded);
    }

    public final void showSelectionDialog() {
        // A new dialog is built on each call from the current fields, so changes to multiselect,
        // labels or the default take effect the next time it opens.
        SelectionDialog dialog = new SelectionDialog(getContext());
        dialog.setTitle(labelSelectionDialog);
        dialog.titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        dialog.setListAdapter(selectionAdapter);
        dialog.setMultiSelect(multiselect);
        dialog.setSelectionButtonsVisible(showFilter);
        dialog.setSearchVisible(IS_DIALOG_ENABLED_DEFAULT);
        // The same flag is stored on the dialog and used to hide the list view when
        // selectAllAtStart is set.
        boolean listHidden = dialog.listHidden = selectAllAtStart;
        dialog.selectionListView.setVisibility(listHidden ? View.GONE : View.VISIBLE);

        // Additional Button
        String additionalText = additionalButtonLabel;
        ButtonWithScaledImage additionalBtn = dialog.additionalButton;
        additionalBtn.setText(additionalText);
        // An empty or null label hides the extra button with INVISIBLE, which still reserves its
        // space, whereas the remove button below uses GONE.
        if (additionalText != null && additionalText.length() > 0) {
            additionalBtn.setVisibility(View.VISIBLE);
        } else {
            additionalBtn.setVisibility(View.INVISIBLE);
        }
        additionalBtn.setDrawableByPriority(additionalButtonDrawable, null, null, null);

        // delete button
        ButtonWithScaledImage deleteButton = dialog.additionalButton2;
        // The remove button appears only in single-select mode with a default entity, and only
        // when the resolved lbl_remove text is non-empty.
        if (multiselect || defaultEntity == null) {
            deleteButton.setText(null);
            deleteButton.setVisibility(View.GONE);
            deleteButton.setDrawableByPriority(null, null, null, null);
        } else {
            String deleteText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_remove);
            deleteButton.setText(deleteText);
            if (deleteText != null && deleteText.length() > 0) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            deleteButton.setDrawableByPriority(super.getContext().getDrawable(R.drawable.delete), null, null, null);
        }

        // set active entities
        if (selectedEntities != null) {
            // A single selection is located by equals. The last matching position wins, and -1
            // remains when none matches; that index is used for both selectedIndex and the checked
            // item. This branch runs in multiselect mode too.
            if (selectedEntities.size() == 1) {
                int selectedId = -1;
                ENTITY_TYPE defaultSelectedEntity = selectedEntities.get(0);
                if (defaultSelectedEntity != null) {
                    Adapter adapter = dialog.selectionListView.getAdapter();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (defaultSelectedEntity.equals(adapter.getItem(i))) {
                            selectedId = i;
                        }
                    }
                }
                dialog.selectedIndex = selectedId;
                dialog.selectionListView.setItemChecked(selectedId, true);
            } else {
                if (selectedEntities != null) {
                    try {
                        if (!selectedEntities.isEmpty()) {
                            int selectedIndex = -1;
                            // Other sizes match adapter items by hashCode only. Two selected
                            // entities with the same hash make toMap throw before any item is
                            // checked, and the catch logs it. selectedIndex ends at the last
                            // checked position, e.g. hits at 1 and 4 give 4.
                            Map<Integer, ENTITY_TYPE> entityMap = selectedEntities.stream().collect(Collectors.toMap(ENTITY_TYPE::hashCode, t -> t));
                            Adapter adapter = dialog.selectionListView.getAdapter();
                            for (int i = 0; i < adapter.getCount(); i++) {
                                int hash = adapter.getItem(i).hashCode();
                                if (entityMap.containsKey(hash)) {
                                    dialog.selectionListView.setItemChecked(i, true);
                                    selectedIndex = i;
                                }
                            }
                            dialog.selectedIndex = selectedIndex;
                        }
                    } catch (Exception e) {
                        AppLogger.warnException("SelectionDialog.setAtBeginningSelectedItems: Failed with: ", e);
                    }
                }
            }
        }
        dialog.show();
        // The dismiss handler is attached after show and receives both this view and the dialog.
        dialog.setOnDismissListener(new DismissHandler(this, dialog, 7));
    }

    public final void updateLabelText() {
        // Does nothing while entityList is null or empty, leaving the old text. In multiselect
        // mode with every entity selected, the text is lbl_all. Any other selection lists the
        // labels joined by ", " with newlines stripped, e.g. "Table\n1" and "Bar" give "Table1,
        // Bar". An empty multiselect shows lbl_all without a default or lbl_nothingSelected with
        // one, and an empty single-select sets empty text.
        if (entityList != null && !entityList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            if (multiselect && selectedEntities != null && selectedEntities.size() == entityList.size()) {
                builder.append(super.getContext().getString(R.string.lbl_all));
            } else if (selectedEntities != null && !selectedEntities.isEmpty()) {
                for (ENTITY_TYPE entity : selectedEntities) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(entity.getLabel().replace("\n", ""));
                }
            } else {
                if (multiselect) {
                    if (defaultEntity == null) {
                        builder.append(super.getContext().getString(R.string.lbl_all));
                    } else {
                        builder.append(super.getContext().getString(R.string.lbl_nothingSelected));
                    }
                }
            }
            setText(builder.toString());
        }
    }

    // <editor-fold desc="UI-handling">
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(0, 0);

        // draw label
        if (label != null) {
            // The label's baseline sits one text size plus 5dp below the top, 10dp in from the
            // left: with a 30px text size and 5dp equal to 10px, the baseline is at y 40.
            int x = UIUtility.dpToPxWithContext(getContext(), 10);
            int y = (int) labelPaint.getTextSize() + UIUtility.dpToPxWithContext(getContext(), 5);
            canvas.drawText(label, x, y, labelPaint);
        }

        // draw help
        if (helpText != null && helpText.length() > 0) {
            // The help icon is a helpIconSize square in the top-right corner inset by helpPadding,
            // drawn whatever readonly is: width 400, padding 4 and size 24 give bounds 372,4 to
            // 396,28.
            int rightX = canvas.getWidth() - helpPadding;
            int topY = helpPadding;
            helpIcon.setBounds(rightX - helpIconSize, topY, rightX, topY + helpIconSize);
            helpIcon.draw(canvas);
        }
    }

    //
    // setter methods to change the appearance of the component (label, points etc.)
    //

    public void setAdditionalButtonDrawable(Drawable drawable) {
        additionalButtonDrawable = drawable;
    }

    public void setAdditionalButtonLabel(String label) {
        additionalButtonLabel = label;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setHelpText(CharSequence helpText) {
        this.helpText = helpText;
    }

    public void setIsReadonly(boolean readonly) {
        this.readonly = readonly;
        // Padding is read before setBackgroundResource and written back after it, because a new
        // background can replace the view's padding with the drawable's own; readonly also stops
        // clicks.
        int top = getPaddingTop(), left = getPaddingLeft(), right = getPaddingRight(), bottom = getPaddingBottom();
        if (this.readonly) {
            setBackgroundResource(R.drawable.background_spinner_readonly);
            setPadding(left, top, right, bottom);
            setClickable(false);
        } else {
            setBackgroundResource(R.drawable.background_spinner_editable);
            setPadding(left, top, right, bottom);
            setClickable(true);
        }
    }

    public void setLabel(String label) {
        this.label = label;
        // Copies the label only while the dialog title is null or empty, so later label changes do
        // not retitle the dialog.
        if (labelSelectionDialog == null || labelSelectionDialog.isEmpty()) {
            labelSelectionDialog = label;
        }
        invalidate();
    }

    public void setLabelSelectionDialog(String labelSelectionDialog) {
        this.labelSelectionDialog = labelSelectionDialog;
    }

    public void setMultiselect(boolean multiselect) {
        // Read when the dialog opens and by updateLabelText; changing it does not refresh the text
        // until the next selection call.
        this.multiselect = multiselect;
    }

    public void setOnAdditionalButtonClickListener(SelectionCallback listener) {
        additionalButtonListener = listener;
    }

    public void setOnSelectionChangedListener(ListCallback listener) {
        selectionChangedListener = listener;
    }


    // </editor-fold>
}
