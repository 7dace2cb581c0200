/*
 * Parses CSV records line by line through a CsvState, which supplies the reader, separator, quote
 * character and reusable buffers. readRecord fills the shared columns list with one record,
 * joining physical lines while inside a quoted field. The other readers call it, then copy or map
 * that list. readHeader must be the first read, and mapColumns pairs columns with caller-given
 * names.
 */
package io.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import enums.BarcodeTypes;
import exceptions.CsvException;
import csvformat.CsvFormat;

public final class CsvReader implements Closeable {
    public final CsvState lineReader;
    /**
     * Reused for every record because readRecord clears it first. Callers that keep values must
     * copy them, as readHeader and getColumns do.
     */
    public final ArrayList columns;

    public CsvReader(Reader reader, CsvFormat preferences) {
        super();
        this.columns = new ArrayList();
        if (preferences == null) {
            throw new NullPointerException("preferences should not be null");
        } else {
            this.lineReader = new CsvState(reader, preferences);
        }
    }

    public final String[] readHeader() throws IOException {
        // Line number 0 means nothing has been read, so any earlier read makes the header request
        // throw.
        if (this.lineReader.lineReader.getLineNumber() != 0) {
            throw new CsvException(String.format("CSV header must be fetched as the first read operation, but %d lines have already been read", this.lineReader.lineReader.getLineNumber()), 0);
        } else if (this.readRecord()) {
            return (String[])this.columns.toArray(new String[this.columns.size()]);
        } else {
            // Reached at end of input, including input made only of blank lines, since blank lines
            // are skipped.
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        this.lineReader.close();
    }

    public ArrayList getColumns() throws IOException {
        // Returns a fresh copy of the record, or null at end of input.
        return this.readRecord()?new ArrayList(this.columns):null;
    }

    public HashMap mapColumns(String... nameMapping) throws IOException {
        if (nameMapping != null) {
            // Returns null at end of input; a column count that differs from the name count throws
            // in readAll.
            return this.readRecord()?readAll(nameMapping, this.columns):null;
        } else {
            throw new NullPointerException("nameMapping should not be null");
        }
    }

    /**
     * @return true if a record was successfully read, or false if at the end of the file
     */
    public final boolean readRecord() throws IOException {
        // Holds -1 outside quotes, otherwise the line on which the open quote was seen; it is used
        // only in the end-of-file error message.
        int quoteScopeStartLine = -1;
        int charIndex = 0;

        final int quoteChar = this.lineReader.quoteChar;
        final LineNumberReader lineReader = this.lineReader.lineReader;
        final StringBuilder rawBuffer = this.lineReader.rawBuffer;
        final StringBuilder fieldBuffer = this.lineReader.fieldBuffer;
        if (this.columns != null) {
            this.columns.clear();
            fieldBuffer.setLength(0);
            rawBuffer.setLength(0);

            String line;
            // Blank lines before a record are skipped while skipEmptyLines is set; the loop stops
            // at the first non-empty line or at end of input.
            for (line = lineReader.readLine(); line != null; line = lineReader.readLine()) {
                if(!this.lineReader.skipEmptyLines || line.length() != 0) {
                    break;
                }
            }
            if (line == null) {
                return false;
            }
            rawBuffer.append(line);
            // State 1 is the unquoted branch and 2 the quoted one. n counts spaces seen outside
            // quotes, which are flushed before the next separator, quote, other character or line
            // end, so the spaces are kept.
            int state = 1;
            int n = 0;
            while (true) {
                // At line end in state 1 the last column closes and the record is returned. Inside
                // quotes the newline becomes part of the value and the next physical line is read.
                if (charIndex == line.length()) {
                    if (BarcodeTypes.isSame(1, state)) {
                        CsvState.appendSpaces(fieldBuffer, n);
                        // An empty field becomes null, so a,,b gives a, null, b, and a quoted
                        // empty field also gives null.
                        this.columns.add(fieldBuffer.length() > 0 ? fieldBuffer.toString() : null);
                        return true;
                    }
                    // a quoted column continues on the next line
                    fieldBuffer.append('\n');
                    rawBuffer.append('\n');
                    line = lineReader.readLine();
                    if (line == null) {
                        // Input ending inside quotes throws, naming the line where the quote
                        // opened and the current line.
                        throw new CsvException(
                                String.format(
                                        "unexpected end of file while reading quoted column beginning on line %d and ending on line %d",
                                        quoteScopeStartLine, lineReader.getLineNumber()),
                                0);
                    }
                    rawBuffer.append(line);
                    charIndex = 0;
                    // An empty continuation line loops back, so no charAt is made on it and
                    // another newline is added before the following line is read.
                    if (line.length() == 0) {
                        continue;
                    }
                }

                char currentChar = line.charAt(charIndex);
                if (BarcodeTypes.isSame(1, state)) {
                    if (currentChar == this.lineReader.separator) {
                        CsvState.appendSpaces(fieldBuffer, n);
                        this.columns.add(fieldBuffer.length() > 0 ? fieldBuffer.toString() : null);
                        fieldBuffer.setLength(0);
                        n = 0;
                    } else if (currentChar == ' ') {
                        ++n;
                    } else if (currentChar == quoteChar) {
                        quoteScopeStartLine = lineReader.getLineNumber();
                        CsvState.appendSpaces(fieldBuffer, n);
                        state = 2;
                        n = 0;
                    } else {
                        CsvState.appendSpaces(fieldBuffer, n);
                        fieldBuffer.append(currentChar);
                        n = 0;
                    }
                } else if(currentChar == quoteChar) {
                    // A doubled quote inside quotes is an escaped quote: one is kept and both are
                    // skipped. For example, "a""b" yields a"b.
                    if(charIndex + 1 < line.length() && line.charAt(charIndex + 1) == quoteChar) {
                        fieldBuffer.append(currentChar);
                        ++charIndex;
                    } else {
                        // A closing quote returns to state 1, and any later characters before a
                        // separator join the same field, so "ab"c yields abc.
                        state = 1;
                        quoteScopeStartLine = -1;
                    }
                } else {
                    fieldBuffer.append(currentChar);
                }
                ++charIndex;
            }
        } else {
            throw new NullPointerException("columns should not be null");
        }
    }

    /**
     * Maps each non-null name to the column at its index; a null name drops that column and a
     * repeated name throws. Names id, null, amount over 7, x, 9 give id=7 and amount=9.
     */
    private static HashMap readAll(String[] mapping, ArrayList sourceList) {
        HashMap dest = new HashMap();
        if (sourceList != null) {
            if (mapping.length != sourceList.size()) {
                throw new CsvException(String.format("the nameMapping array and the sourceList should be the same size (nameMapping length = %d, sourceList size = %d)", mapping.length, sourceList.size()), 0);
            }

            dest.clear();

            for (int index = 0; index < mapping.length; ++index) {
                String name = mapping[index];
                if (name != null) {
                    if (dest.containsKey(name)) {
                        throw new CsvException(String.format("duplicate nameMapping '%s' at index %d", name, index), 0);
                    }

                    dest.put(name, sourceList.get(index));
                }
            }

        } else {
            throw new NullPointerException("sourceList should not be null");
        }
        return dest;
    }
}
