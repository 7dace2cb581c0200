/*
 * An Identifier that replaces a blank name with "java" and trims any other name. The no-argument
 * form passes the shared Identifier CACHE as its key.
 */
package app.receipt.layout;

import app.helper.DbUtility;
import text.TextUtils2;

public final class DefaultIdentifier extends Identifier {
  public DefaultIdentifier() {
    this(CACHE, null);
  }

  public DefaultIdentifier(Object key, String name) {
    super(key,  (DbUtility.isBlank(name) ?
        "java" : (name != null ? TextUtils2.trimmed(name)
        .toString() : null)));
  }
}
