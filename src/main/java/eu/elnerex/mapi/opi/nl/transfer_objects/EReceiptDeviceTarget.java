/*
 * Holds a device target as XML text content, with an optional Version attribute. The target is
 * stored as its string form and is turned back into a DeviceTarget through DeviceTarget.valueOf on
 * each read.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class EReceiptDeviceTarget
{

   public EReceiptDeviceTarget(DeviceTarget dt)
   {
      this.deviceTarget = dt.toString();
   }

   @Text(required = false)
   private String deviceTarget;

   @Attribute(name = "Version", required = false)
   private String version;

   public DeviceTarget deviceTarget()
   {
      // This round-trips only when valueOf accepts the exact text that toString produced in the
      // constructors.
      return DeviceTarget.valueOf(deviceTarget);
   }

   public String version()
   {
      return version;
   }

   public EReceiptDeviceTarget(DeviceTarget dt, String version)
   {
      this.deviceTarget = dt.toString();
      this.version = version;
   }
}
