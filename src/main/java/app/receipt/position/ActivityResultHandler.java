/*
 * Adapts an activity result to one of two callback shapes. It stores a target callback, the
 * request code it waits for and a variant number. A result is forwarded only when its request code
 * matches. Variants 0 to 3 cast the target to an IntConsumer and pass it the raw result code. Any
 * other variant casts the target to a ConfirmCallback and passes whether the result was OK.
 */
package app.receipt.position;

import android.content.Intent;

import app.model.tse.ActivityResultListener;

import java.util.function.IntConsumer;

public final class ActivityResultHandler implements ActivityResultListener {
    public final Object target;
    public final int variant;
    public final int requestCode;

    public ActivityResultHandler(Object target, int requestCode, int variant) {
        this.variant = variant;
        this.requestCode = requestCode;
        this.target = target;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The four numbered cases behave the same, and the variant only chooses how target is
        // cast. A target of the wrong type throws ClassCastException here, even for a non-matching
        // request code, because the cast comes before the check.
        switch (this.variant) {
            case 0:
                IntConsumer callback = (IntConsumer) this.target;
                if (requestCode == this.requestCode) {
                    callback.accept(resultCode);
                }
                break;
            case 1:
                callback = (IntConsumer) this.target;
                if (requestCode == this.requestCode) {
                    callback.accept(resultCode);
                }
                break;
            case 2:
                callback = (IntConsumer) this.target;
                if (requestCode == this.requestCode) {
                    callback.accept(resultCode);
                }
                break;
            case 3:
                callback = (IntConsumer) this.target;
                if (requestCode == this.requestCode) {
                    callback.accept(resultCode);
                }
                break;
            default:
                ConfirmCallback confirmCallback = (ConfirmCallback) this.target;
                if (requestCode == this.requestCode) {
                    // -1 is Activity.RESULT_OK
                    confirmCallback.onConfirm(resultCode == -1);
                }
                break;
        }
    }
}
