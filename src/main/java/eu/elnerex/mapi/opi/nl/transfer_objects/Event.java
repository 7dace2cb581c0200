/*
 * Pairs an optional EventType attribute with an optional EventData child element. The no-argument
 * constructor serves XML reading, and the two-argument constructor builds outgoing events.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Event
{

   public enum EventType
   {
      WindowResponse
   }

   @Attribute(name = "EventType", required = false)
   private EventType type;

   @Element(name = "EventData", required = false)
   private EventData eventData;

   public Event()
   {
   }

   public EventData eventData()
   {
      return eventData;
   }

   public EventType type()
   {
      return type;
   }

   public Event(EventType type, EventData eventData)
   {
      this.type = type;
      this.eventData = eventData;
   }

}
