package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class TextLine {

    private String text;
    private TextlineFormatting height, width;
    private String menuItem; // if the line gets a menu reference when clicked (menu pushed)
        
    /**
     * Both dimensions default to SINGLE. In this constructor and the three-argument one, menuItem
     * stays null.
     */
    public TextLine(String text) {
        this.text = text;
        this.height = TextlineFormatting.SINGLE;
        this.width = TextlineFormatting.SINGLE;
    }
    
    public TextLine(String text, TextlineFormatting height, TextlineFormatting width) {
        this.text = text;
        this.height = height;
        this.width = width;
    }

    /**
     * A plain line of the given text, in SINGLE height and width.
     */
    public static TextLine line(String text) {
        return new TextLine(text);
    }

    /**
     * The core form of a line read from an OPI NL message.
     */
    public static TextLine of(eu.elnerex.mapi.opi.nl.transfer_objects.TextLine line) {
        return line.toCoreTextLine();
    }

    public String text() {
        return text;
    }

    public TextlineFormatting height() {
        return height;
    }

    public TextlineFormatting width() {
        return width;
    }

    public String menuItem() {
        return menuItem;
    }
}
