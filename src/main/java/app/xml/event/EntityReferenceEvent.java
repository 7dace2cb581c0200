/*
 * Marker type for entity reference events, adding nothing to XmlEvent.
 */
package app.xml.event;

public interface EntityReferenceEvent extends XmlEvent {
}
