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
