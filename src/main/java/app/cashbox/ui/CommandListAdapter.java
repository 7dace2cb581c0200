/*
 * Supplies a list view with one button per command, built from a semicolon-separated configuration
 * string. The constructor turns the names into commands and keeps only the available ones.
 * updateVisibleCommands then initialises each ActionCommand with the context, callback and receipt
 * and filters the commands by visibility and state. It must run before the list shows anything,
 * because getCount reads only the filtered list. getView creates or reuses a button and styles it
 * from the command's colour, label and image. It stores the ActionCommand as the button's tag, and
 * the shared listeners are attached to every button.
 */
package app.cashbox.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;
import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.CommandCallback;
import app.cashbox.dialog.Command2;
import app.report2.AppButton;
import app.model.tse.ClickGuardButton;
import app.model.tse.UIUtility;
import app.settings3.SettingKey;
import app.log.AppLogger;
import app.files2.ImageHelper;
import app.helper.DbUtility;
import app.receipt.Receipt;
import app.ui.helpers.AppUtils;

import java.util.ArrayList;

public class CommandListAdapter extends BaseAdapter {
    public final ThemedActivity context;
    public final CommandCallback callback;
    /**
     * When true, commands whose ActionCommand reports state 1 are left out of the visible list.
     */
    public final boolean excludeSpecial;
    /**
     * Two dp converted to pixels; getView also uses it as the unit for icon bounds.
     */
    public final int padding;

    /**
     * All parsed, available commands in configuration order; a name that repeats is added again
     * each time.
     */
    public final ArrayList<Command2> commands = new ArrayList<Command2>();
    /**
     * The commands shown right now, rebuilt by updateVisibleCommands; this is the only list the
     * adapter methods index into.
     */
    public final ArrayList<Command2> visibleCommands = new ArrayList<Command2>();
    public final int buttonHeight = SettingKey.COMMAND_BTN_HEIGHT.getIntValue();
    public final int buttonFontSize = SettingKey.RECEIPT_FONT_SIZE.getIntValue();
    /**
     * One instance is attached to every button, and each button carries its ActionCommand as its
     * tag.
     */
    public final ButtonActionListener clickListener = new ButtonActionListener(0);
    public final TagLongClickListener longClickListener = new TagLongClickListener();

    /**
     * Builds the adapter from a semicolon separated list of command names; unknown names are logged and skipped.
     */
    public CommandListAdapter(ThemedActivity context, CommandCallback callback, String commandNames, boolean excludeSpecial) {
        super();

        this.context = context;
        this.callback = callback;
        this.excludeSpecial = excludeSpecial;
        padding = UIUtility.dpToPxWithContext(context, 2);

        // A null string leaves the list empty, and empty entries, such as the middle one in
        // "A;;B", are skipped.
        if (commandNames != null) {
            String[] cmdNames = commandNames.split(";");
            for (String commandName : cmdNames) {
                try {
                    if (commandName != null && commandName.length() > 0) {
                        // valueOf throws for a name that is not a constant; the catch logs it and
                        // moves on, so one bad name does not drop the rest. Unavailable commands
                        // are skipped without a log.
                        Command2 cmd = Command2.valueOf(commandName);
                        if (cmd.available) {
                            commands.add(cmd);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.errorTagged("Speedy", "MainCommandListAdapter: unknown command '" + commandName + "'");
                }
            }
        }
    }

    public void setReceipt(Receipt receipt) {
        updateVisibleCommands(receipt);
    }

    /**
     * init and setReceipt run on every command before isVisible and getState are asked, including
     * on commands that end up hidden.
     */
    public void updateVisibleCommands(Receipt receipt) {
        visibleCommands.clear();
        for (Command2 cmd : commands) {
            ActionCommand ac = cmd.command;
            ac.init(context, callback);
            ac.setReceipt(receipt);
            if (ac.isVisible() && !(ac.getState() == 1
                    && excludeSpecial)) {
                visibleCommands.add(cmd);
            }
        }
        // Makes the list redraw with the new visible set.
        super.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return visibleCommands.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleCommands.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no per-item id; every position returns -1.
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        Command2 cmd = visibleCommands.get(position);
        if (cmd.command.isClickGuarded()) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Command2 cmd = visibleCommands.get(position);
        ActionCommand ac = cmd.command;
        int buttonMode = ac.getState();
        AppButton button;

        // A new button gets its size, font and shared listeners once; a recycled view keeps them,
        // and only the per-item state below is set again.
        if (view == null) {
            if (ac.isClickGuarded()) {
                ClickGuardButton b = new ClickGuardButton(context, null);
                b.lastClickTime = 0;
                button = b;
            } else {
                button = new AppButton(context, null);
            }
            button.setTextSize(buttonFontSize);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight));
            button.setAllCaps(false);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(clickListener);
            button.setOnLongClickListener(longClickListener);
        } else {
            button = (AppButton) view;
        }

        button.setText(cmd.getLabel());
        int backgroundColor = cmd.getColor();
        // The text colour resource is chosen once per command and cached in textColorRes: if white
        // contrasts better with the command colour, the light selector is used, otherwise the dark
        // one.
        if (cmd.textColorRes == 0) {
            cmd.textColorRes = UIUtility.pickTextColor(cmd.getColor(), Color.WHITE, Color.BLACK)
                    == Color.WHITE ? R.drawable.textcolor_simplebutton_light : R.drawable.textcolor_simplebutton_dark;
        }
        ColorStateList tintColor;
        try {
            tintColor = AppUtils.getColorStateListCompat(context, cmd.textColorRes);
        } catch (Exception e) {
            AppLogger.logException("UIUtility.getColorStateList: ", e);
            tintColor = null;
        }
        // If loading the colour list throws or yields null, black text is used.
        if (tintColor == null) {
            tintColor = ColorStateList.valueOf(Color.BLACK);
        }
        // The command colour is applied as a tint over the shared coloured-button background.
        button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        button.setBackgroundResource(R.drawable.background_button_colored);
        button.setPadding(padding, padding, padding, padding);
        button.setTextColor(tintColor);

        Command2.ensureLoaded();
        // A customised command uses its own image unless that image is the literal "<default>", in
        // which case the command's standard image is used.
        String commandImageName = cmd.customized && !cmd.customImage.equals("<default>") ? cmd.customImage : cmd.image;
        Context appContext = DbUtility.appContext;
        // Loaded through the application context; a null bitmap leaves the button without an icon.
        final Bitmap bitmap = ImageHelper.loadImage(appContext, commandImageName, -1, -1, true);
        Drawable drawable = null;
        if (bitmap != null) {
            drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        }
        if (drawable == null) {
            button.setCompoundDrawables(null, null, null, null);
        } else if (cmd.getLabel().isEmpty()) {
            drawable.setTintList(tintColor);
            drawable.setBounds(0, padding * 5, this.buttonHeight - padding * 15, this.buttonHeight - padding * 10);
            button.setCompoundDrawables(null, drawable, null, null);
        } else {
            drawable.setTintList(tintColor);
            drawable.setBounds(padding * 3, 0, this.buttonHeight - padding * 7, this.buttonHeight - padding * 10);
            button.setCompoundDrawables(drawable, null, null, null);
        }
        // The shared click and long-click listeners reach the command through this tag.
        button.setTag(ac);
        button.setLongClickable(ac.isLongClickable());
        // Only state 0 leaves the button enabled; any other state disables it.
        button.setEnabled(buttonMode == 0);
        return button;
    }
}
