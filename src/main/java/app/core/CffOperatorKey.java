package app.core;

import java.util.Arrays;

/**
 * This class represents an operator key with one or two codes.
 */
public final class CffOperatorKey {

  /**
   * An int array of length one or two, representing the operator code(s).
   */
  public int[] codes;


  /**
   * An operator key with single code.
   * 
   * @param code the code value
   */
  public CffOperatorKey(int code) {
    codes = new int[] { code };
  }

  /**
   * An operator key with two codes.
   * 
   * @param code0 the first code value
   * @param code1 the second code value
   */
  public CffOperatorKey(int code0, int code1) {
    codes = new int[] { code0, code1 };
  }

  /**
   * An operator key without codes.
   */
  public CffOperatorKey() {
  }

  /**
   * For keys starting with the escape code 12 the second code is combined with the first one; otherwise only the
   * first code is used.
   */
  @Override
  public int hashCode() {
    // Example: [12, 5] hashes to 12 ^ 5 = 9, and [7, 3] hashes to 7. This matches equals, which
    // ignores the second code unless the first is 12.
    return codes[0] == 12 && codes.length > 1 ? codes[0] ^ codes[1] : codes[0];
  }

  /**
   * Keys starting with the escape code 12 are compared by their second code; all others only by their first code.
   */
  @Override
  public boolean equals(Object object) {
    // null fails instanceof and gives false.
    if (object instanceof CffOperatorKey) {
      CffOperatorKey other = (CffOperatorKey)object;
      // [12] equals only [12], while [12, 5] equals any [12, 5]. Outside escape keys, [7] equals
      // [7, 3].
      if (codes[0] == 12 && other.codes[0] == 12) {
        if (codes.length > 1 && other.codes.length > 1) {
          return codes[1] == other.codes[1];
        }
        else {
          return codes.length == other.codes.length;
        }
      }
      return codes[0] == other.codes[0];
    }
    return false;
  }

  /**
   * A String representation, using int array representation.
   */
  @Override
  public String toString() {
    return Arrays.toString(codes);
  }

}
