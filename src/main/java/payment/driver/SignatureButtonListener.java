/*
 * Handles the buttons of the signature screen, choosing by the action code given at construction:
 * 0 finishes drawing, 1 accepts, 2 clears, and any other value cancels. Finishing crops the drawn
 * strokes and scales them to a 250-pixel longer side. It then stores the bitmap on the activity
 * and shows a confirmation. Accepting needs that stored bitmap: it encodes it and returns it as
 * the "signature" extra with result code 1, while cancelling returns result code -1.
 */
package payment.driver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;

import com.brideto.cashbox.model.payment.PaymentDriverSignatureActivity;
import com.brideto.cashbox.view.general.FingerPaintView;
import com.pepperm.cashbox.demo.R;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.ui.helpers.AppUtils;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;

public final class SignatureButtonListener implements View.OnClickListener {
    public final int action;
    public final PaymentDriverSignatureActivity activity;

    public SignatureButtonListener(PaymentDriverSignatureActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        PaymentDriverSignatureActivity activity = this.activity;
        switch (i) {
            case 0:
                int noAction = PaymentDriverSignatureActivity.NO_ACTION;
                String str = "SignatureActivity.onFinishBtnClicked: drawing of signature complete";
                AppLogger.warnTagged("Speedy", str);
                // A drawing time of 200 or less counts as unfinished: a short toast is shown and
                // the stored bitmap is cleared, so accept has nothing to send.
                if (activity.signaturePad.totalDrawTime > 200L) {
                    AppUtils.showToastNoIcon(activity, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMedthodDriver_signature_user_finished), 2500);
                    FingerPaintView signaturePad = activity.signaturePad;
                    // DST_OVER paints the color beneath the existing strokes, filling the
                    // transparent background before the drawing cache is read.
                    signaturePad.bitmapCanvas.drawColor(-1, PorterDuff.Mode.DST_OVER);
                    Bitmap drawingCache = signaturePad.getDrawingCache();
                    // widen the drawn area by a margin of the stroke width, within the view bounds
                    int strokeWidth = (int) (signaturePad.strokePaint.getStrokeWidth() * 1.2);
                    // Example: a stroke width of 10 gives a margin of 12. Each edge moves out only
                    // if it stays inside the view; otherwise it is left unchanged rather than
                    // clamped to the edge.
                    float padding = strokeWidth;
                    float left = signaturePad.minX;
                    if (left > padding) {
                        signaturePad.minX = left - padding;
                    }
                    float top = signaturePad.minY;
                    if (top > padding) {
                        signaturePad.minY = top - padding;
                    }
                    float right = signaturePad.maxX + padding;
                    if (right < signaturePad.viewWidth) {
                        signaturePad.maxX = right;
                    }
                    float bottom = signaturePad.maxY + padding;
                    if (bottom < signaturePad.viewHeight) {
                        signaturePad.maxY = bottom;
                    }
                    float cropLeft = signaturePad.minX;
                    float cropTop = signaturePad.minY;
                    // Crops the cache to the padded bounding box of the strokes.
                    Bitmap createBitmap = Bitmap.createBitmap(drawingCache, (int) cropLeft, (int) cropTop, (int) (signaturePad.maxX - cropLeft), (int) (signaturePad.maxY - cropTop));
                    double aspectRatio = (double) createBitmap.getWidth() / createBitmap.getHeight();
                    // Scales so the longer side is 250 pixels and the aspect ratio is kept.
                    // Example: a 500x200 crop (ratio 2.5) becomes 250x100, and a 100x400 crop
                    // (ratio 0.25) becomes 62x250.
                    if (aspectRatio <= 1.0d) {
                        createBitmap = Bitmap.createScaledBitmap(createBitmap, (int) (250.0F * aspectRatio), (int) 250.0F, true);
                    } else {
                        createBitmap = Bitmap.createScaledBitmap(createBitmap, (int) 250.0F, (int) (250.0F / aspectRatio), true);
                    }
                    signaturePad.clearCanvas();
                    activity.signatureBitmap = createBitmap;
                    activity.showConfirmation();
                    return;
                }
                AppUtils.showToastNoIcon(activity, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_pamyentMethodDriver_signature_user_unfinished), 900);
                activity.signatureBitmap = null;
                return;
            case 1:
                Bitmap bitmap = activity.signatureBitmap;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The stored bitmap is compressed to JPEG at quality 40 and passed through
                // Utility.decompressString; the byte length of the resulting string is logged.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                stream.size();
                byte[] data = stream.toByteArray();
                String encodedSignature = Utility.decompressString(data, false);
                StringBuilder logMessage = new StringBuilder("SignatureActivity.onAcceptBtnClicked: Signature created with ");
                logMessage.append(encodedSignature.getBytes().length);
                logMessage.append(" bytes");
                AppLogger.warnTagged("Speedy", logMessage.toString());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("signature", encodedSignature);
                // Result code 1 carries the signature string; the stored bitmap is cleared before
                // the activity finishes.
                activity.setResult(1, resultIntent);
                activity.signatureBitmap = null;
                activity.finish();
                return;
            case 2:
                activity.signaturePad.clearCanvas();
                return;
            default:
                int cancelAction = PaymentDriverSignatureActivity.NO_ACTION;
                // Any other action code cancels with result code -1 and no data.
                activity.setResult(-1);
                activity.finish();
                return;
        }
    }
}
