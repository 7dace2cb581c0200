/*
 * Presents text as a run of bullets while keeping the wrapped text's length.
 */
package app.notification;

/**
 * Masks the wrapped text: every character reads as a bullet.
 */
public final class MaskedCharSequence implements CharSequence
{
    public final CharSequence text;

    public MaskedCharSequence(final CharSequence text) {
        this.text = text;
    }

    @Override
    public char charAt(final int index) {
        return '\u2022';
    }

    @Override
    public int length() {
        return this.text.length();
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        // Slices keep the mask because the cut part of the wrapped text is wrapped again, so
        // copying a range never shows real characters.
        return new MaskedCharSequence(this.text.subSequence(start, end));
    }
}
