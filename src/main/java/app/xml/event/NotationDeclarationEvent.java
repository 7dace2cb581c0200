/*
 * An event that exposes a notation's name, public identifier and system identifier.
 */
package app.xml.event;

public interface NotationDeclarationEvent extends XmlEvent {
    String getName();

    String getPublicId();

    String getSystemId();
}
