package widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Base of the app's own image views: an AppCompat image view.
 */
public class BaseImageView extends AppCompatImageView {

    public BaseImageView(Context context) {
        super(context);
    }
}
