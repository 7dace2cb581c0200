package app.layout.settings;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

/**
 * Lets the user pick the layout mode of the main screen or the layout of its keyboard. Each
 * choice is stored by OptionDialogClickListener, which then closes the dialog.
 */
public final class OptionDialog extends Dialog {

    public OptionDialog(Context context) {
        super(context);
        setTitle(R.string.lbl_layoutMode);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);

        // Actions 0 to 4 are the five layout modes, 5 to 7 the three keyboard layouts; any other
        // action only closes the dialog.
        addHeader(context, list, R.string.lbl_layoutMode);
        for (int action = 0; action <= 4; action++) {
            addChoice(context, list, context.getString(R.string.lbl_layoutMode) + " " + (action + 1), action);
        }
        addHeader(context, list, R.string.lbl_keyboardLayout);
        for (int action = 5; action <= 7; action++) {
            addChoice(context, list, context.getString(R.string.lbl_keyboardLayout) + " " + (action - 4), action);
        }
        addChoice(context, list, context.getString(R.string.lbl_cancel), 8);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    private void addHeader(Context context, LinearLayout list, int textId) {
        TextView header = new TextView(context);
        header.setText(textId);
        list.addView(header);
    }

    private void addChoice(Context context, LinearLayout list, String label, int action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(new OptionDialogClickListener(this, action));
        list.addView(button);
    }

    /** Closes the dialog after a choice was stored. */
    public void closeDialog() {
        dismiss();
    }
}
