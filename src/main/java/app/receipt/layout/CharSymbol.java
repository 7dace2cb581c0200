/*
 * Wraps one char as a value object whose equality, hash and text all come from that char. A shared
 * concurrent map keyed by Character is also exposed to callers.
 */
package app.receipt.layout;

import app.helper.DbUtility;

import java.util.concurrent.ConcurrentHashMap;

public final class CharSymbol {

  public static final ConcurrentHashMap<Character, CharSymbol> CACHE = new ConcurrentHashMap<>(16, 1F);

  public final char value;

  public CharSymbol(char value) {
    this.value = value;
    final char[] hexChar = new char[2];
    hexChar[0] = '0';
    hexChar[1] = value;
    // the converted value is not kept
    int hex = DbUtility.hexToBytes(hexChar)[0x0];
  }

  @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CharSymbol)) {
      return false;
    }
    if ((obj) == this) {
      return true;
    }
    // Two symbols are equal exactly when their chars match, which agrees with hashCode below.
    return value
        == ((CharSymbol) obj).value;
  }

  @Override
  public int hashCode() {
    // This is the same hash a boxed Character gives, so the object and its char land in the same
    // buckets.
    return Character.hashCode(value);
  }

  public String toString() {
    return String.valueOf(value);
  }
}
