/*
 * Identifier subtype; its own class keeps it unequal to other Identifier kinds.
 */
package app.receipt.layout;

public final class EntityType extends Identifier {
  public EntityType(Object key, String name) {
    super(key, name);
  }
}
