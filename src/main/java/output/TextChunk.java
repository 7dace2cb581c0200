package output;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import layout.Row;
import rules.Alignment;

/**
 * A text cell of a receipt row. fit breaks the text into lines of the width it gets (or sizes the
 * cell to its text when no weight is given; weight 0 or less also keeps the text whole); line
 * breaks in the text start new lines. breakChars are the characters a line may be broken after,
 * besides spaces. flags are the layout bits of the cell.
 */
public final class TextChunk extends Row {
    public final String text;
    public final char[] breakChars;
    public final int flags;
    public Alignment alignment = Alignment.LEFT;
    public int width = -1;
    public List lines;

    public TextChunk(String text, char[] breakChars, int flags) {
        this.text = text == null ? "" : text;
        this.breakChars = breakChars;
        this.flags = flags;
        this.extraLines = new LinkedList();
    }

    @Override
    public String tag() {
        return text;
    }

    @Override
    public Alignment alignment() {
        return alignment;
    }

    @Override
    public int fit(Integer weight) {
        String[] paragraphs = text.split("\n", -1);
        int textWidth = 0;
        for (String paragraph : paragraphs) {
            textWidth = Math.max(textWidth, paragraph.length());
        }
        width = weight == null || weight <= 0 ? textWidth : Math.min(weight, Math.max(textWidth, 1));
        lines = new ArrayList();
        for (String paragraph : paragraphs) {
            wrap(paragraph, width, lines);
        }
        return width;
    }

    /** Adds the lines of the paragraph, each at most width long, breaking after a break character where one fits. */
    public final void wrap(String paragraph, int width, List out) {
        String rest = paragraph;
        while (rest.length() > width && width > 0) {
            int cut = -1;
            for (int index = width; index > 0; index--) {
                if (isBreak(rest.charAt(index - 1))) {
                    cut = index;
                    break;
                }
            }
            if (cut <= 0) {
                cut = width;
            }
            out.add(rest.substring(0, cut));
            rest = rest.substring(cut);
        }
        out.add(rest);
    }

    public final boolean isBreak(char c) {
        if (c == ' ') {
            return true;
        }
        for (char breakChar : breakChars) {
            if (c == breakChar) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List lines(Object context) {
        if (lines == null) {
            fit(null);
        }
        return lines;
    }

    @Override
    public String toString() {
        return text;
    }
}
