/*
 * Does arithmetic in the prime field of 929 elements, using exp and log tables built from the
 * generator 3. Multiplication adds logarithms modulo 928, and inversion takes 928 minus the
 * logarithm.
 */
package app.galois;

import app.core.TypedHolder;

public final class GaloisField929 {
    public static final GaloisField929 INSTANCE = new GaloisField929();
    public final int[] expTable;
    public final int[] logTable;
    public final TypedHolder zero;
    public final TypedHolder one;

    public GaloisField929() {
        this.expTable = new int[929];
        this.logTable = new int[929];
        // powers of the generator 3 and their logarithms
        int value = 1;
        // expTable[928] comes out as 1 again, because 3^928 ≡ 1 mod the prime 929.
        for (int i = 0; i < 929; i++) {
            this.expTable[i] = value;
            value = (value * 3) % 929;
        }
        // Only exponents 0..927 are logged, so logTable[1] stays 0 and is not overwritten by 928.
        for (int i2 = 0; i2 < 928; i2++) {
            this.logTable[this.expTable[i2]] = i2;
        }
        this.zero = new TypedHolder(this, new int[]{0});
        this.one = new TypedHolder(this, new int[]{1});
    }

    public final int add(int a, int b) {
        return (a + b) % 929;
    }

    public final int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        // Example: with log(a)=k, a·expTable[928-k]=expTable[928]=1, and for a=1 the index 928
        // needs the table's 929th entry.
        return this.expTable[928 - this.logTable[a]];
    }

    public final int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return this.expTable[(this.logTable[a] + this.logTable[b]) % 928];
    }
}
