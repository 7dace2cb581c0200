package html.parser;

import org.jsoup.nodes.Attributes;

/** A start or end tag token: its name and attributes. */
public abstract class Tag2 extends Token {

    public String tagName;
    public Attributes attributes;

    /** The tag name; a tag token always has one once it has been read. */
    public final String name() {
        if (tagName == null || tagName.length() == 0) {
            throw new IllegalArgumentException("Tag name must not be empty.");
        }
        return tagName;
    }

    /** Clears the name and the attributes. */
    public Tag2 resetAttributes() {
        this.tagName = null;
        this.attributes = null;
        return this;
    }

    @Override
    public Token reset() {
        return resetAttributes();
    }
}
