/*
 * Lays out a line of text columns into a shared output buffer, and separately builds and
 * dispatches an outgoing request for a job. Each method casts the two untyped fields differently:
 * create reads them as a layout scope and a list of rows, while scheduleJob reads them as a Config
 * and a JobRequest. An instance therefore suits only the method that matches what it was built
 * with. create drops null and ignored rows, shares the width among the rest, adds underlines, pads
 * the columns to equal height and appends them line by line.
 */
package app.connection;

import android.os.PersistableBundle;

import app.PersistableState;
import app.barcode.FieldMap;
import app.barcode.Scope;
import app.tls.AbstractConverter;
import java.util.Collections;
import base.LifecycleState;
import app.dispatch.ActionResult;
import app.dispatch.JobRequest;
import functions.Factory;
import layout.LayoutState;
import layout.Row;
import layout.RowContext;
import messages.Request;
import rules.Alignment;
import rules.Group;
import rules.Style;
import rules.UnderlineFormat;
import text.TextUtils2;
import support.types.BaseTask;
import support.types.ObjectUtils;
import tuples.Triplet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class RowLayout extends BaseTask implements Factory, java.io.Serializable {
    public final Object formatter;
    public final Object rows;

    public RowLayout(Object first, Object second) {
        super();
        this.formatter = first;
        this.rows = second;
    }

    @Override
    public Object create(Object input) {
        RowContext context = (RowContext) input;
        Scope scope = (Scope) this.formatter;
        Object data = scope.data;
        List list = (List) this.rows;
        // A null row list is treated as empty, so the method returns 0 without touching the
        // output.
        if (list == null) {
            list = Collections.emptyList();
        }

        context.getClass();
        Alignment endAlignment = Alignment.RIGHT;
        Iterable rowsIterable = list;
        ArrayList validRows = new ArrayList();
        Iterator iterator = rowsIterable.iterator();
        while (iterator.hasNext()) {
            Object row = iterator.next();
            if (row != null) {
                validRows.add(row);
            }
        }
        ArrayList filteredRows = new ArrayList();
        Iterator iterator2 = validRows.iterator();
        while (iterator2.hasNext()) {
            Object rowItem = iterator2.next();
            Row currentRow = (Row) rowItem;
            // Rows whose tag matches the scope's ignore tag are left out of the layout entirely,
            // including width sharing and output.
            if (!TextUtils2.matches(currentRow.tag(), scope.ignoreTag, false)) {
                filteredRows.add(rowItem);
            }
        }
        if (!filteredRows.isEmpty()) {
            FieldMap sessionMap = scope.session;
            // Each fit call returns the width a row takes. The row given a non-null weight is the
            // last one fitted and receives all the remaining space. For example, with width 20 and
            // three left-aligned rows, if the first two fit 6 and 5, the third is called with 9
            // and the leftover becomes 0.
            int remainingSpace = ((LayoutState) data).width;
            int lastIndex = ((List) filteredRows).size() - 1;
            int index;
            // Distribute the available width; right-to-left sessions or rows starting at the end are filled from the back.
            if (ObjectUtils.areEqual(((Row) ((List) filteredRows).get(0)).alignment(), endAlignment) || sessionMap.rtl) {
                scan:
                while (true) {
                    // Walks back from the last row. When it meets a LEFT-aligned row, the rows
                    // from the first up to that one are fitted front to back, that row takes the
                    // remainder, and the scan ends.
                    if (lastIndex < 0) {
                        break;
                    }
                    Row preceding = (Row) ((List) filteredRows).get(lastIndex);
                    if (ObjectUtils.areEqual(preceding.alignment(), Alignment.LEFT)) {
                        int next = 0;
                        while (true) {
                            if (next > lastIndex || remainingSpace <= 0) {
                                break scan;
                            }

                            Row nextRow = (Row) ((List) filteredRows).get(next);
                            index = next++;
                            Integer defaultWeight = index == lastIndex ? remainingSpace : null;
                            remainingSpace -= nextRow.fit(defaultWeight);
                        }
                    }

                    if (remainingSpace <= 0) {
                        break;
                    }

                    // If no LEFT row is met, row 0 is the last one fitted and gets whatever width
                    // remains.
                    index = lastIndex--;
                    Integer weight = index == 0 ? remainingSpace : null;
                    remainingSpace -= preceding.fit(weight);
                }
            } else {
                int i = 0;
                while (true) {
                    if (i > lastIndex) {
                        break;
                    }

                    Row rightRow = (Row) ((List) filteredRows).get(i);
                    // Rows are fitted front to back until a RIGHT-aligned row appears. From there,
                    // rows are fitted from the end back to that row, and it takes the remainder.
                    if (ObjectUtils.areEqual(rightRow.alignment(), endAlignment)) {
                        int fromEnd = lastIndex;
                        while (true) {
                            if (fromEnd < i || remainingSpace <= 0) {
                                break;
                            }

                            Row endRow = (Row) ((List) filteredRows).get(fromEnd);
                            Integer weight = i == fromEnd ? remainingSpace : null;
                            remainingSpace -= endRow.fit(weight);
                            fromEnd--;
                        }
                        break;
                    }

                    // Fitting stops once the width is used up; rows not yet reached are not
                    // fitted.
                    if (remainingSpace <= 0) {
                        break;
                    }

                    index = i++;
                    Integer defaultWeight = index == lastIndex ? remainingSpace : null;
                    remainingSpace -= rightRow.fit(defaultWeight);
                }
            }

            // Any width left over or overdrawn aborts the layout through the scope's failure. The
            // message compares kind minus the leftover with kind.
            if (remainingSpace != 0) {
                Locale locale = sessionMap.locale;
                int depth = scope.depth;
                Group group = scope.failure;
                int kind = scope.kind;
                Scope.fail$default(scope, "cannot fit row for locale " + locale + ": " + depth + "=" + group + ": " + (kind - remainingSpace) + " > " + kind + ": " + filteredRows, 2);
                throw null;
            }

            Iterator iterator1 = ((Iterable) filteredRows).iterator();
            while (iterator1.hasNext()) {
                Row formattedRow = (Row) iterator1.next();
                Style rowStyle = formattedRow.style;
                if (rowStyle instanceof UnderlineFormat) {
                    // The underline spans the longest line, measured up to its last non-whitespace
                    // character. For example, with value "-" and lines "ab  " and "abcde", the
                    // length is 5; the pattern doubles to 8 characters and is then cut to 5.
                    String underlineChar = ((UnderlineFormat) rowStyle).value;
                    Iterable lineList = formattedRow.lines(null);
                    int maxLength = 0;
                    Iterator lineIterator = lineList.iterator();
                    while (lineIterator.hasNext()) {
                        String line = (String) lineIterator.next();
                        int charIndex = line.length() - 1;
                        for (; -1 < charIndex; charIndex--) {
                            boolean isNonSpace = !AbstractConverter.isWhitespace(line.charAt(charIndex));
                            int endPosition = charIndex + 1;
                            if (isNonSpace) {
                                if (endPosition > maxLength) {
                                    maxLength = endPosition;
                                }

                                break;
                            }
                        }
                    }

                    // Rows whose lines are all blank get no underline, and one is added only when
                    // the row has an extra-lines queue.
                    if (maxLength > 0) {
                        while (underlineChar.length() < maxLength) {
                            underlineChar = underlineChar + underlineChar;
                        }

                        LinkedList queue = formattedRow.extraLines;
                        if (queue != null) {
                            if (underlineChar.length() > maxLength) {
                                underlineChar = underlineChar.substring(0, maxLength);
                            }

                            queue.add(underlineChar);
                        }
                    }
                }
            }

            StringBuilder stringBuilder = ((LayoutState) data).output;
            Iterator maxLineIterator = filteredRows.iterator();
            // Finds the tallest row by line count, which sets how many output lines are written.
            Integer maxLineCountNullable;
            if (!maxLineIterator.hasNext()) {
                maxLineCountNullable = null;
            } else {
                Row firstRow = (Row) maxLineIterator.next();
                maxLineCountNullable = firstRow != null ? firstRow.lines(null).size() : 0;
                while (maxLineIterator.hasNext()) {
                    Row otherRow = (Row) maxLineIterator.next();
                    Integer lineCount = otherRow != null ? otherRow.lines(null).size() : 0;
                    if (maxLineCountNullable.compareTo(lineCount) < 0) {
                        maxLineCountNullable = lineCount;
                    }
                }
            }

            // Pad shorter rows with blank lines so all columns have the same height.
            if (maxLineCountNullable != null) {
                int targetLineCount = maxLineCountNullable;
                Iterator padIterator = filteredRows.iterator();
                while (padIterator.hasNext()) {
                    Row paddedRow = (Row) padIterator.next();
                    if (paddedRow != null && paddedRow.lines(null).size() < targetLineCount) {
                        // Padding lines are spaces as wide as the row's lines, so the columns
                        // after it stay aligned.
                        String fillChar = TextUtils2.padEnd("", AbstractConverter.lineWidth(paddedRow.lines(null)), ' ');
                        while (paddedRow.lines(null).size() < targetLineCount) {
                            paddedRow.lines(null).add(fillChar);
                        }
                    }
                }
            } else {
                maxLineCountNullable = 0;
            }

            int lineIndex = 0;
            // Each output line joins the same line index from every row, in list order, and then
            // adds a newline. After padding, every row has the target count, so the get stays in
            // range.
            for (int lineTotal = maxLineCountNullable; lineIndex < lineTotal; lineIndex++) {
                Iterator rowIterator = filteredRows.iterator();
                while (rowIterator.hasNext()) {
                    Row selectedRow = (Row) rowIterator.next();
                    selectedRow.getClass();
                    stringBuilder.append((String) selectedRow.lines(null).get(lineIndex));
                }

                stringBuilder.append('\n');
            }

            // Returns the number of lines appended to the output.
            return Integer.valueOf(maxLineCountNullable);
        } else {
            return 0;
        }
    }

    /**
     * Builds an outgoing request keyed by the state's request key, with the job as its session and
     * the given payload, bundle and error. Returns true only if a current connection existed to
     * send it.
     */
    public Boolean scheduleJob(Object stateObject, Object payload, Object bundleObject, ActionResult errorResult) {
        PersistableState state = (PersistableState) stateObject;
        PersistableBundle bundle = (PersistableBundle) bundleObject;
        Config config = (Config) this.formatter;
        Triplet parts = config.invokerParts;
        Request request = (Request) state;
        PingRequestBuilder outgoingRequest = new PingRequestBuilder((PingSupport) parts.first, (ErrorConverter) parts.second, (PingSession) parts.third, request.protocol, request.version);
        outgoingRequest.id = request.key();
        outgoingRequest.listener = state;
        outgoingRequest.setSession((JobRequest) this.rows);
        outgoingRequest.payload = payload;
        outgoingRequest.extras = bundle;
        outgoingRequest.error = errorResult;
        LifecycleState done;
        // Without a current connection nothing is sent, and false is returned.
        ClientConnection connection0 = config.connections.current();
        if (connection0 != null) {
            connection0.dispatchRequest(outgoingRequest);
            done = LifecycleState.DONE;
        } else {
            done = null;
        }

        return done != null;
    }
}
