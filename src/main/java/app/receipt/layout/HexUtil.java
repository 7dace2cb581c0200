/*
 * Identifier subtype; its own class keeps it unequal to other Identifier kinds.
 */
package app.receipt.layout;

public final class HexUtil extends Identifier {

  public HexUtil(Object key, String name) {
    super(key, name);
  }
}
