/*
 * A tag token of type 2 that owns an Attributes collection. resetAttributes runs the superclass
 * reset first and then installs a fresh, empty Attributes, and reset does only that. toString adds
 * the attributes after the name only when there is at least one.
 */
package html.parser;

import org.jsoup.nodes.Attributes;

public final class StartTagToken extends Tag2 {

    @Override
    public final Tag2 resetAttributes() {
        super.resetAttributes();
        this.attributes = new Attributes();
        return (Tag2) this;
    }


    @Override
    public final String toString() {
        return this.attributes != null && this.attributes.size() > 0 ? "<" + this.name() + " " + this.attributes.toString() + ">" : "<" + this.name() + ">";
    }

    @Override
    public final Token reset() {
        this.resetAttributes();
        return this;
    }

    public StartTagToken() {
        this.attributes = new Attributes();
        this.type = 2;
    }
}
