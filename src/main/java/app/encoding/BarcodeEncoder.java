package app.encoding;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/**
 * Renders contents as a barcode of the given format into a bit matrix of at least width x height.
 */
public interface BarcodeEncoder {

    BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints);
}
