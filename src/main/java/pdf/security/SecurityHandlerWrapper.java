package pdf.security;

import java.lang.reflect.InvocationTargetException;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;

/** A wrapper around a dictionary, paired either with the security handler for its filter
 * or with the document it belongs to. */
public final class SecurityHandlerWrapper implements COSObjectable {

    /** 0 when the dictionary is paired with its security handler, 1 when it is paired with its document. */
    public final int kind;

    /** The security handler created for the dictionary's filter, or the owning document. */
    public final Object handler;

    /** The wrapped dictionary. */
    public final COSDictionary dictionary;

    /** Wraps the dictionary and creates the security handler registered for its filter name. */
    public SecurityHandlerWrapper(COSDictionary dictionary) {
        this.kind = 0;
        this.dictionary = dictionary;
        // The filter name must match a registry key exactly. An unregistered name yields a null
        // class.
        final Class<? extends SecurityHandler> handlerClass = SecurityHandlerRegistry.INSTANCE.handlers.get(
                dictionary.getNameAsString(COSName.FILTER));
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
    public SecurityHandlerWrapper(COSDictionary dictionary, PDDocument parent) {
        this.kind = 1;
        // Here handler holds a PDDocument, not a SecurityHandler.
        this.handler = parent;
        this.dictionary = dictionary;
    }

    /** Creates a new dictionary and stores it in the given document. */
    public SecurityHandlerWrapper(PDDocument parent) {
        this.kind = 1;
        this.handler = parent;
        (this.dictionary = new COSDictionary()).setItem(COSName.FILTER, COSName.getPDFName("Standard"));
        // The new dictionary is stored as the encrypt entry of the trailer root, so the document
        // refers to it.
        parent.getDocument().getTrailer().setItem(COSName.ENCRYPT, dictionary);
    }

    @Override
    public COSBase getCOSObject() { return dictionary; }
}
