package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.async.ReceiptStatus;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductType;
import app.receipt.Receipt;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

/**
 * The register of a fresh install with the groups Drinks and Food and the products Cola 2.50 and
 * Bread 3.20, used as a user does: tiles are tapped, texts are read from the screen.
 */
final class RegisterScreen {

    final ActivityController<MainActivity> controller;
    final MainActivity main;
    final ProductGroup food;

    RegisterScreen() throws Exception {
        Intent next = AppStarter.start();
        ProductGroup drinks = group("Drinks");
        food = group("Food");
        product("Cola", drinks, 2.50);
        product("Bread", food, 3.20);
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        idle(main);
    }

    private static ProductGroup group(String name) {
        ProductGroup group = ProductGroup.createNew();
        group.setText(name);
        return group;
    }

    static Product product(String name, ProductGroup group, double price) {
        Product product = Product.createNew();
        product.setProductType(ProductType.PRODUCT_STANDARD);
        product.setTextShort(name);
        product.setGroup(group.groupId);
        product.setSalesPrice(price);
        return product;
    }

    /** Runs what is queued and lays the screen out at 1280 x 800, as the device's frame does. */
    static void idle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
    }

    /**
     * Switches on the app's own demo periods as a user does: Settings, Basic settings, Licence,
     * then each feature's switch that is still off (the periods outlive a test in this JVM).
     */
    void switchOnDemos(int... switchIds) {
        click(main.settingsBtn);
        Activity settings = opened(main);
        click(settings.findViewById(R.id.basicSettingsBtn));
        Activity basic = opened(settings);
        click(basic.findViewById(R.id.licenseBtn));
        Activity licence = opened(basic);
        for (int id : switchIds) {
            SwitchWithLabel demo = licence.findViewById(id);
            if (!demo.isChecked(false)) {
                click(demo.switchView);
            }
        }
        controller.resume();
        idle(main);
    }

    /** The screen that the given one started last, started as Android does (the register waits meanwhile). */
    @SuppressWarnings("unchecked")
    <T extends Activity> T opened(Activity from) {
        if (from == main) {
            controller.pause();
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        try {
            T next = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            idle(next);
            return next;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Back from a screen to the one that started it, which gets the screen's result. */
    void back(Activity screen, Activity to) {
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        if (to == main) {
            controller.resume();
        }
        idle(to);
    }

    /** Puts the customer on the shown receipt with the Customer command and the customer screen. */
    void chooseCustomer(String name) {
        click(command(main.getString(R.string.lbl_customer)));
        PelsaVioActivity customers = opened(main);
        tap(customers.customerGridView, name);
        back(customers, main);
    }

    /** Pays the shown receipt with the Cash command and the cash screen's cash button. */
    void payInCash() throws InterruptedException {
        Receipt receipt = main.receiptDisplay.getReceipt();
        click(command(main.getString(R.string.lbl_cmdReceiptCash)));
        CashActivity cash = opened(main);
        click(cash.cashButton);
        RegisterSales.waitFor(() -> receipt.status == ReceiptStatus.PAYED_READONLY);
        back(cash, main);
    }

    /** A command of the more-menu, which the More button opens. */
    View moreCommand(String label) {
        click(command(main.getString(R.string.lbl_cmdMore)));
        return item(main.commandListMoreGrid, label);
    }

    static void click(View view) {
        UserTouch.click(view);
    }

    /** Taps the item whose texts contain the given text, as a user's tap reaches the list. */
    void tap(AbsListView list, String text) {
        UserTouch.assertReachable(list);
        View item = item(list, text);
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        idle(main);
    }

    static View item(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no item " + text + " in " + texts(list));
    }

    /** The visible texts of a view, joined by blanks. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    String text = texts(group.getChildAt(i)).trim();
                    if (!text.isEmpty()) {
                        all.append(all.length() > 0 ? " " : "").append(text);
                    }
                }
            }
        }
        return all.toString();
    }

    /** The receipt's position rows as shown (row 0 is the receipt head). */
    static List<String> positionRows(ReceiptDisplay display) {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < display.listView.getChildCount(); i++) {
            rows.add(texts(display.listView.getChildAt(i)));
        }
        return rows;
    }

    /** A command button of the register's command lists. */
    View command(String label) {
        for (ViewGroup list : new ViewGroup[] {main.commandList1GridView, main.commandList2GridView, main.commandList3GridView}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).equals(label)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no command " + label + " in " + texts(main.commandList1GridView) + " / "
                + texts(main.commandList2GridView) + " / " + texts(main.commandList3GridView));
    }

    void bookBreadAndTwoCola() {
        tap(main.productGroupsGrid, "Food");
        tap(main.productsGrid, "Bread");
        tap(main.productGroupsGrid, "Drinks");
        tap(main.productsGrid, "Cola");
        tap(main.productsGrid, "Cola");
    }
}
