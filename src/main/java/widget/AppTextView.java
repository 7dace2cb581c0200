package widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view: an AppCompat text view, so tinting and themes apply on every Android
 * version.
 */
public class AppTextView extends AppCompatTextView {

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
