/*
 * Carries a text together with a severity of INFO, WARNING or ERROR; instances come from the
 * static factories and then grow through append, prepend and merge calls. Every mutator, directly
 * or by delegation, first tests the immutable flag and, when it is set, only logs through
 * AppLogger, so mutator calls leave the shared frozenInstance and its named aliases as an empty
 * INFO message. Merging another message raises severity but never lowers it. Methods taking a
 * resource id read the string through the context in AppContextHolder, which must be available
 * when they run.
 */
package app.files2;

import android.content.Context;
import app.log.AppContextHolder;
import app.log.AppLogger;
import com.pepperm.cashbox.demo.R;
import enums.BarcodeTypes;

/**
 * Holds text and result with type as errorCode representing the
 * relation of the text to the result.
 * 
 * Use the pseudo constructors for creation.
 * Use the methods vor manipulation.
 * 
 * The instance of the data tupel can be in one of two states:
 * <ul>
 * <li>VAR: variable meaning one owner may use all method</li>
 * <li>CON: constant means the message may not be changed, by any user; 
 *     most often used for a reference by a screen element
 *     (static finals must be constants, they can be shared elements)</li>
 * </ul>
 */
public final class Message2 {
    /** Indicates normal information, MUST have value 1. */
    public static final int INFO = 1;
    /** Use this only if internal errors disturb your flow, MUST have value 2 */
    public static final int WARNING = 2;
    /** Error definitive errorCode, MUST have value 3 */
    public static final int ERROR = 3;

    /**
     * Severity, compared by value against INFO, WARNING and ERROR; setType stores any int
     * unchecked, and every is* predicate returns false for values outside 1 to 3.
     */
    public int type = INFO;
    public String text = "";
    /**
     * When true, each mutator logs an error and returns without changing anything; nothing in this
     * class sets it back to false.
     */
    public boolean immutable = false;

    public static final Message2 frozenInstance;
    static {
        // newInfo runs setInfo while the flag is still false, so the flag must be raised only
        // afterwards; the result is an immutable INFO message with empty text.
        final Message2 instance = newInfo();
        instance.immutable = true;
        frozenInstance = instance;
    }

    // start pseudo constructors ....................................
    /**
     * Pseudo constructor, creates a new instance with inital values for use
     * with {@link Message2}. 
     * 
     * @return a fresh instance
     */
    public static Message2 newInfo() {
        final Message2 freshInstance = new Message2();
        freshInstance.setInfo();
        return freshInstance;
    }

    public static Message2 newWarning() {
        final Message2 freshInstance = new Message2();
        freshInstance.setWarning();
        return freshInstance;
    }

    public static Message2 newError() {
        final Message2 freshInstance = new Message2();
        freshInstance.setError();
        return freshInstance;
    }

    /**
     * Provides a frozen constant for convenient usage.
     * @return frozen shared instance
     */
    public static Message2 getFrozenInstance() {
        return frozenInstance;
    }

    
    public boolean isError() {
        return type == ERROR;
    }

    public boolean isInfo() {
        return type == INFO;
    }

    public boolean isWarning() {
        return type == WARNING;
    }

    public boolean isWarningOrError() {
        return (type == ERROR || type == WARNING);
    }

    /**
     * Only the text changes, with the localized smartcard error put in front; the type is left as
     * it was.
     */
    public void setSmartcardError() {
        prependText(AppContextHolder.INSTANCE.getContext()
                .getString(R.string.txt_smartcardError));
    }

    public void setError() {
        // Shared guard: on an immutable instance the call is logged under the "Speedy" tag and
        // ignored, with no exception thrown.
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            type = ERROR;
        }
    }

    public void setInfo() {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            type = INFO;
        }
    }

    public void setWarning() {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            type = WARNING;
        }
    }

    public void reset() {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            type = INFO;
            text = "";
        }
    }

    /**
     * other must be non-null whenever this instance is mutable, because its type is read
     * unconditionally below.
     */
    public void appendIf(String prefix, Message2 other,
            boolean onlyWarning, boolean onlyError) {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            String pre = (prefix != null) ? prefix : "";

            // With both flags false the text of other is always appended; with either flag set it
            // is appended only if other has the matching type. Example: onlyError true and other a
            // WARNING appends nothing.
            if (onlyWarning || onlyError) {
                if (onlyWarning && other.isWarning()) {
                    this.appendText(aavax.xml.stream.a_2.n(pre).append(other.text).toString());
                } else if (onlyError && other.isError()) {
                    this.appendText(aavax.xml.stream.a_2.n(pre).append(other.text).toString());
                }
            } else {
                this.appendText(aavax.xml.stream.a_2.n(pre).append(other.text).toString());
            }

            // Severity is merged even when no text was appended: ERROR always wins, and WARNING is
            // taken only if this message is not already an error. Example: this INFO, other
            // WARNING, onlyError true leaves the text as is but makes this a WARNING.
            if (other.isError()) {
                setError();
            } else if (other.isWarning() && !this.isError()) {
                setWarning();
            }
        }
    }

    public void appendMessage(Message2 other) {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            // The immutable test here repeats the one in appendIf; with both filters off, all of
            // other's text is appended and its severity merged.
            this.appendIf(null, other, false, false);
        }
    }

    public Message2 copy() {
        // The fresh instance keeps immutable at false, so copying the frozen instance yields a
        // changeable message with the same type and text.
        final Message2 freshInstance = new Message2();
        freshInstance.type = this.type;
        freshInstance.text = this.text;
        return freshInstance;
    }

    /**
     * Append text to internal buffer.
     * 
     * @param appendText
     *     Text to append
     */
    public void appendText(String appendText) {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            // A null or empty argument changes nothing; a null or empty current text is replaced
            // outright, with no separator.
            if (appendText != null && !appendText.isEmpty()) {
                if (this.text == null || this.text.isEmpty()) {
                    this.text = appendText;
                } else {
                    // The join depends on how the current text ends. Example: current text
                    // "Done\n" takes the first branch, which passes no separator, while "Done"
                    // takes the second, which also passes a single space.
                    final char lastChar = this.text.charAt(this.text.length() - 1);
                    if (lastChar == '\n') {
                        this.text = eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder(), this.text, appendText);
                    } else {
                        this.text = aavax.xml.stream.a_2.j(new StringBuilder(), this.text, " ", appendText);
                    }
                }
            }
        }
    }

    /**
     * The string is read from the context before appendText checks the immutable flag, so a
     * context is needed even on a frozen instance.
     */
    public void appendResource(int resourceId) {
        final Context usedContext = AppContextHolder.INSTANCE.getContext();
        final String newText = usedContext.getString(resourceId);
        this.appendText(newText);
    }

    public void appendNewline() {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            // Nothing is added to empty text, so a message never gains a leading blank line; text
            // must not be null here, and prependNewline below keeps the same rule.
            if (!text.isEmpty()) {
                text = eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder(), text, "\n");
            }
        }
    }

    public void prependNewline() {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            if (!text.isEmpty()) {
                text = "\n" + text;
            }
        }
    }

    /**
     * Prepend text to internal buffer.
     * 
     * @param appendText
     *     Text to preppend
     */
    public void prependText(String appendText) {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            // A null argument is ignored but an empty one is not: with non-empty text it still
            // reaches the join below together with " ". Unlike appendText, text is dereferenced
            // directly, so it must not be null.
            if (appendText != null) {
                if (this.text.isEmpty()) {
                    this.text = appendText;
                } else {
                    this.text = aavax.xml.stream.a_2.o(appendText, " ").append(this.text).toString();
                }
            }
        }
    }

    /**
     * Set text into internal buffer.
     * 
     * @param setText
     *     Text to set
     */
    public void setText(String setText) {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            // null is stored as given; hasMessage and appendText accept a null text, while
            // appendNewline, prependNewline and prependText call isEmpty on it.
            this.text = setText;
        }
    }

    public void setResource(int stringResourceId) {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            final Context usedContext = AppContextHolder.INSTANCE.getContext();
            final String newText = usedContext.getString(stringResourceId);
            this.setText(newText);
        }
    }
    
    public void setType(int newType) {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            this.type = newType;
        }
    }
    
    public void setTypeByName(String typeName) {
        if (immutable) {
            AppLogger.errorTagged("Speedy", 
                    "Message: immutable message may not be altered!");
        } else {
            // The candidate type values come from BarcodeTypes.values(3); each is tried in order
            // against typeName.
            final int[] highRange = BarcodeTypes.values(3);

            boolean found = false;
            int i = 0;
            // The do-while reads index 0 before any length test and stops at the first entry whose
            // derived name equals typeName; a null typeName never matches.
            do {
                if (eu.elnerex.mapi.opi.ch.a_2.q(highRange[i]).equals(typeName)) {
                    this.type = highRange[i];
                    found = true;
                }
                i++;
            } while(!found && i < highRange.length);
            
            // An unmatched name is logged as a wtf event and the type forced to ERROR, so a bad
            // name shows up as a failed message instead of passing silently.
            if (!found) {
                AppLogger.wtfTagged("Speedy", 
                        "Message.setType: wrong type name!");
                this.type = ERROR;
            }        
        }
    }
    
    @Override
    public String toString() {
        // Output has the form Message (<type>, immutable: <flag>) '<text>'; for the frozen
        // instance the flag reads true and the quotes are empty.
        final StringBuilder sb = new StringBuilder("Message (");
        sb.append(eu.elnerex.mapi.opi.ch.a_2.u(type)).append(", ")
            .append("immutable: ").append(immutable).append(")")
            .append(" '");
        sb.append(text);
        sb.append('\'');
        return sb.toString();
    }

    // ##########################################################################################################
    //  under the names the callers use
    // ##########################################################################################################

    public static final Message2 OK = frozenInstance;
    /**
     * All seven constants refer to the one frozenInstance, so == between any two is true and
     * mutator calls through them are only logged.
     */
    public static final Message2 SUCCESS = frozenInstance;
    public static final Message2 DEFAULT = frozenInstance;
    public static final Message2 DEFAULT_STATUS = frozenInstance;
    public static final Message2 EMPTY = frozenInstance;
    public static final Message2 NONE = frozenInstance;
    public static final Message2 unknownStatus = frozenInstance;

    /**
     * Each factory alias returns a new mutable instance, unlike the shared constants above.
     */
    public static Message2 create() {
        return newInfo();
    }

    public static Message2 createDefault() {
        return newInfo();
    }

    public static Message2 createInfo() {
        return newInfo();
    }

    public static Message2 newOk() {
        return newInfo();
    }

    public static Message2 success() {
        return newInfo();
    }

    public static Message2 warning() {
        return newWarning();
    }

    public static Message2 error() {
        return newError();
    }

    public static Message2 createError() {
        return newError();
    }

    public void setOk() {
        setInfo();
    }

    public boolean isSuccess() {
        return isInfo();
    }

    /** True while the message is not an error: the export/import screen offers execute then. */
    public boolean isFailed() {
        return !isError();
    }

    public boolean isUnreasonable() {
        return isError();
    }

    public boolean hasMessage() {
        return text != null && !text.isEmpty();
    }

    public void setMessage(String setText) {
        setText(setText);
    }

    public void setMessageRes(int stringResourceId) {
        setResource(stringResourceId);
    }

    public void setText(int stringResourceId) {
        setResource(stringResourceId);
    }

    public void setTextResource(int stringResourceId) {
        setResource(stringResourceId);
    }

    public void addMessage(String appendText) {
        appendText(appendText);
    }

    public void addMessageRes(int resourceId) {
        appendResource(resourceId);
    }

    public void addStringError(String errorText) {
        // The type becomes ERROR even when errorText is null or empty, since appendText then adds
        // nothing.
        setError();
        appendText(errorText);
    }

    public void merge(String prefix, Message2 other, boolean onlyWarning, boolean onlyError) {
        appendIf(prefix, other, onlyWarning, onlyError);
    }
}
