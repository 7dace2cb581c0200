/*
 * Pairs a required Currency attribute with a BigDecimal amount. Callers build it through the
 * public two-argument constructor, while the private no-argument constructor is left for
 * reflective XML instantiation.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;

import java.math.BigDecimal;

public class MinimumDeliveryAmount
{

   @Attribute(name = "Currency")
   private String currency;

   private BigDecimal amount;

   @SuppressWarnings("unused")
   private MinimumDeliveryAmount()
   {
   }

   public BigDecimal amount()
   {
      return amount;
   }

   public String currency()
   {
      return currency;
   }

   public MinimumDeliveryAmount(String currency, BigDecimal amount)
   {
      this.currency = currency;
      this.amount = amount;
   }

}
