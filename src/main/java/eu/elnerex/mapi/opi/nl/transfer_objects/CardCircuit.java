/*
 * Binds a card circuit element read from XML: the circuit as text, plus optional DisplayName and
 * Module attributes. Each value is exposed by a getter and stays null when absent.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class CardCircuit {
    @Text(required = false)
    private String cardCircuit;

    @Attribute(name = "DisplayName", required = false)
    private String displayName;

    @Attribute(name = "Module", required = false)
    private String module;

    public String cardCircuit() {
        return cardCircuit;
    }

    public String displayName() {
        return displayName;
    }

    public String module() {
        return module;
    }
}
