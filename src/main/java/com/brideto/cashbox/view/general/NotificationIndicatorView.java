/*
 * With zero preview rows, only the count line shows, as soon as any notification exists.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;

public class NotificationIndicatorView extends NotificationPreviewView {

    public NotificationIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getMaxPreviewCount() {
        return 0;
    }
}
