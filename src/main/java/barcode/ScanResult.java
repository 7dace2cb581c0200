package barcode;

import app.decoding.DecoderResult;

/**
 * One decode of the camera scanner; result holds the decoded text (several codes are separated by
 * newlines).
 */
public final class ScanResult {
    public final DecoderResult result;

    public ScanResult(DecoderResult result) {
        this.result = result;
    }
}
