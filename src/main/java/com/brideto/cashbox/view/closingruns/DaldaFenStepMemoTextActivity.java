/*
 * Lets the user view and edit the memo text of one closing record, chosen by the "closingID" long
 * extra of the starting intent. onCreate loads the record, sets the page title and copies the
 * stored memo into the input field. Either button first writes the input back into the record and
 * then finishes with its own result code.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.receipt.DaldaFen;

import app.notification.ThemedActivity;
import com.pepperm.cashbox.demo.R;

/**
 * Prozess Tagesabschluss. Erfassung des Memo-Textes zu einem Abschluss.
 */
public class DaldaFenStepMemoTextActivity extends ThemedActivity {
    /**
     * Looked up in onCreate from the "closingID" extra (default -1); saveMemo and loadMemo both
     * depend on it being set first.
     */
    private DaldaFen daldaFen;
    /** die Textview wird im Kopf der Seite angezeigt.  */
    private TextView titleView;

    private EditText memoInput;

    /**
     * Copies the current input text into the record's memo; both buttons call it before finishing,
     * so the edit is applied whichever way the user leaves.
     */
    private void saveMemo() {
        daldaFen.setMemoText(memoInput.getText().toString());
    }

    private void loadMemo() {
        memoInput.setText(daldaFen.getMemoText());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closing_run_step_memotext); 
        titleView = (TextView) findViewById(R.id.titleTextView);
        memoInput = (EditText) findViewById(R.id.memoTextInput);

        Intent intent = getIntent();
        long closingID = intent.getLongExtra("closingID", -1);
        daldaFen = DaldaFen.findById(closingID);

        // An empty closing name gives the bare label; a name such as "Mo" gives the label followed
        // by " Mo".
        if (daldaFen.getClosingName().length() > 0) {
            titleView.setText(this.getString(R.string.lbl_closing)+" "+daldaFen.getClosingName());
        }
        else {
            titleView.setText(this.getString(R.string.lbl_closing));
        }
        loadMemo();
    }

    @SuppressWarnings("UnusedParameters")
    public void onLeftBtnClick(View button) {
        saveMemo();
        // The two buttons differ only in the result code: 1002 here and 1001 for the right button,
        // so the caller can tell them apart.
        this.setResult(1002, new Intent());
        this.finish();
    }

    @SuppressWarnings("UnusedParameters")
    public void onRightBtnClick(View button) {
        saveMemo();
        this.setResult(1001, new Intent());
        this.finish();
    }

}
