/*
 * Pairs an integer code with a display name. Equality and hashing look only at the code, so two
 * instances that share a code but differ in name are equal.
 */
package app.receipt.layout;

import app.helper.DbUtility;

public final class CodeName {

  /**
   * Fallback instance with code 0; its toString gives "0:N/A".
   */
  public static final CodeName UNKNOWN = new CodeName(0, "N/A");

  public final String name;
  public final int code;
  public CodeName(int code, String name) {
    this.code = code;
    this.name = name;
  }

  @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CodeName)) {
      return false;
    }
    if ((obj) == this) {
      return true;
    }
    return code
        == ((CodeName) obj).code;
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(code);
  }

  public String toString() {
    // Prints just the code when the name is blank, for example "7" for a code of 7 with an empty
    // name.
    return DbUtility.isBlank(name) ? String.valueOf(code) : code + ":" + name;
  }
}
