/*
 * An element-start event that gives its qualified name and untyped iterators over its attributes
 * and namespaces.
 */
package app.xml.event;

import java.util.Iterator;

import javax.xml.namespace.QName;

public interface StartElementEvent extends XmlEvent {
    Iterator getAttributes();

    QName getName();

    Iterator getNamespaces();
}
