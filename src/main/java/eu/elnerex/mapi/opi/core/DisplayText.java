/*
 * Wraps one optional text value that the XML framework maps to an element's text content. It
 * offers a self-typed builder, so subclasses such as MainText can chain the inherited text()
 * setter and still get their own builder type back.
 */
package eu.elnerex.mapi.opi.core;

import org.simpleframework.xml.Text;

public class DisplayText {

    @Text(required = false)
    private String text;

    public DisplayText(DisplayTextBuilder<?, ?> b) {
        this.text = b.text;
    }

    public static DisplayTextBuilder<?, ?> builder() {
        return new DisplayTextBuilderImpl();
    }

    public String text() {
        return this.text;
    }

    public DisplayText() {
    }

    public DisplayText(String text) {
        this.text = text;
    }

    /**
     * B is the concrete builder type and C is what build() produces; text() returns self() so a
     * chain keeps type B.
     */
    public static abstract class DisplayTextBuilder<C extends DisplayText, B extends DisplayTextBuilder<C, B>> {
        private String text;

        public B text(String text) {
            this.text = text;
            return self();
        }

        public abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "DisplayText.DisplayTextBuilder(text=" + this.text + ")";
        }
    }

    /**
     * The private constructor leaves builder() as the only way to obtain one.
     */
    public static final class DisplayTextBuilderImpl extends DisplayTextBuilder<DisplayText, DisplayTextBuilderImpl> {
        private DisplayTextBuilderImpl() {

        }

        @Override
        public DisplayTextBuilderImpl self() {
            return this;
        }

        @Override
        public DisplayText build() {
            return new DisplayText(this);
        }
    }
}
