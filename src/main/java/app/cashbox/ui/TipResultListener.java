package app.cashbox.ui;

import android.content.Intent;

import app.model.tse.ActivityResultListener;
import com.brideto.cashbox.view.main.TipActivity;

/**
 * Takes the answer of the flexible tip screen (request code 0) for the tip screen: a paid tip
 * ("amountGiven", "amountTip") becomes the tip screen's own result and closes it; an abort keeps
 * the tip screen open.
 */
public final class TipResultListener implements ActivityResultListener {

    public final int kind;
    public final TipActivity activity;

    public TipResultListener(int kind, TipActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.kind && resultCode == -1 && data != null) {
            activity.setResult(-1, data);
            activity.finish();
        }
    }
}
