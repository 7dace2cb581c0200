/*
 * Holds a pre-authorisation reference for Simple XML mapping, with the reference string as the
 * element's text content and an optional Version attribute on the same element. The builder
 * collects both values in any order, and build passes them to the two-argument constructor.
 */
package eu.elnerex.mapi.opi.core.preAuthorisation;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

import app.db.CommonUtils;

public class PreAuthReference {
    @Attribute(name = "Version", required = false)
    private String version;

    @Text(required = false)
    private String authReference;

    public PreAuthReference(final String version, final String authReference) {
        this.version = version;
        this.authReference = authReference;
    }

    public static PreAuthReferenceBuilder builder() {
        return new PreAuthReferenceBuilder();
    }

    public String authReference() {
        return authReference;
    }

    public String version() {
        return version;
    }

    /**
     * Simple XML creates parsed instances through this constructor, so any value absent from the
     * document stays null.
     */
    public PreAuthReference() {
    }

    public static class PreAuthReferenceBuilder {
        private String authReference;
        private String version;

        public PreAuthReference.PreAuthReferenceBuilder authReference(final String authReference) {
            this.authReference = authReference;
            return this;
        }

        public PreAuthReference build() {
            return new PreAuthReference(this.version, this.authReference);
        }

        public PreAuthReference.PreAuthReferenceBuilder version(final String version) {
            this.version = version;
            return this;
        }

        @Override
        public String toString() {
            return CommonUtils.concatFive("PreAuthReference.PreAuthReferenceBuilder(version=", this.version, ", authReference=", this.authReference, ")");
        }
    }
}
