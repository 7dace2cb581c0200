/*
 * A namespace event that exposes its name as a string.
 */
package app.xml.event;

public interface NamespaceEvent extends XmlEvent {
    String getName();
}
