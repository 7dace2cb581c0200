/*
 * Builds an XmlEvent from an XMLStreamReader; newInstance returns another Allocator.
 */
package app.alloc;

import app.xml.event.XmlEvent;

import javax.xml.stream.XMLStreamReader;

public interface Allocator {
    XmlEvent allocate(XMLStreamReader reader);
    Allocator newInstance();
}
