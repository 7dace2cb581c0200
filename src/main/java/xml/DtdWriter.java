package xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Extension of {@link XMLStreamWriter} with methods for writing the
 * document declaration and the DTD in one call.
 */
public interface DtdWriter extends XMLStreamWriter {

    /**
     * Method for writing xml document declaration, allowing more refined
     * information to be passed, to be included in declaration.
     *
     * @param encoding (optional) Encoding to use
     */
    void writeStartDocument(String encoding, String version, boolean standalone)
            throws XMLStreamException;

    /**
     * Method for writing all document type declaration information in
     * one call.
     */
    void writeDTD(String rootName, String systemId,
                  String publicId, String internalSubset)
            throws XMLStreamException;
}
