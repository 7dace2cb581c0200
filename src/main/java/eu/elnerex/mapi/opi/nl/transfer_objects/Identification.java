/*
 * Maps an identification value as XML text content, with optional Hardware and SerialNumber
 * attributes. The nested Builder fills one instance through the class's static setters, and those
 * setters also let other code change an existing instance in place.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class Identification
{

   public static class Builder
   {

      /**
       * Hands over the single instance and drops its own reference, so a builder can be used once.
       * A second build() returns null, and any setter called afterwards throws
       * NullPointerException when the static setter dereferences null.
       */
      public Identification build()
      {
         Identification ret = underConstruction;
         underConstruction = null;
         return ret;
      }

      public Builder hardware(String s)
      {
         setHardware(underConstruction, s);
         return this;
      }

      public Builder serialNumber(String s)
      {
         setSerialNumber(underConstruction, s);
         return this;
      }

      public Builder value(String s)
      {
         setIdentification(underConstruction, s);
         return this;
      }

      private Identification underConstruction = new Identification();
   }

   public static void setHardware(Identification imi, String s)
   {
      imi.hardware = s;
   }

   public static void setIdentification(Identification imi, String s)
   {
      imi.identification = s;
   }

   public static void setSerialNumber(Identification imi, String s)
   {
      imi.serialNumber = s;
   }

   public String hardware()
   {
      return hardware;
   }

   public String identification()
   {
      return identification;
   }

   @Attribute(name = "Hardware", required = false)
   private String hardware;

   public String serialNumber()
   {
      return serialNumber;
   }

   @Attribute(name = "SerialNumber", required = false)
   private String serialNumber;

   @Text(required = false)
   private String identification;
}
