package text.search;

import java.io.Serializable;

import javax.net.ssl.SSLPeerUnverifiedException;

import java.util.Collections;
import function.Finder;
import function.ListSource;
import support.types.ObjectUtils;
import internal.ListBase;
import util.pair.Pair;

/** Finds the characters of a predefined set in {@link CharSequence}s, or supplies the list of a wrapped source. */
public final class DelimiterFinder extends ListBase implements ListSource, Finder
{
    /** The delimiter characters, or the wrapped list source. */
    public final Serializable delimiters;

    /** The constructor for a wrapped list source. */
    public DelimiterFinder(ListSource delimiters) {
        // The source must also be a ListBase, or this cast throws ClassCastException.
        this.delimiters = (ListBase) delimiters;
    }

    /** The constructor for the {@link char} list of the delimiters. */
    public DelimiterFinder(char delimiters[]) {
        // The array is kept, not copied, so later changes to it change what is found.
        this.delimiters = delimiters;
    }

    /** Finds the next delimiter in the input as a pair of the location index and the match length.
     * @param input the {@link CharSequence} to parse.
     * @param from the parsing location index.
     * @return A {@link Pair} of the location and the length 1 or <code>null</code> if nothing found. */
    @Override public Pair findNext(Object input, Integer from) {
        CharSequence sequence = (CharSequence) input;
        // A null start index throws NullPointerException on unboxing.
        int startIndex = from;
        ObjectUtils.checkNotNullParameter(sequence, "$this$$receiver");

        // This works only with the char array constructor, because a wrapped source fails this
        // cast.
        int at = kotlin.text.StringsKt.indexOfAny(sequence, (char[]) delimiters, startIndex, false);
        // Every delimiter is one char, so the length is always 1: "," in "a,b" from 0 gives (1,
        // 1).
        return at < 0 ? null : new Pair<Integer,Integer>(at, 1);
    }

    /** Returns the list of the wrapped source, or the empty list when the peer could not be verified. */
    @Override
    public Object getList() {
        try {
            // The source may throw this checked exception without declaring it
            if (false) {
                // This never runs. Java rejects a catch of a checked exception that the try block
                // cannot throw.
                throw (SSLPeerUnverifiedException) null;
            }
            // With the char array constructor, this cast throws ClassCastException.
            return ((ListSource) (ListBase) delimiters).getList();
        } catch(final SSLPeerUnverifiedException e) {
            return Collections.emptyList();
        }
    }
}
