/*
 * Robolectric tests for the price-level rules screen at 1280 by 800 landscape. Rules are added
 * through the Add button and a RuleEditDialog, where the user picks a level and closes the dialog.
 * The test adds two rules and then edits the first one. It switches that rule inactive, checks
 * that it is still listed, and deletes it through a confirmation dialog. Setup opens the screen
 * after starting the app; teardown clears the started flag.
 */
package com.brideto.cashbox.view.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.main.AppStarter;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.async.ItemStatus;
import app.model.tse.AlertDialog;
import app.product.ProductPricingRule;
import app.products.view.RuleEditDialog;
import app.settings3.SettingKey;

/** The price-level rules screen: rules the user adds are listed, and one can be edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ProductPriceLevelRuleEditActivityTest {

    /**
     * The screen is built anew before each test and is shared by the helpers.
     */
    private ProductPriceLevelRuleEditActivity screen;

    @Before
    public void openTheRules() throws Exception {
        AppStarter.start();
        screen = Robolectric.buildActivity(ProductPriceLevelRuleEditActivity.class).setup().get();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    private void addRule() {
        // Add opens a RuleEditDialog, which is then the latest dialog shown.
        UserTouch.click(screen.findViewById(R.id.priceLevelRulesAddBtn));
        chooseLevelAndClose((RuleEditDialog) ShadowDialog.getLatestDialog());
    }

    private static void chooseLevelAndClose(RuleEditDialog dialog) {
        // the demo edition has one price level
        SpinnerWithLabel levels = dialog.findViewById(R.id.priceLevelEditSpinner);
        // Clicking the spinner opens its selection dialog, and the list's only row, position 0, is
        // picked; the looper is idled so the choice is applied before Close is pressed.
        UserTouch.click(levels);
        ListView list = levels.selectionDialog.selectionListView;
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        UserTouch.click(dialog.findViewById(R.id.closeBtn));
    }

    private View row(int position) {
        // Rows are taken from the list view's own itemViews by position, so their buttons can be
        // found.
        return screen.ruleListView.itemViews.get(position);
    }

    @Test
    public void addedRulesAreListedAndOneIsEditedAndDeleted() {
        addRule();
        addRule();
        ListAdapter rules = screen.ruleListView.getAdapter();
        assertEquals(2, rules.getCount());
        // The adapter hands back the rule object itself, so the later status checks see changes
        // made through the screen.
        ProductPricingRule first = (ProductPricingRule) rules.getItem(0);
        assertEquals(ItemStatus.ACTIVE, first.status);

        // switched off, the rule stays listed (struck through)
        UserTouch.click(screen.ruleListView.getChildAt(0));
        UserTouch.click(row(0).findViewById(R.id.editBtn));
        RuleEditDialog dialog = (RuleEditDialog) ShadowDialog.getLatestDialog();
        // Toggling the switch on an active rule makes it inactive once the dialog is closed.
        UserTouch.click(dialog.findViewById(R.id.activeSwitch));
        chooseLevelAndClose(dialog);
        assertEquals(ItemStatus.INACTIVE, first.status);
        assertEquals(2, screen.ruleListView.getAdapter().getCount());

        UserTouch.click(screen.ruleListView.getChildAt(0));
        UserTouch.click(row(0).findViewById(R.id.deleteBtn));
        UserTouch.click(((AlertDialog) ShadowDialog.getLatestDialog()).positiveButton);
        // After the confirmed delete only one row is left, and the first rule object now has the
        // status DELETED.
        assertEquals(1, screen.ruleListView.getAdapter().getCount());
        assertEquals(ItemStatus.DELETED, first.status);
    }
}
