/*
 * Base screen with a container of tab buttons, a fragment container, a title and a close button.
 * Subclasses supply the tab count, each tab's AccountingField data and its fragment; onCreate
 * builds one button per tab and restores the selected position, and each button's TabClickListener
 * passes its Integer tag to selectTab. selectTab swaps the fragment, marks the button and sets the
 * heading, keeping currentTab as the state onSaveInstanceState stores.
 */
package app.notification;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.a_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brideto.cashbox.view.general.TitleTextView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;
import logging.ExceptionLogger;

import java.util.ArrayList;

public abstract class TabbedActivity extends ThemedActivity {
    public ConstraintLayout rootLayout;
    public TitleTextView titleView;
    public TextViewWithScaledImage tabTitleView;
    public ViewGroup tabContainer;
    public ButtonWithScaledImage closeButton;
    public int rowMinHeight = 0;
    public int verticalPadding = 0;
    public int smallPadding = 0;
    public int horizontalPadding = 0;
    public int iconSize = 0;
    public int wideWidth = 0;
    public int narrowWidth = 0;
    /**
     * Buttons added by addTabButton, in insertion order; the last one anchors the next.
     */
    public final ArrayList tabButtons = new ArrayList<ButtonWithScaledImage>();
    /**
     * -1 until the first selectTab, so a first selection of any position 0 or above runs in full.
     */
    public int currentTab = -1;
    /**
     * Kept so that a title set by applyTitle before onCreate still reaches the view, which
     * onCreate fills from this field.
     */
    public CharSequence titleText = null;
    public Drawable titleIcon = null;
    /**
     * Read once by setContentView in onCreate; the layout must provide root, titleTextView,
     * tabTitleTextView, tabContainer, closeBtn, buttonBar and fragmentContainer.
     */
    public int layoutRes;

    public TabbedActivity() {
        this.layoutRes = R.layout.activity_tabbed_base;
    }

    /**
     * Must be called after onCreate, which sets rootLayout and closeButton.
     */
    public final void addTabButton(int stringRes, int iconRes, View.OnClickListener listener) {
        ButtonWithScaledImage button = new ButtonWithScaledImage(this, null);
        button.setBackground(UIUtility.getDrawableSafe(this, R.drawable.background_button_transparent));
        button.setDrawablePosition(2);
        button.setDrawable(UIUtility.getDrawableSafe(this, iconRes));
        button.setTextInternal(button.getContext().getText(stringRes), true);
        button.setOnClickListener(listener);
        button.setId(View.generateViewId());
        // A height of 0 with top and bottom both constrained to buttonBar makes the button take
        // the bar's height.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        params.topToTop = R.id.buttonBar;
        params.bottomToBottom = R.id.buttonBar;
        // chain each new button to the previously added one, the first one to the close button
        params.leftToRight = tabButtons.isEmpty() ? closeButton.getId() : ((ButtonWithScaledImage) ExceptionLogger.getFromEnd(tabButtons, 1)).getId();
        tabButtons.add(button);
        rootLayout.addView(button, params);
    }

    public abstract Fragment createFragment(int index);

    public abstract AccountingField getTabInfo(int prefId);

    public abstract int getTabCount();

    public final void selectTab(int pos) {
        // Reselecting the current tab returns at once, so its fragment is not rebuilt.
        if (pos == this.currentTab)
            return;
        // Buttons are matched by child index, which equals the tab position because onCreate adds
        // one per tab in order.
        for (int i = 0; i < tabContainer.getChildCount(); i++)
            tabContainer.getChildAt(i).setSelected(i == pos);
        FragmentManager fm = getSupportFragmentManager();
        a_2 ft = new a_2(fm);
        ft.j(R.id.fragmentContainer, createFragment(pos), null);
        ft.e();
        AccountingField tabInfo = getTabInfo(pos);
        // A titleRes of 0 means no heading: the text is cleared and the view is GONE (8).
        if (tabInfo.titleRes != 0) {
            this.tabTitleView.setText(tabInfo.titleRes);
            this.tabTitleView.setVisibility(0);
        } else {
            this.tabTitleView.setText("");
            this.tabTitleView.setVisibility(8);
        }
        if (tabInfo.titleIconRes != 0) {
            this.tabTitleView.setCompoundDrawables(UIUtility.getDrawableSafe(this, tabInfo.titleIconRes), null, null, null);
            this.tabTitleView.setDrawableColor(this.tabTitleView.getCurrentTextColor());
        } else {
            this.tabTitleView.setCompoundDrawables(null, null, null, null);
        }
        this.currentTab = pos;
    }

    /**
     * Can be called before onCreate: titleView is still null then, so only the field is set. A
     * null title hides the view.
     */
    public final void applyTitle(CharSequence title) {
        this.titleText = title;
        TextView view = this.titleView;
        if (view != null) {
            view.setText(this.titleText);
            if (this.titleText != null) {
                this.titleView.setVisibility(0);
            } else {
                this.titleView.setVisibility(8);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(layoutRes);
        rowMinHeight = UIUtility.dpToPxWithContext(this, 80);

        verticalPadding = UIUtility.dpToPxWithContext(this, 15);
        smallPadding = UIUtility.dpToPxWithContext(this, 5);
        horizontalPadding = UIUtility.getThemeDimensionPixelSize(this, R.attr.listviewDetailScreenDistance);
        iconSize = UIUtility.dpToPxWithContext(this, 20);
        wideWidth = UIUtility.dpToPxWithContext(this, 150);
        narrowWidth = UIUtility.dpToPxWithContext(this, 50);

        rootLayout = (ConstraintLayout) findViewById(R.id.root);

        titleView = (TitleTextView) findViewById(R.id.titleTextView);
        titleView.setText(titleText);
        titleView.setCompoundDrawables(titleIcon, null, null, null);
        tabTitleView = (TextViewWithScaledImage) findViewById(R.id.tabTitleTextView);

        tabContainer = (ViewGroup) findViewById(R.id.tabContainer);

        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new TabClickListener(this, 0));


        // Restored from what onSaveInstanceState wrote; a fresh start begins at tab 0.
        int currentPosition = 0;
        if (savedInstance != null) {
            currentPosition = savedInstance.getInt("currentPosition", 0);
        }

        // Emptying the container first keeps child indices equal to tab positions.
        tabContainer.removeAllViews();
        ViewGroup.LayoutParams tabContainerLayoutParams = tabContainer.getLayoutParams();
        // Small screens get a 50 dp container of icon-only buttons, others a 150 dp one with
        // labels and taller rows.
        boolean isVerticalTabs = UIUtility.isSmallScreen(this);
        if (isVerticalTabs) {
            tabContainerLayoutParams.width = narrowWidth;
        } else {
            tabContainerLayoutParams.width = wideWidth;
        }
        tabContainer.setLayoutParams(tabContainerLayoutParams);

        int tabCount = getTabCount();
        for (int i = 0; i < tabCount; i++) {
            ButtonWithScaledImage btn;
            if (isVerticalTabs) {
                // icon-only tab buttons
                AccountingField tabInfo = getTabInfo(i);
                btn = new ButtonWithScaledImage(this, null);
                btn.setBackgroundResource(R.drawable.background_menubutton);
                btn.setPadding(0, verticalPadding, horizontalPadding, verticalPadding);
                btn.setOnClickListener(new TabClickListener(this, 1));
                btn.setTag(i);
                btn.setDrawable(UIUtility.getDrawableSafe(this, tabInfo.iconRes));
                btn.setDrawablePosition(1);
                btn.setDrawableSize(iconSize, iconSize);
                btn.setDrawablePadding(0);
            } else {
                AccountingField tabInfo = getTabInfo(i);
                btn = new ButtonWithScaledImage(this, null);
                btn.setBackgroundResource(R.drawable.background_menubutton);
                btn.setPadding(0, verticalPadding, horizontalPadding, smallPadding);
                btn.setMinimumHeight(rowMinHeight);
                btn.setOnClickListener(new TabClickListener(this, 1));
                btn.setTag(i);
                btn.setDrawable(UIUtility.getDrawableSafe(this, tabInfo.iconRes));
                btn.setDrawablePosition(1);

                btn.setDrawablePadding(0);
                btn.setText(tabInfo.label);
            }

            // currentTab is still -1 here, so every button starts unselected until selectTab below
            // marks one.
            btn.setSelected(i == currentTab);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            tabContainer.addView(btn, -1, -2);
        }

        // A saved position of 2 shows tab 2's fragment and selects its button; a saved -1 equals
        // currentTab, so nothing is selected.
        selectTab(currentPosition);
    }

    /**
     * Stores currentTab under the key onCreate reads, so a recreated activity returns to the same
     * tab.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPosition", currentTab);
    }
}
