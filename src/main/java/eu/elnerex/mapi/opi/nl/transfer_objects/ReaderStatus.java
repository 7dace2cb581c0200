/*
 * Status of one card reader: the reader name as an attribute and its status as the element text.
 * It is built only through the nested Builder, whose fluent methods write through the static
 * setters into one private instance.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@Root(name = "ReaderStatus")
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ReaderStatus {

    @Attribute(name = "Reader", required = false) private String reader;
    @Text private String readerStatus;

    /**
     * Private, so code outside this class can obtain instances only through the Builder.
     */
    private ReaderStatus() {}

    public static void setReader(ReaderStatus status, String reader) {
        status.reader = reader;
    }

    public static void setReaderStatus(ReaderStatus status, String readerStatus) {
        status.readerStatus = readerStatus;
    }

    public String getReader() {
        return reader;
    }

    public String getValue() {
        return readerStatus;
    }

    public static class Builder {
        private ReaderStatus underConstruction = new ReaderStatus();

        public Builder reader(String reader) {
            setReader(underConstruction, reader);
            return this;
        }

        public Builder readerStatus(String readerStatus) {
            setReaderStatus(underConstruction, readerStatus);
            return this;
        }

        /**
         * Clears underConstruction after hand-over. Any later reader or readerStatus call then
         * throws NullPointerException instead of changing the returned object.
         */
        public ReaderStatus build() {
            ReaderStatus built = underConstruction;
            underConstruction = null;
            return built;
        }
    }
}
