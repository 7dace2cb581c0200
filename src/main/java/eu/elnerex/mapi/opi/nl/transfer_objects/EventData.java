/*
 * Wraps an optional PrivateData child element, which stays null when the element is absent. It is
 * created empty for XML reading, or directly around a given PrivateData.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import org.simpleframework.xml.Element;

public class EventData
{

   @Element(name = "PrivateData", required = false)
   private PrivateData privateData;

   public EventData()
   {
   }

   public PrivateData privateData()
   {
      return privateData;
   }

   public EventData(PrivateData privateData)
   {
      this.privateData = privateData;
   }

}
