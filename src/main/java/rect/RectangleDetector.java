package rect;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import detector.NotFoundException;

/**
 * Finds the white rectangle around a barcode in an image (zxing's WhiteRectangleDetector); an
 * image too small for it throws NotFoundException.
 */
public final class RectangleDetector {
    public final WhiteRectangleDetector detector;

    public RectangleDetector(BitMatrix image) throws NotFoundException {
        try {
            this.detector = new WhiteRectangleDetector(image);
        } catch (com.google.zxing.NotFoundException e) {
            throw NotFoundException.INSTANCE;
        }
    }
}
