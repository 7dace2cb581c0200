package com.brideto.cashbox.view.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brideto.commonslib.view.NumberPadView;
import com.pepperm.cashbox.demo.R;

import analytics.Sounds;
import app.helper.CashboxUtils;
import app.misc.TaggedAdapter;
import app.model.tse.BaseActivity;
import app.notification.PasswordClickListener;
import app.notification.PasswordKeyListener;
import app.pelsavio.BackPressCallback;
import app.timerecord.ActivityEditorActionHandler;

/**
 * Asks for a password. With "pwcompare" the input is checked against it (hashed first when
 * "pwEncode" is set) and RESULT_OK, carrying "payloadLong" back, is returned only on a match.
 * Without it the input is a new password, returned as "pw". "message" and "pwhint" are string
 * resource ids; "allowExit" shows the cancel button and lets back leave with RESULT_CANCELED.
 */
public class PasswordActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    public EditText passwordEditText;
    public View cancelButton;
    public boolean allowExit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("dimBackground", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        allowExit = intent.getBooleanExtra("allowExit", false);

        TextView messageTextView = findViewById(R.id.messageTextView);
        int messageResId = intent.getIntExtra("message", 0);
        if (messageResId != 0) {
            messageTextView.setText(messageResId);
        }
        passwordEditText = findViewById(R.id.passwordEditText);
        passwordEditText.setOnEditorActionListener(new ActivityEditorActionHandler(1, this));
        passwordEditText.setOnKeyListener(new PasswordKeyListener(0, this));
        ((NumberPadView) findViewById(R.id.numberPadView)).setOnNumberPadClickedListener(new TaggedAdapter(0, this));

        cancelButton = findViewById(R.id.cancelBtn);
        cancelButton.setVisibility(allowExit ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new PasswordClickListener(this, 1));
        View hintButton = findViewById(R.id.infoBtn);
        hintButton.setVisibility(intent.getIntExtra("pwhint", 0) != 0 ? View.VISIBLE : View.GONE);
        hintButton.setOnClickListener(new PasswordClickListener(this, 0));

        getOnBackPressedDispatcher().addCallback(new BackPressCallback(7, this));
        passwordEditText.requestFocus();
    }

    /**
     * Checks the input, or hands it back as the new password when there is nothing to compare.
     */
    public final void checkPassword() {
        Intent intent = getIntent();
        String input = passwordEditText.getText().toString();
        String compare = intent.getStringExtra("pwcompare");
        if (compare == null) {
            Intent result = new Intent();
            result.putExtra("pw", input);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        String entered = intent.getBooleanExtra("pwEncode", false) ? CashboxUtils.hashPassword("", input) : input;
        if (compare.equals(entered)) {
            Intent result = new Intent();
            result.putExtra("payloadLong", intent.getLongExtra("payloadLong", -1L));
            setResult(RESULT_OK, result);
            finish();
        } else {
            Sounds.soundPlayer.playErrorSound();
            passwordEditText.setText("");
            passwordEditText.setError(getString(R.string.txt_passwordInvalid));
        }
    }

    public final void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Back leaves only where the caller allows it.
     */
    public final void handleBack() {
        if (allowExit) {
            cancel();
        }
    }
}
