package app.report2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** Base of the app's text input fields, on top of {@link AppCompatEditText}. */
public class TextInput extends AppCompatEditText {

    public TextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
