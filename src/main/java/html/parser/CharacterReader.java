/*
 * Reads characters forward through a char array with a position cursor, for a markup tokenizer.
 * The match and consume methods move pos. The scan methods return the text they pass over through
 * cachedString, which reuses String instances for short runs via a 512-slot cache. The String
 * constructor sets mode 0 and fills the buffer, cache and limit; the no-argument constructor sets
 * only mode 1, so every reading method needs the String form.
 */
package html.parser;

import java.util.Arrays;

import org.jsoup.helper.Validate;

public final class CharacterReader {

    /**
     * Chooses the toString form: 0 shows the unconsumed remainder, and anything else gives
     * Object's default text.
     */
    public final int mode;

    public Object stringCache;
    public int mark;
    public Object buffer;
    public int pos;
    /**
     * Equal to the input length. pos can pass it, because consume keeps incrementing at the end,
     * which is why the end checks use >=.
     */
    public int limit;

    @Override
    public String toString() {
        switch (this.mode) {
            case 0:
                return new String(
                        (char[]) this.buffer, this.pos,
                        this.limit - this.pos
                );
            default:
                return super.toString();
        }
    }


    public CharacterReader(String input) {
        this.mode = 0;
        this.pos = 0;
        this.mark = 0;
        this.stringCache = new String[512];
        Validate.notNull(input);
        char[] buf = input.toCharArray();
        this.buffer = buf;
        this.limit = buf.length;
    }

    public CharacterReader() {
        this.mode = 1;
    }

    /**
     * Returns how far from pos the first match of seq starts, or -1 when there is none, without
     * moving pos. seq must be non-empty. Example: buffer "a-->b", pos 0, seq "-->": the first '-'
     * is at offset 1, last is 4, and chars 2 and 3 match "->", so the result is 1.
     */
    public int nextIndexOf(String seq) {
        char[] chars = (char[]) this.buffer;
        int end = this.limit;
        char firstChar = seq.charAt(0);

        int next;
        for (int offset = this.pos; offset < end; offset = next) {
            int seqIndex = 1;
            // skip ahead to the next occurrence of the first char
            if (firstChar != chars[offset]) {
                while (++offset < end && firstChar != chars[offset]) {
                }
            }
            next = offset + 1;
            int last = seq.length() + next - 1;
            // last <= end makes sure the rest of seq fits before the limit, so chars[index] stays
            // in range.
            if (offset < end && last <= end) {
                int index;
                for (index = next; index < last && seq.charAt(seqIndex) == chars[index]; index++, seqIndex++) {
                }
                if (index == last) {
                    return offset - this.pos;
                }
            }
        }

        return -1;
    }

    /**
     * Neither advance nor unconsume checks bounds; callers must keep pos sensible.
     */
    public void advance() {
        ++this.pos;
    }

    public void unconsume() {
        --this.pos;
    }

    public char consume() {
        char result = this.pos >= this.limit ? '\uffff' : ((char[]) this.buffer)[this.pos];
        ++this.pos;
        return result;
    }

    /**
     * Stops just before target and leaves it unconsumed. If target is absent, it takes the rest
     * and sets pos to limit. Example: "ab<c" with target '<' returns "ab", and pos ends on '<'.
     */
    public String consumeTo(char target) {
        int offset = -1;
        for (int index = this.pos; index < this.limit; index++) {
            if (target == ((char[]) this.buffer)[index]) {
                offset = index - this.pos;
                break;
            }
        }
        String consumed;
        if (offset != -1) {
            consumed = this.cachedString(this.pos, offset);
            this.pos += offset;
        } else {
            int start = this.pos;
            consumed = this.cachedString(start, this.limit - start);
            this.pos = this.limit;
        }

        return consumed;
    }

    /**
     * Each position is checked against every candidate in turn. If nothing is consumed, it returns
     * "" without touching the cache.
     */
    public String consumeToAny(char... chars) {
        int start = this.pos;
        int end = this.limit;
        char[] buf = (char[]) this.buffer;

        outer:
        while (this.pos < end) {
            for (char candidate : chars) {
                if (buf[this.pos] == candidate) {
                    break outer;
                }
            }
            ++this.pos;
        }

        return this.pos > start ? this.cachedString(start, this.pos - start) : "";
    }

    /**
     * Arrays.binarySearch needs chars sorted in ascending order; unsorted input can miss stop
     * characters.
     */
    public String consumeToAnySorted(char... chars) {
        int start = this.pos;
        int end = this.limit;
        char[] buf = (char[]) this.buffer;

        while (this.pos < end && Arrays.binarySearch(chars, buf[this.pos]) < 0) {
            ++this.pos;
        }

        return this.pos > start ? this.cachedString(start, this.pos - start) : "";
    }

    /**
     * ASCII letters are tested first, and other characters fall back to Character.isLetter. When
     * no letter is present, the result is the empty string from cachedString with count 0.
     */
    public String consumeLetterSequence() {
        int start;
        char ch;
        for (
            start = this.pos;
            this.pos < this.limit;
            (
                this.pos
            )++
        ) {
            ch = ((char[]) this.buffer) [this.pos];
            if (!(ch >= 'A' && ch <= 'Z' ||
                    (ch >= 'a' && ch <= 'z')
            )) {
                if (!Character.isLetter(ch)) {
                    break;
                }
            }
        }
        return this.cachedString(
                start, this.pos - start
        );
    }

    /**
     * The length check first keeps every buffer index in range. pos moves only on a full match.
     */
    public boolean matchConsume(String seq) {
        int arrayLength = seq.length();
        if (arrayLength <= this.limit - this.pos) {
            for (int index = 0; index < arrayLength; ++index) {
                if (seq.charAt(index)
                        != ((char[]) this.buffer)[this.pos + index]) {
                    return false;
                }
            }
            this.pos = seq.length() + this.pos;
            return true;
        }
        return false;
    }

    public boolean matchConsumeIgnoreCase(String seq) {
        int arrayLength = seq.length();
        if (arrayLength <= this.limit - this.pos) {
            for (int index = 0; index < arrayLength; ++index) {
                // Characters are compared after Character.toUpperCase one at a time, so the match
                // covers per-character case mapping only.
                if (Character.toUpperCase(seq.charAt(index)) != Character.toUpperCase(((char[]) this.buffer)[this.pos + index])) {
                    return false;
                }
            }
            this.pos = seq.length() + this.pos;
            return true;
        }
        return false;
    }

    public boolean matchesLetter() {
        if (this.isEmpty()) {
            return false;
        }
        char ch = ((char[]) this.buffer)[this.pos];
        return ch >= 'A' && ch <= 'Z' || (ch >= 'a' && ch <= 'z') || Character.isLetter(ch);
    }

    public boolean matchesChar(char ch) {
        return this.isEmpty() ? false : ((char[]) this.buffer) [this.pos] == ch;
    }


    public boolean isEmpty() {
        return this.pos >= this.limit;
    }


    public char current() {
        return this.pos >= this.limit ? '\uffff' : ((char[]) this.buffer)[this.pos];
    }

    // Short strings are interned through a small hash-indexed cache.
    public String cachedString(int start, int count) {
        char[] chars = (char[]) this.buffer;
        String[] cache = (String[]) this.stringCache;
        // Runs longer than 12 characters skip the cache and always get a fresh String.
        if (count > 12) {
            return new String(chars, start, count);
        }
        int hash = 0;
        int index = start;
        for (int i = 0; i < count; i++) {
            hash = hash * 31 + chars[index];
            index++;
        }

        // Masks the hash with length minus 1 (511), so even a negative hash gives a valid slot.
        // Example: "a" has hash 97 and lands in slot 97.
        int slot = cache.length - 1 & hash;
        String cached = cache[slot];
        if (cached == null) {
            return cache[slot] = new String(chars, start, count);
        }
        if (count == cached.length()) {
            boolean same = true;
            for (int i = 0; i < count; i++) {
                if (chars[start + i] != cached.charAt(i)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return cached;
            }
        }
        // On a collision with different text, the new string replaces the old one in the slot.
        return cache[slot] = new String(chars, start, count);
    }
}
