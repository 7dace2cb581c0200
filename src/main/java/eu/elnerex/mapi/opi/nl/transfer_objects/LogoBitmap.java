/*
 * Names a logo through an optional Name attribute and carries its image as an optional BitmapData
 * child element. The empty constructor serves XML reading, and the two-argument constructor builds
 * instances.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class LogoBitmap
{

   @Attribute(name = "Name", required = false)
   private String name;

   @Element(name = "BitmapData", required = false)
   private BitmapData bitmapData;

   public BitmapData bitmapData()
   {
      return bitmapData;
   }

   public String name()
   {
      return name;
   }

   public LogoBitmap()
   {
   }

   public LogoBitmap(String name, BitmapData bitmapData)
   {
      this.name = name;
      this.bitmapData = bitmapData;
   }

}
