package app.reedsolomon;

/**
 * A Galois field GF(size) for Reed-Solomon coding, built from a primitive polynomial; the
 * generator polynomial of a code starts at the power generatorBase.
 */
public final class GaloisField {

    public static final GaloisField QR_CODE_FIELD_256 = new GaloisField(0x011D, 256, 0);
    public static final GaloisField DATA_MATRIX_FIELD = new GaloisField(0x012D, 256, 1);
    public static final GaloisField MAXICODE_FIELD_64 = new GaloisField(0x43, 64, 1);

    public final int[] expTable;
    public final int[] logTable;
    public final Polynomial zero;
    public final Polynomial one;
    public final int size;
    public final int primitive;
    public final int generatorBase;

    public GaloisField(int primitive, int size, int generatorBase) {
        this.primitive = primitive;
        this.size = size;
        this.generatorBase = generatorBase;
        this.expTable = new int[size];
        this.logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x *= 2;
            if (x >= size) {
                x ^= primitive;
                x &= size - 1;
            }
        }
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
        // logTable[0] stays 0 but is never used
        this.zero = new Polynomial(this, new int[]{0});
        this.one = new Polynomial(this, new int[]{1});
    }

    /** The monomial coefficient * x^degree. */
    public Polynomial buildMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return zero;
        }
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new Polynomial(this, coefficients);
    }

    /** Addition and subtraction are the same in GF(2^n). */
    public static int addOrSubtract(int a, int b) {
        return a ^ b;
    }

    /** 2 to the power of a. */
    public int exp(int a) {
        return expTable[a];
    }

    /** The base 2 logarithm of a. */
    public int log(int a) {
        if (a == 0) {
            throw new IllegalArgumentException();
        }
        return logTable[a];
    }

    /** The multiplicative inverse of a. */
    public int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        return expTable[size - logTable[a] - 1];
    }

    /** The product of a and b in this field. */
    public int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    @Override
    public String toString() {
        return "GF(0x" + Integer.toHexString(primitive) + ',' + size + ')';
    }
}
