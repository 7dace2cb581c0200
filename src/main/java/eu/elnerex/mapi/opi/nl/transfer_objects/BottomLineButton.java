/*
 * Carries a button name as the element's text content, set only by the constructor.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Text;

public class BottomLineButton {
    @Text(required = false)
    private String name;

    public BottomLineButton(String name) {
        this.name = name;
    }
}
