/*
 * A full-screen dialog built from one layout with a title, message, optional input field, two
 * progress bars and close, positive and negative buttons, each starting hidden until a setter
 * shows it. Each button's default click listener stores a result code in result and then
 * dismisses. The enter key and the input field's editor actions are routed to whichever visible
 * button buttonMode selects. show2 clears the dismissed and hidden flags and posts dismissRunnable
 * to the main-thread handler after 500 ms, and dismiss or hide removes that pending post. The
 * methods near the end are thin aliases of the setters above them.
 */
package app.model.tse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.pelsavio.BackPressCallback;
import app.pelsavio.TaskDispatcher;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import java.util.Timer;

public class AlertDialog extends FullscreenDialog {
    public final ButtonWithScaledImage closeButton;
    public final EditTextWithLabel inputField;
    public final ProgressBar indeterminateBar;
    public final TextView messageView;
    public final ButtonWithScaledImage negativeButton;
    public final ButtonWithScaledImage positiveButton;
    public final ProgressBar horizontalBar;
    /**
     * Bound to the main looper, so dismissRunnable runs on the UI thread whichever thread calls
     * show2.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by dismiss and hide respectively and both cleared by show2; dismiss also clears hidden.
     */
    public boolean dismissed = false;
    public boolean hidden = false;
    /**
     * Posted by show2 with a 500 ms delay; dismiss and hide remove every pending post of it.
     */
    public final TaskDispatcher dismissRunnable = new TaskDispatcher(15, (Object) this);
    /**
     * Outcome code: 1 close button, 3 positive, 4 negative (set by the default button listeners),
     * 2 when the dismissAfter timer fires, 0 until one of these happens.
     */
    public int result = 0;
    public boolean busy = false;
    public int buttonMode = 0;
    /** Whether a touch outside the dialog cancels it; applied when the dialog is created. */
    public boolean cancelOnTouchOutside = true;
    /** The input type of the input field, applied when the dialog is created; 0 keeps the field's own. */
    public int inputType = 0;
    /** Whether the dialog offers its close button (as setCloseButtonVisible was last told). */
    public boolean closeable = false;
    public final TextView titleView;

    public AlertDialog(Context context) {
        super(context);
        // Window.FEATURE_NO_TITLE; a window feature must be requested before setContentView adds
        // content, or the request throws.
        requestWindowFeature(1);
        setContentView(R.layout.fragment_alert_dialog);
        this.indeterminateBar = (ProgressBar) findViewById(R.id.progressBarIndeterminate);
        this.horizontalBar = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        this.titleView = (TextView) findViewById(R.id.titleTextView);
        this.messageView = (TextView) findViewById(R.id.messageTextView);
        this.inputField = (EditTextWithLabel) findViewById(R.id.inputEditText);
        this.positiveButton = (ButtonWithScaledImage) findViewById(R.id.positiveButton);
        this.negativeButton = (ButtonWithScaledImage) findViewById(R.id.negativeButton);
        this.closeButton = (ButtonWithScaledImage) findViewById(R.id.closeButton);
        // No title icon until setTitleIcon is called.
        this.titleView.setCompoundDrawables(null, null, null, null);
        // setTitleText with an empty string leaves the title view visible, which is why the title
        // is hidden again below; setMessage with an empty string already hides the message.
        setTitleText("");
        setMessage("");
        // Default 18 sp, which setMessageTextSize can replace; gravity 51 is top and left
        // combined.
        this.messageView.setTextSize(18.0f);
        this.messageView.setGravity(51);
        // Every optional part starts gone (visibility 8) so only what a caller sets up appears.
        this.inputField.setVisibility(8);
        this.closeButton.setVisibility(8);
        this.positiveButton.setVisibility(8);
        this.negativeButton.setVisibility(8);
        this.titleView.setVisibility(8);
        this.indeterminateBar.setVisibility(8);
        this.horizontalBar.setVisibility(8);
        // Modes 0, 1 and 2 give results 1, 3 and 4 for close, positive and negative.
        this.closeButton.setOnClickListener(new DialogButtonListener(this, 0));
        this.positiveButton.setOnClickListener(new DialogButtonListener(this, 1));
        this.negativeButton.setOnClickListener(new DialogButtonListener(this, 2));
        // Mode 0 turns the keyboard's done, go and next actions into a click of the button
        // buttonMode selects.
        this.inputField.setOnEditorActionListener(new DialogEditorActionListener(this, 0));
    }

    public final String getInputText() {
        CharSequence inputText = this.inputField.getText();
        // A null text becomes an empty string, so callers never get null.
        if (inputText == null) {
            inputText = "";
        }
        return inputText.toString();
    }

    public final void dismissAfter(int ms) {
        // A delay of 0 or less schedules nothing. Each call starts a new Timer whose task runs on
        // that Timer's thread, sets result 2 and dismisses.
        if (ms > 0) {
            new Timer().schedule(new DelayedTask(0, (Object) this), (long) ms);
        }
    }

    public final void setTitleIcon(int drawableResource) {
        this.titleView.setCompoundDrawablesWithIntrinsicBounds(drawableResource, 0, 0, 0);
    }

    @Override
    public final void dismiss() {
        this.dismissed = true;
        this.hidden = false;
        this.handler.removeCallbacks(this.dismissRunnable);
        super.dismiss();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only an enter key-down (action 0, key 66) is routed here; key-up and other keys fall
        // through. Example: buttonMode 2 with the positive button visible clicks it, which by
        // default sets result 3 and dismisses; with that button gone, the event goes on to the
        // input field.
        if (event.getAction() == 0 && keyCode == 66) {
            if (this.closeButton.getVisibility() == 0 && this.buttonMode == 1) {
                this.closeButton.callOnClick();
                return true;
            } else if (this.positiveButton.getVisibility() == 0 && this.buttonMode == 2) {
                this.positiveButton.callOnClick();
                return true;
            } else if (this.negativeButton.getVisibility() == 0 && this.buttonMode == 3) {
                this.negativeButton.callOnClick();
                return true;
            }
        }
        // Any unrouted event is offered to the input field first, even while the field is hidden,
        // and reaches the dialog's default handling only if the field does not consume it.
        if (this.inputField.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final void setInputHelp(int helpResender) {
        // 0 clears the help text rather than being resolved; getText keeps any styling in the
        // resource, unlike the getString used for the label.
        if (helpResender != 0) {
            this.inputField.setHelpText(getContext().getText(helpResender));
        } else {
            this.inputField.setHelpText(null);
        }
    }

    public final void setInputLabel(int labelResender) {
        // 0 gives an empty label instead of a resource lookup.
        if (labelResender != 0) {
            this.inputField.setLabel(getContext().getString(labelResender));
        } else {
            this.inputField.setLabel("");
        }
    }

    public final void setInputText(String text) {
        this.inputField.setText(text);
    }

    public final void setMessageResource(int messageResender) {
        // No 0 check here, so the id must name a real string resource; an empty string hides the
        // message through setMessage.
        setMessage(getContext().getString(messageResender));
    }

    @Override
    public final void hide() {
        // Leaves dismissed as it was and cancels the pending dismissRunnable.
        this.hidden = true;
        this.handler.removeCallbacks(this.dismissRunnable);
        super.hide();
    }

    public final void setMessage(CharSequence text) {
        this.messageView.setText(text);
        // Null or empty hides the view, so an empty message leaves no blank gap.
        if (text == null || text.length() == 0) {
            this.messageView.setVisibility(8);
        } else {
            this.messageView.setVisibility(0);
        }
    }

    public final void setMessageTextSize(int fontSizeInSp) {
        this.messageView.setTextSize((float) fontSizeInSp);
    }

    public final void setNegativeButton(String negativeButton) {
        // Null or empty hides the button and keeps its old text; any other string shows it with
        // that text.
        if (negativeButton == null || negativeButton.isEmpty()) {
            this.negativeButton.setVisibility(8);
            return;
        }
        this.negativeButton.setVisibility(0);
        this.negativeButton.setText(negativeButton);
    }

    public final void setNegativeButtonResource(int negativeButtonResender) {
        setNegativeButton(getContext().getString(negativeButtonResender));
    }

    public final void setPositiveButton(String positiveButton) {
        if (positiveButton == null || positiveButton.isEmpty()) {
            this.positiveButton.setVisibility(8);
            return;
        }
        this.positiveButton.setVisibility(0);
        this.positiveButton.setText(positiveButton);
    }

    public final void setPositiveButtonResource(int positiveButtonResender) {
        setPositiveButton(getContext().getString(positiveButtonResender));
    }

    public final void setProgress(int progress) {
        // Max is reset to 100 first so progress reads as a percentage and is not clamped against a
        // smaller max; 40 fills 40 percent, and values outside 0 to 100 are clamped by
        // ProgressBar.
        this.horizontalBar.setMax(100);
        this.horizontalBar.setProgress(progress);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getOnBackPressedDispatcher().addCallback(new BackPressCallback(10, (Object) this));
        // Both settings are read only here, so they apply only if set before the dialog is first
        // created.
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        if (inputType != 0) {
            this.inputField.setInputType(inputType);
        }
    }

    public final void setTitleText(String v) {
        // Only null hides the title; an empty string shows an empty title view.
        if (v == null) {
            this.titleView.setVisibility(8);
            return;
        }
        this.titleView.setVisibility(0);
        this.titleView.setText(v);
    }

    public final void show2() {
        // Calling again before the 500 ms pass adds another post of the same runnable; dismiss or
        // hide removes all of them.
        this.dismissed = false;
        this.hidden = false;
        this.handler.postDelayed(this.dismissRunnable, 500);
    }

    public final void showDialog() {
        show2();
    }

    public final void setCloseButtonVisible(boolean visible) {
        this.closeable = visible;
        if (visible) {
            this.closeButton.setVisibility(0);
        } else {
            this.closeButton.setVisibility(8);
        }
    }

    public final void showInput() {
        this.inputField.setVisibility(0);
    }

    @Override
    public final void setTitle(int titleResender) {
        // Writes the resource into the layout's own title view and always shows it, unlike
        // setTitleText, which hides on null.
        this.titleView.setVisibility(0);
        this.titleView.setText(titleResender);
    }

    public final void setProgressVisible(boolean visible) {
        if (visible) {
            this.horizontalBar.setVisibility(0);
            // Showing resets progress to 0 of 100; hiding keeps the last value for the next time
            // it is shown.
            this.horizontalBar.setProgress(0);
            this.horizontalBar.setMax(100);
            return;
        }
        this.horizontalBar.setVisibility(8);
    }

    public final void setIndeterminateVisible(boolean visible) {
        if (visible) {
            this.indeterminateBar.setVisibility(0);
        } else {
            this.indeterminateBar.setVisibility(8);
        }
    }

    // under the names the callers use

    public void setMessageText(String text) {
        setMessage(text);
    }

    public void setMessageText(int messageResource) {
        setMessageResource(messageResource);
    }

    public void setMessageRes(int messageResource) {
        setMessageResource(messageResource);
    }

    public void setNegativeButtonText(int negativeButtonResource) {
        setNegativeButtonResource(negativeButtonResource);
    }

    public void setPositiveButtonText(int positiveButtonResource) {
        setPositiveButtonResource(positiveButtonResource);
    }

    public void setPopupTitle(int titleResource) {
        setTitle(titleResource);
    }

    public void setIconRes(int drawableResource) {
        setTitleIcon(drawableResource);
    }

    public void setClosable(boolean visible) {
        setCloseButtonVisible(visible);
    }

    public void setCloseable(boolean visible) {
        setCloseButtonVisible(visible);
    }

    public void showInputField() {
        showInput();
    }

    public void setPositiveButtonVisible(boolean visible) {
        // Toggles only visibility and keeps the current text, unlike setPositiveButton, which also
        // sets the text.
        this.positiveButton.setVisibility(visible ? 0 : 8);
    }

    public void setTitleVisible(boolean visible) {
        this.titleView.setVisibility(visible ? 0 : 8);
    }

    public void setShowProgress(boolean visible) {
        setProgressVisible(visible);
    }

    public void setProgressPercent(int progress) {
        setProgress(progress);
    }

    public void setPositiveButtonListener(View.OnClickListener listener) {
        // Replaces the default listener, so a click no longer sets result or dismisses unless the
        // new listener does; the enter key and editor actions still reach it through callOnClick.
        this.positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        this.negativeButton.setOnClickListener(listener);
    }

    /** Which button the enter key triggers: 1 close, 2 positive, 3 negative, 0 none. */
    public void setButtonLayout(int mode) {
        // Read on every enter key and editor action, so a change applies at once.
        this.buttonMode = mode;
    }

    public void setDetailText(String text) {
        setMessage(text);
    }

    /** Shows the dialog again after it was hidden. */
    public void refresh() {
        show2();
    }

    /** The message's text size in sp. */
    public void setStyle(int fontSizeInSp) {
        setMessageTextSize(fontSizeInSp);
    }
}
