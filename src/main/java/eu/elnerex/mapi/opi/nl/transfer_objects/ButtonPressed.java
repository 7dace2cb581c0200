/*
 * Reads the optional Name attribute of a pressed-button element; the no-argument constructor lets
 * the deserializer create it.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;

public class ButtonPressed {

    @Attribute(name = "Name", required = false)
    private String name;

        public ButtonPressed() {
    }

    public String name() {
        return name;
    }

    }
