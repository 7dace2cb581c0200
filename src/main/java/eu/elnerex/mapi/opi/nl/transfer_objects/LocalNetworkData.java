/*
 * Carries local network settings: a DHCP flag plus IP address, subnet mask, gateway and two DNS
 * server strings, each mapped to its own child element. LocalNetworkDataBuilder collects the six
 * values and passes them by position to the public constructor, which callers can also use
 * directly.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Element;

public class LocalNetworkData
{

   public static class LocalNetworkDataBuilder
   {

      public LocalNetworkData build()
      {
         // The argument order must follow the constructor's parameters. ipAddress, subnetMask,
         // gateway, dns1 and dns2 are all Strings, so a swap here would compile and silently move
         // values between elements.
         return new LocalNetworkData(dhcp,
                                     ipAddress,
                                     subnetMask,
                                     gateway,
                                     dns1,
                                     dns2);
      }

      public LocalNetworkDataBuilder dhcp(boolean dhcp)
      {
         this.dhcp = dhcp;
         return this;
      }

      public LocalNetworkDataBuilder dns1(String dns1)
      {
         this.dns1 = dns1;
         return this;
      }

      public LocalNetworkDataBuilder dns2(String dns2)
      {
         this.dns2 = dns2;
         return this;
      }

      public LocalNetworkDataBuilder gateway(String gateway)
      {
         this.gateway = gateway;
         return this;
      }

      public LocalNetworkDataBuilder ipAddress(String ipAddress)
      {
         this.ipAddress = ipAddress;
         return this;
      }

      public LocalNetworkDataBuilder subnetMask(String subnetMask)
      {
         this.subnetMask = subnetMask;
         return this;
      }

      @Override
      public String toString()
      {
         return "LocalNetworkData.LocalNetworkDataBuilder(dhcp=" + this.dhcp + ", ipAddress=" + this.ipAddress + ", subnetMask=" + this.subnetMask + ", gateway=" + this.gateway + ", dns1=" + this.dns1 + ", dns2=" + this.dns2 + ")";
      }

      /**
       * This is a primitive, so it defaults to false when dhcp(...) is never called, and a built
       * object always carries a DHCP value.
       */
      private boolean dhcp;
      private String ipAddress;
      private String subnetMask;
      private String gateway;
      private String dns1;
      private String dns2;
   }

   /**
    * Unlike the other elements, Dhcp keeps Simple XML's default of required = true, so reading XML
    * without a Dhcp element fails. Writing always emits it, because a primitive cannot be null.
    */
   @Element(name = "Dhcp")
   private boolean dhcp;
   /**
    * The address fields are plain strings with no format checks. Each stays null when it is absent
    * from the XML or was not set on the builder.
    */
   @Element(name = "IPAddress", required = false)
   private String ipAddress;

   public boolean dhcp()
   {
      return dhcp;
   }

   public String dns1()
   {
      return dns1;
   }

   public String dns2()
   {
      return dns2;
   }

   public String gateway()
   {
      return gateway;
   }

   public String ipAddress()
   {
      return ipAddress;
   }

   public String subnetMask()
   {
      return subnetMask;
   }

   @Element(name = "SubnetMask", required = false)
   private String subnetMask;

   @Element(name = "Gateway", required = false)
   private String gateway;

   @Element(name = "DNS1", required = false)
   private String dns1;

   @Element(name = "DNS2", required = false)
   private String dns2;

   /**
    * Create a builder
    *
    * @return A LocalNetworkDataBuilder to construct an object of this type
    */
   public static LocalNetworkDataBuilder builder()
   {
      return new LocalNetworkDataBuilder();
   }

   public LocalNetworkData(boolean dhcp,
                           String ipAddress,
                           String subnetMask,
                           String gateway,
                           String dns1,
                           String dns2)
   {
      this.dhcp = dhcp;
      this.ipAddress = ipAddress;
      this.subnetMask = subnetMask;
      this.gateway = gateway;
      this.dns1 = dns1;
      this.dns2 = dns2;
   }

}
