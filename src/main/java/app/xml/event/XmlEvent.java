/*
 * The common event contract. It gives a numeric event type, the source Location, four type tests,
 * and views of the event as character data or as an element start.
 */
package app.xml.event;

import javax.xml.stream.Location;

public interface XmlEvent {
    CharactersEvent asCharacters();

    StartElementEvent asStartElement();

    int getEventType();

    Location getLocation();

    boolean isCharacters();

    boolean isEndDocument();

    boolean isEndElement();

    boolean isStartElement();
}
