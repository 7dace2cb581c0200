package app.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Printer2;
import app.dialogs.ActivityTextWatcher;
import app.model.tse.FullscreenDialog;
import app.pelsavio.BackPressCallback;
import app.pelsavio.TaskDispatcher;

/**
 * Edits a print form template and shows what the printer would get for it. resultCode tells the
 * dismiss listener what to do: 1 keep the edited text, 2 go back to the default template, 0 keep
 * everything as it was.
 */
public final class PrintFormEditDialog extends FullscreenDialog {
    public Printer2 printer;
    public PrintForm printForm;
    public ByteArrayMap printData;
    public EditText editText;
    public TextView previewTextView;
    public int resultCode = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the preview; text changes post it with a delay, so typing does not re-render each
     * key.
     */
    public final Runnable refreshRunnable = new TaskDispatcher(24, this);
    private String content = "";

    public PrintFormEditDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_printform_edit);
        editText = findViewById(R.id.templateEditText);
        previewTextView = findViewById(R.id.previewTextView);
        editText.setText(content);
        editText.addTextChangedListener(new ActivityTextWatcher(13, this));
        findViewById(R.id.okBtn).setOnClickListener(v -> close(1));
        findViewById(R.id.resetBtn).setOnClickListener(v -> close(2));
        findViewById(R.id.cancelBtn).setOnClickListener(v -> confirmCancel());
        getOnBackPressedDispatcher().addCallback(new BackPressCallback(20, this));
        refreshPreview();
    }

    /**
     * The template to start from; set before the dialog is shown.
     */
    public void setContent(String text) {
        content = text == null ? "" : text;
        if (editText != null) {
            editText.setText(content);
        }
    }

    /**
     * Prints the current template with the preview data and shows the printer's text.
     */
    public void refreshPreview() {
        if (editText == null || previewTextView == null || printForm == null) {
            return;
        }
        previewTextView.setText(printForm.print(printer, printData, editText.getText().toString()));
    }

    /**
     * Leaves without taking over the edited text.
     */
    public void confirmCancel() {
        close(0);
    }

    private void close(int result) {
        handler.removeCallbacks(refreshRunnable);
        resultCode = result;
        dismiss();
    }
}
