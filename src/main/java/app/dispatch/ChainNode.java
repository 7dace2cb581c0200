/*
 * Chains ActionResult nodes into a singly linked list, so a Capabilities value can be looked up or
 * filled in along the chain. findValue prefers the value nearest the tail, and assignValue fills
 * only the gaps. Equality and hashing look at result alone.
 */
package app.dispatch;

import app.tls.AbstractConverter;
import support.types.ObjectUtils;

public final class ChainNode {
   public final ActionResult result;
   public ChainNode next;
   public Capabilities value;

   public ChainNode(ActionResult result, Capabilities value, ChainNode next) {
      this.result = result;
      this.next = next;
      this.value = value;
   }

   /**
    * Recurses to the tail first, so the non-null value farthest down the chain wins. For A(v1) ->
    * B(null) -> C(v3), A.findValue() returns v3.
    */
   public final Capabilities findValue() {
      ChainNode current = this.next;
      if (current != null) {
         Capabilities next = current.findValue();
         if (next != null) {
            return next;
         }
      }
      return this.value;
   }

   /**
    * Never overwrites: only nodes whose value is still null take the argument. A null argument
    * changes nothing but still walks the whole chain.
    */
   public final void assignValue(Capabilities value) {
      if (this.value == null && value != null) {
         this.value = value;
      }
      ChainNode current = this.next;
      if (current == null) {
         return;
      }
      ((ChainNode) current).assignValue(value);
   }

   /**
    * Ignores next and value, so nodes with equal results but different chains are equal.
    */
   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof ChainNode)) {
         return false;
      }
      if (other == this) {
         return true;
      }

      Object onlyEntry = ((ChainNode) other).result;
      if (!ObjectUtils.equal(this.result, onlyEntry)) {
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      // Hashes result alone to stay consistent with equals; result must be non-null here.
      return this.result.hashCode();
   }

   @Override
   public final String toString() {
      // Shows the value resolved through findValue, not this node's own value field.
      Object value = this.findValue();
      Object result = this.result;
      Object[] args = new Object[]{result, value};
      String description = AbstractConverter.describeWithArgs(this, args, true);
      return description;
   }
}
