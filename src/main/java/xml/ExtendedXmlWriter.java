package xml;

import javax.xml.stream.XMLStreamReader;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.NamespaceContext;

/**
 * Extension of {@link XMLStreamReader} with access to DTD information,
 * the non-transient namespace context and reader properties.
 */
public interface ExtendedXmlWriter extends XMLStreamReader
{
    /**
     * Returns a namespace context that stays valid after the reader moves on.
     */
    NamespaceContext getNonTransientNamespaceContext();

    /**
     * Writes the current text content to the given writer.
     */
    int getText(Writer w, boolean preserveContents) throws IOException;

    /**
     * Property names are plain strings. Checks whether a name is supported before setProperty is
     * used with it.
     */
    boolean isPropertySupported(String name);

    /**
     * The DTD details of the document being read.
     */
    DtdInfo getDTDInfo();

    boolean setProperty(String name, Object value);
}
