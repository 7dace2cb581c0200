/*
 * A selector that shows a directory path as its text and keeps a changed flag, which
 * isRefreshNeeded reports. Clicks go to a ViewActionListener built with 8 and this view. Each path
 * getter goes through readText, which can clear the flag as it reads. setDirectoryText, the
 * one-argument setDirectory and setValue all write the text and clear the flag, while the
 * two-argument setDirectory clears it only on request.
 */
package com.brideto.cashbox.view.general;

import app.pelsavio.ViewActionListener;

import android.content.Context;
import android.util.AttributeSet;

public class DirectorySelectionView extends SelectionButtonWithLabel {

    public static final int DEFAULT_MODE = 0;

    public boolean changed = false;

    public DirectorySelectionView(Context context, AttributeSet attrs) {
        super(context, attrs, DEFAULT_MODE);
        setOnClickListener(new ViewActionListener(8, this));
    }

    @Override
    public final boolean isRefreshNeeded() {
        return changed;
    }

    /**
     * Passing true marks the value as consumed, so isRefreshNeeded returns false until changed is
     * set again.
     */
    public final String readText(boolean resetChangeTracker) {
        if (resetChangeTracker) {
            changed = false;
        }
        return getText().toString();
    }

    public final String getDirectory(boolean resetChangeTracker) {
        return readText(resetChangeTracker);
    }

    public final String getDirectoryPath(boolean resetChangeTracker) {
        return readText(resetChangeTracker);
    }

    public final String getSelectedPath(boolean resetChangeTracker) {
        return readText(resetChangeTracker);
    }

    public final void setDirectoryText(String directory) {
        setText(directory);
        changed = false;
    }

    public final void setDirectory(String directory) {
        setDirectoryText(directory);
    }

    /**
     * Unlike setDirectoryText, a false flag leaves changed as it was, so a pending refresh
     * survives the new text.
     */
    public final void setDirectory(String directory, boolean resetChangeTracker) {
        setText(directory);
        if (resetChangeTracker) {
            changed = false;
        }
    }

    public final void setValue(String directory) {
        setDirectoryText(directory);
    }
}
