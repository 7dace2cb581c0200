/*
 * Holds six double matrix entries in two rows: m00, m01 and m02 form the first, and m10, m11 and
 * m12 the second. The float constructor takes them column by column. Instances can be cloned and
 * serialized, compare equal only when every field matches exactly, and print row by row.
 */
package app.geometry;

import java.io.Serializable;

import text.util.StringUtils;

public final class AffineMatrix implements Cloneable, Serializable {
    public double m00;
    public double m10;
    public double m01;
    public double m11;
    public double m02;
    public double m12;

    public final Object clone() {
        try {
            // Object.clone copies the six doubles. This class implements Cloneable, so the checked
            // exception cannot occur and is turned into an InternalError.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public final boolean equals(Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AffineMatrix)) {
            return false;
        }
        AffineMatrix affineTransform = (AffineMatrix) obj;
        // Fields are compared with !=. A NaN entry therefore makes two distinct matrices unequal,
        // while 0.0 and -0.0 count as equal.
        if (m00 != affineTransform.m00 || m01 != affineTransform.m01 || m02 != affineTransform.m02 || m10 != affineTransform.m10 || m11 != affineTransform.m11 || m12 != affineTransform.m12) {
            z = false;
        }
        return z;
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        StringUtils.appendClassName(AffineMatrix.class, stringBuilder, "[[");
        return stringBuilder.append(m00).append(", ").append(m01).append(", ").append(m02).append("], [").append(m10).append(", ").append(m11).append(", ").append(m12).append("]]").toString();
    }

    /**
     * The arguments come column by column. Example: (1, 0, 0, 1, 5, 7) sets m00=1, m10=0, m01=0,
     * m11=1, m02=5 and m12=7.
     */
    public AffineMatrix(float f, float f2, float f3, float f4, float f5, float f6) {
        m00 = (double) f;
        m10 = (double) f2;
        m01 = (double) f3;
        m11 = (double) f4;
        m02 = (double) f5;
        m12 = (double) f6;
    }

    /**
     * Every field is left at 0.0.
     */
    public AffineMatrix() {
    }
}
