/*
 * Opens the register's edit mode with the Pro demo switched on, by way of Settings and Adjust the
 * register. One test checks that the layout dialog shows the sizes of the product buttons and
 * changes them. The other renames a command in a command list and looks it up on the register by
 * its new label. Both tests share the setup in openTheEditMode, which leaves main showing its
 * layout settings dialog.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.click;
import static com.brideto.cashbox.view.main.RegisterScreen.item;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs2.EditDialog;
import app.layout.settings.CommandSelectionDialog;
import app.layout.settings.LayoutSettingsDialog;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;
import com.pepperm.cashbox.demo.R;

/**
 * The register's edit mode (Settings, Adjust the register) with the Pro demo switched on: the
 * layout dialog shows and changes the sizes of the buttons being adjusted, and a command renamed
 * in a command list shows its new name on the register.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RegisterEditModeTest {

    /**
     * Set up before each test, and layout is the dialog that edit mode shows on the register.
     */
    private RegisterScreen register;
    private MainActivity main;
    private LayoutSettingsDialog layout;

    /**
     * The Adjust button on the settings screen starts the register again. Delivering that intent
     * through newIntent and then resuming puts the same MainActivity into edit mode.
     */
    @Before
    public void openTheEditMode() throws Exception {
        register = new RegisterScreen();
        main = register.main;
        register.switchOnDemos(R.id.featureSwitch_Pro);
        click(main.settingsBtn);
        Activity settings = register.opened(main);
        click(settings.findViewById(R.id.adjustCashdesk));
        register.controller.newIntent(shadowOf(settings).getNextStartedActivity()).resume();
        layout = main.layoutSettingsDialog;
    }

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void productButtonSizesAreShownAndFollowTheNarrowerButton() {
        click(layout.adjustProductsBtn);
        TextView sizes = layout.layoutEditor.sizeInfoTextView;
        // The size line is read exactly as shown, with three values separated by commas and two
        // blanks.
        assertEquals("\u21D5 80,  \u21D4 120,  Aa 16", sizes.getText().toString());
        // One tap on the item labelled with the horizontal arrow and minus lowers only the middle
        // value, from 120 to 115, a step of 5.
        click(item(layout.layoutEditor, "\u21D4 \u2212"));
        assertEquals("\u21D5 80,  \u21D4 115,  Aa 16", sizes.getText().toString());
    }

    @Test
    public void renamedCommandShowsItsNewNameOnTheRegister() {
        click(layout.adjustCommandList1Btn);
        CommandSelectionDialog commands = (CommandSelectionDialog) ShadowDialog.getLatestDialog();
        ListView list = commands.findViewById(R.id.selectionListView);
        // Runs the list's pending work so its rows exist before a row is searched for.
        UserTouch.idle(list);
        // The edit button inside the Cash command's row opens the rename dialog, which becomes the
        // latest dialog.
        click(item(list, main.getString(R.string.lbl_cmdReceiptCash)).findViewById(R.id.editBtn));
        EditDialog edit = (EditDialog) ShadowDialog.getLatestDialog();
        UserTouch.type((EditText) edit.findViewById(R.id.commandTextEditText), "Pay");
        // The dialogs are closed innermost first: the edit dialog, then the command list, then the
        // layout editor.
        click(edit.findViewById(R.id.closeBtn));
        click(commands.findViewById(R.id.closeBtn));
        click(layout.findViewById(R.id.editorCloseBtn));
        // command throws an AssertionError when no command list shows "Pay", so this lookup is the
        // test's assertion.
        register.command("Pay");
    }
}
