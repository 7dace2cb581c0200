/*
 * Arithmetic on polynomials over one GaloisField: sums, products, scaling, shifting by a monomial
 * and evaluation, none of which writes to an existing coefficient array. Each new result passes
 * through the constructor, which keeps the leading-zero invariant that degree and isZero rely on,
 * and operands from different fields are rejected by checkField.
 */
package app.reedsolomon;

/**
 * A polynomial whose coefficients are elements of a GaloisField, stored from the highest degree
 * down to the constant term. Leading zero coefficients are dropped, so the zero polynomial is {0}.
 */
public final class Polynomial {
    public final GaloisField field;
    public final int[] coefficients;

    public Polynomial(GaloisField field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int length = coefficients.length;
        // Leading zeros are stripped by copying from the first non-zero entry, e.g. {0, 0, 3, 1}
        // becomes {3, 1} and {0, 0} becomes {0}; an array that needs no stripping is kept as
        // passed, not copied.
        if (length > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < length && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == length) {
                this.coefficients = new int[]{0};
            } else {
                this.coefficients = new int[length - firstNonZero];
                System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
            }
        } else {
            this.coefficients = coefficients;
        }
    }

    public int degree() {
        return coefficients.length - 1;
    }

    public boolean isZero() {
        return coefficients[0] == 0;
    }

    /**
     * The coefficient of x^degree.
     */
    public int getCoefficient(int degree) {
        // The constant term is the last entry; a degree above degree() gives a negative index and
        // throws.
        return coefficients[coefficients.length - 1 - degree];
    }

    /**
     * The value of the polynomial at a, by Horner's rule.
     */
    public int evaluateAt(int a) {
        if (a == 0) {
            return getCoefficient(0);
        }
        // At 1 every power is 1, so the value is the XOR of all coefficients.
        if (a == 1) {
            int result = 0;
            for (int coefficient : coefficients) {
                result = GaloisField.addOrSubtract(result, coefficient);
            }
            return result;
        }
        // Horner's rule: {3, 1} at a gives multiply(a, 3) XOR 1.
        int result = coefficients[0];
        for (int i = 1; i < coefficients.length; i++) {
            result = GaloisField.addOrSubtract(field.multiply(a, result), coefficients[i]);
        }
        return result;
    }

    public Polynomial addOrSubtract(Polynomial other) {
        checkField(other);
        // A zero operand returns the other polynomial object itself, not a copy.
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] smaller = coefficients;
        int[] larger = other.coefficients;
        if (smaller.length > larger.length) {
            int[] temp = smaller;
            smaller = larger;
            larger = temp;
        }
        int[] sum = new int[larger.length];
        // The shorter array is aligned at the constant term: {1, 2, 3} plus {5, 6} copies the 1
        // and XORs the rest, giving {1, 7, 5}; cancelled leading terms are then stripped by the
        // constructor.
        int lengthDiff = larger.length - smaller.length;
        System.arraycopy(larger, 0, sum, 0, lengthDiff);
        for (int i = lengthDiff; i < larger.length; i++) {
            sum[i] = GaloisField.addOrSubtract(smaller[i - lengthDiff], larger[i]);
        }
        return new Polynomial(field, sum);
    }

    public Polynomial multiply(Polynomial other) {
        checkField(other);
        if (isZero() || other.isZero()) {
            return field.zero;
        }
        int[] a = coefficients;
        int[] b = other.coefficients;
        // Each pair of terms adds its product into index i + j with XOR as addition; lengths 3 and
        // 2 give 4 entries.
        int[] product = new int[a.length + b.length - 1];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b.length; j++) {
                product[i + j] = GaloisField.addOrSubtract(product[i + j], field.multiply(a[i], b[j]));
            }
        }
        return new Polynomial(field, product);
    }

    public Polynomial multiplyScalar(int scalar) {
        if (scalar == 0) {
            return field.zero;
        }
        if (scalar == 1) {
            return this;
        }
        int[] product = new int[coefficients.length];
        for (int i = 0; i < coefficients.length; i++) {
            product[i] = field.multiply(coefficients[i], scalar);
        }
        return new Polynomial(field, product);
    }

    public Polynomial multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return field.zero;
        }
        // The degree extra entries at the end stay 0, which raises every term by degree: {3, 1}
        // times the monomial 1·x^2 gives {3, 1, 0, 0}.
        int[] product = new int[coefficients.length + degree];
        for (int i = 0; i < coefficients.length; i++) {
            product[i] = field.multiply(coefficients[i], coefficient);
        }
        return new Polynomial(field, product);
    }

    private void checkField(Polynomial other) {
        // Fields are compared by identity, so two separately built fields with equal parameters
        // still count as different.
        if (field != other.field) {
            throw new IllegalArgumentException("Polynomials do not have same GaloisField field");
        }
    }

    @Override
    public String toString() {
        // Only non-zero terms are printed, highest first: {3, 0, 1} gives "3x^2 + 1", and the zero
        // polynomial gives "0".
        StringBuilder result = new StringBuilder(8 * degree());
        for (int d = degree(); d >= 0; d--) {
            int coefficient = getCoefficient(d);
            if (coefficient != 0) {
                if (result.length() > 0) {
                    result.append(" + ");
                }
                result.append(coefficient);
                if (d > 0) {
                    result.append("x^").append(d);
                }
            }
        }
        return result.length() == 0 ? "0" : result.toString();
    }
}
