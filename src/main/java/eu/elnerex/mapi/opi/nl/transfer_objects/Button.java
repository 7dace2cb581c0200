/*
 * Maps a core request Button onto an XML element, with optional Name and KeyBeep attributes and
 * the button value as text.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.type.KeyBeep;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class Button {

    @Attribute(name = "Name", required = false)
    private String name;

    @Attribute(name = "KeyBeep", required = false)
    private KeyBeep keyBeep;

    @Text(required = false)
    private String value;

    /**
     * Copies the name, key beep and value from the core button, so a null argument throws
     * NullPointerException.
     */
    public Button(eu.elnerex.mapi.core.api.request.type.Button button){
        this.name = button.name();
        this.keyBeep = button.keyBeep();
        this.value = button.value();
    }

}
