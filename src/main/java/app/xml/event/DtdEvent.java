/*
 * An event that carries a document type declaration as one string.
 */
package app.xml.event;

public interface DtdEvent extends XmlEvent {
    String getDocumentTypeDeclaration();
}
