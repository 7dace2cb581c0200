package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import app.activityresult.PermissionResult;

import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.general.NFCActivity;

/**
 * The activity-result contracts the app registers, chosen by kind:
 * 1 picks a discount (result: its id, -1 when none was chosen), 2 reads an NFC tag (result: the
 * tag id, null when cancelled), 3 opens a document, 4 requests several permissions, 5 requests one
 * permission and 6 starts an activity for its result (result: its code and data as a
 * PermissionResult). Kinds 3 to 6 are the library's contracts.
 */
public final class p0_2 extends ActivityResultContract<Object, Object> {
    public final int kind;
    private final ActivityResultContract delegate;

    public p0_2(int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                delegate = new ActivityResultContracts.OpenDocument();
                break;
            case 4:
                delegate = new ActivityResultContracts.RequestMultiplePermissions();
                break;
            case 5:
                delegate = new ActivityResultContracts.RequestPermission();
                break;
            case 6:
                delegate = new ActivityResultContracts.StartActivityForResult();
                break;
            default:
                delegate = null;
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Intent createIntent(Context context, Object input) {
        switch (kind) {
            case 1:
                return new Intent(context, DiscountsActivity.class);
            case 2:
                return new Intent(context, NFCActivity.class);
            default:
                return delegate.createIntent(context, input);
        }
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        switch (kind) {
            case 1:
                if (resultCode != Activity.RESULT_OK || intent == null) {
                    return -1L;
                }
                return intent.getLongExtra("discountID", -1L);
            case 2:
                if (resultCode != Activity.RESULT_OK || intent == null) {
                    return null;
                }
                return intent.getStringExtra(NFCActivity.EXTRA_TAG_ID);
            case 6:
                return new PermissionResult(resultCode, intent);
            default:
                return delegate.parseResult(resultCode, intent);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
        return delegate != null ? delegate.getSynchronousResult(context, input) : null;
    }
}
