/*
 * Defines the operations a scale driver provides: setup through init, turning the scale on and
 * off, weighing a product with a callback, stopping or finishing a weighing, updating product data
 * and reporting whether it is running.
 */
package app.scale;

import android.content.Context;

public interface ScaleService {
    void disableScale(Context context, boolean stopMeasuring);
    void enableScale(Context context, String scaleId);
    void finishWeighing(Context context, boolean confirm);
    void init(Context context);
    boolean isScaleRunning();
    void stopWeighing(Context context, boolean stopMeasuring);
    void updateProductData(Context context, String productId, String unit, String sku, String description, double quantity, double price, int imageResId);
    void weighProduct(Context context, ScaleCallback callback, String scaleId, String productType, String productId, String sku, double quantity, double price, int imageResId);
}
