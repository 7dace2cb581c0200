/*
 * Identifier subtype; its own class keeps it unequal to other Identifier kinds.
 */
package app.receipt.layout;

public final class EvisDeviceType extends Identifier {
  public EvisDeviceType(Object key, String name) {
    super(key, name);
  }
}
