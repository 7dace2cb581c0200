/*
 * Display text that also carries optional TextID and LanguageCode attributes beside the inherited
 * element text. Instances come from the XML framework, from the public constructors, or from
 * builder(). The builder-taking constructor copies the text through DisplayText and sets the two
 * attributes itself.
 */
package eu.elnerex.mapi.opi.core;

import org.simpleframework.xml.Attribute;

public class MainText extends DisplayText {

    @Attribute(name = "TextID", required = false)
    private String textID;
    @Attribute(name = "LanguageCode", required = false)
    private String languageCode;

    /**
     * Reads the builder's private fields directly, which compiles because nested classes share
     * access with this class.
     */
    public MainText(MainTextBuilder<?, ?> b) {
        super(b);
        this.textID = b.textID;
        this.languageCode = b.languageCode;
    }

    public static MainTextBuilder<?, ?> builder() {
        return new MainTextBuilderImpl();
    }

    public String languageCode() {
        return this.languageCode;
    }

    public String textID() {
        return this.textID;
    }

    /**
     * Reachable only from inside this class or by reflection; it leaves all three values null.
     */
    private MainText() {
    }

    public MainText(String text) {
        super(text);
    }

    public MainText(String text, String textID,
                    String languageCode) {
        super(text);
        this.textID = textID;
        this.languageCode = languageCode;
    }

    /**
     * Adds textID and languageCode setters that, like text(), return self(), so all three can be
     * mixed in any order in one chain, e.g.
     * builder().text("Hello").textID("42").languageCode("en").build().
     */
    public static abstract class MainTextBuilder<C extends MainText, B extends MainTextBuilder<C, B>> extends DisplayTextBuilder<C, B> {
        private String textID;
        private String languageCode;

        public B textID(String textID) {
            this.textID = textID;
            return self();
        }

        public B languageCode(String languageCode) {
            this.languageCode = languageCode;
            return self();
        }

        @Override
        public abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            return "MainText.MainTextBuilder(super=" + super.toString() + ", textID=" + this.textID + ", languageCode=" + this.languageCode + ")";
        }
    }

    public static final class MainTextBuilderImpl extends MainTextBuilder<MainText, MainTextBuilderImpl> {
        private MainTextBuilderImpl() {

        }

        @Override
        public MainTextBuilderImpl self() {
            return this;
        }

        @Override
        public MainText build() {
            return new MainText(this);
        }
    }

}
