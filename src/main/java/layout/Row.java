package layout;

import java.util.LinkedList;
import java.util.List;

import rules.Alignment;
import rules.Style;

/**
 * One column of a laid-out receipt row. fit gives the column its width (or lets it size itself
 * when the weight is null) and returns the width it takes; lines are its rendered lines, which the
 * layout pads and extends in place.
 */
public abstract class Row {
    public Style style;
    public LinkedList extraLines;

    public abstract String tag();

    public abstract Alignment alignment();

    public abstract int fit(Integer weight);

    public abstract List lines(Object context);
}
