/*
 * Base for names scoped by an optional key. The key's trimmed text becomes the scope, or null when
 * it is blank. Equality needs the same concrete class, an equal scope and names matched through
 * Regions.regionMatches with its flag set. hashCode lower-cases the name, and toString joins scope
 * and name, so key "  pos " with name "X" prints "pos X".
 */
package app.receipt.layout;

import app.report.CommonHelper;
import text.Regions;
import text.TextUtils2;
import text.util.StringUtils;
import support.types.ObjectUtils;

import java.util.Locale;
import java.util.Objects;

public abstract class Identifier {
  /**
   * Shared helper instance that DefaultIdentifier's no-argument constructor passes as the key, so
   * that identifier's scope is this object's trimmed toString.
   */
  public static final CommonHelper CACHE = new CommonHelper(16);

  public final String name;
  public final String scope;

  public Identifier(
      Object key,
      String name) {
    this.name = name;
    String text;
    String trimmed;
    // scope is the trimmed text of the key, or null when blank
    this.scope = (key
        != null && (text = key.toString()) != null
        && (trimmed = TextUtils2.trimmed(text)
        .toString()) != null
        && !TextUtils2.isBlank(trimmed)) ? trimmed : null;
  }


  @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
  @Override
  public final boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Identifier that = (Identifier) obj;
    return ObjectUtils.equal(scope, that.scope)
        && Regions.regionMatches(name, that.name, true);
  }

  @Override
  public final int hashCode() {
    // name must be non-null here. Lower-casing with Locale.US keeps the hash independent of the
    // default locale, so "Visa" and "VISA" hash alike.
    return Objects.hash(getClass(), scope,
        name.toLowerCase(Locale.US));
  }

  public final String toString() {
    String name = this.name;
    String scope = this.scope;
    // With no scope only the name is printed.
    return scope != null && !TextUtils2.isBlank(scope) ? StringUtils.join(scope, " ",
        name) : name;
  }
}
