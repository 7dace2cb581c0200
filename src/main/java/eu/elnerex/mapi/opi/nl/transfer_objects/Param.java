/*
 * Holds one XML element's optional Name attribute and its optional text body. value() and text()
 * both return the same text.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class Param {

    @Attribute(name = "Name", required = false)
    private String name;
    @Text(required = false)
    private String value;

    public String name() { return name; }
    public String value() { return value; }
    public String text() { return value; }
}
