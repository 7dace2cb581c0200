/*
 * Binds a text line element whose text content is the line and whose MenuItem, Height and Width
 * attributes are optional. toCoreTextLine() converts it into the core TextLine, turning the Height
 * and Width strings into TextlineFormatting values.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.payment.TextlineFormatting;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

import text.util.ValueChecks;

public class TextLine {

    @Attribute(name = "MenuItem", required = false)
    private String menuItem;
    @Text(required = false)
    private String text;
    @Attribute(name = "Height", required = false)
    private String height;
    @Attribute(name = "Width", required = false)
    private String width;

    private TextLine() {

    }

    /**
     * Only the word double, ignoring case and surrounding spaces, maps to DOUBLE. For example, "
     * Double " gives DOUBLE, while "Single", "triple" or any value ValueChecks.isPresent rejects
     * gives SINGLE.
     */
    private TextlineFormatting toTextLineFormatting(String text) {
        TextlineFormatting format = TextlineFormatting.SINGLE;
        if (ValueChecks.isPresent(text)) {
            String textPrepared = text.trim();
            if (textPrepared.equalsIgnoreCase("double")) {
                return TextlineFormatting.DOUBLE;
            }
        }

        return format;
    }

    public String height() {
        return this.height;
    }

    public String menuItem() {
        return this.menuItem;
    }

    public String text() {
        return this.text;
    }

    /**
     * Height and width are converted independently, so Height="Double" with no Width yields DOUBLE
     * height and SINGLE width.
     */
    public eu.elnerex.mapi.core.payment.TextLine toCoreTextLine() {
        return new eu.elnerex.mapi.core.payment.TextLine(
                this.text,
                toTextLineFormatting(this.height),
                toTextLineFormatting(this.width),
                this.menuItem);
    }

    public String width() {
        return this.width;
    }

    /**
     * Defaults both sizes to "Single", which toTextLineFormatting maps to SINGLE.
     */
    public TextLine(String text) {
        this.text = text;
        this.height = "Single";
        this.width = "Single";

    }

    public TextLine(String text, String height, String width) {
        this.text = text;
        this.width = width;
        this.height = height;
    }
}
