/*
 * Keeps a dash array read from a COSArray and writes it back as a two-element array of the dashes
 * and a phase fixed at 0, so [3 2] becomes [[3 2] 0].
 */
package pdf.content;

import java.util.Arrays;

import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSInteger;

public final class DashPatternOperator implements COSObjectable {
    public final float[] dashArray;

    public DashPatternOperator(COSArray array) {
        this.dashArray = array.toFloatArray();
    }

    @Override // common.COSObjectable
    public final COSBase getCOSObject() {
        COSArray pattern = new COSArray();
        COSArray dashes = new COSArray();
        dashes.setFloatArray(this.dashArray);
        pattern.add(dashes);
        pattern.add(COSInteger.get(0));
        return pattern;
    }

    @Override
    public final String toString() {
        // The phase is printed as the literal 0, matching what getCOSObject writes.
        return "PDLineDashPattern{array=" + Arrays.toString(this.dashArray) + ", phase=" + 0 + '}';
    }
}
