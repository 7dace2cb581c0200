package pdf.security;

import java.lang.reflect.InvocationTargetException;

import document.PdfDocument;
import model.ConfigHolder;
import pdfobject.ConfigKey;
import pdfobject.ParameterBase;
import pdfobject.ParameterMap;

/** A wrapper around a dictionary, paired either with the security handler for its filter
 * or with the document it belongs to. */
public final class SecurityHandlerWrapper implements ConfigHolder {

    /** 0 when the dictionary is paired with its security handler, 1 when it is paired with its document. */
    public final int kind;

    /** The security handler created for the dictionary's filter, or the owning document. */
    public final Object handler;

    /** The wrapped dictionary. */
    public final ParameterMap dictionary;

    /** Wraps the dictionary and creates the security handler registered for its filter name. */
    public SecurityHandlerWrapper(ParameterMap dictionary) {
        this.kind = 0;
        this.dictionary = dictionary;
        // The filter name must match a registry key exactly. An unregistered name yields a null
        // class.
        final Class<? extends SecurityHandler> handlerClass = SecurityHandlerRegistry.INSTANCE.handlers.get(
                dictionary.getString(ConfigKey.FILTER_NAME));
        SecurityHandler created = null;

        // Unknown filter names leave the handler unset
        if(handlerClass != null) try {
            // This uses the no-argument constructor, because the one-argument constructors of the
            // registered handlers always throw.
            created = handlerClass.getDeclaredConstructor().newInstance();
        } catch(final NoSuchMethodException e) {
            // Reflection failures are rethrown unchecked. An InvocationTargetException carries
            // what the handler constructor threw.
            throw new RuntimeException(e);
        } catch(final IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(final InstantiationException e) {
            throw new RuntimeException(e);
        } catch(final InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        // This is null when the filter name is not registered.
        this.handler = created;
    }

    /** Wraps an existing dictionary of the given document. */
    public SecurityHandlerWrapper(ParameterMap dictionary, PdfDocument parent) {
        this.kind = 1;
        // Here handler holds a PdfDocument, not a SecurityHandler.
        this.handler = parent;
        this.dictionary = dictionary;
    }

    /** Creates a new dictionary and stores it in the given document. */
    public SecurityHandlerWrapper(PdfDocument parent) {
        this.kind = 1;
        this.handler = parent;
        (this.dictionary = new ParameterMap()).put(ConfigKey.FILTER_TYPE, ConfigKey.STANDARD_VALUE);
        // The new dictionary is stored as the encrypt entry of the trailer root, so the document
        // refers to it.
        parent.trailer.root.put(ConfigKey.ENCRYPT_ENTRY, dictionary);
    }

    @Override
    public ParameterBase getDictionary() { return dictionary; }
}
