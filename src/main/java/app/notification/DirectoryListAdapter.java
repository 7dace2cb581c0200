/*
 * Lists the entries of one directory for a picker. setDirectory reloads the list from FileHelper
 * and notifies observers, and getView builds each row's text from that list, colouring directory
 * names with the control text colour and file names and path prefixes with the inactive colour.
 * Only directory rows are enabled, so clicks register only on them.
 */
package app.notification;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.files2.FileHelper;
import app.model.tse.UIUtility;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.util.ArrayList;

public final class DirectoryListAdapter extends BaseAdapter {
    public final ForegroundColorSpan directorySpan;
    public final ForegroundColorSpan fileSpan;
    public String directoryPath = "";
    public ArrayList files;

    public DirectoryListAdapter(Context context) {
        directorySpan = new ForegroundColorSpan(UIUtility.getThemeColor(context, R.attr.controlTextColor));
        fileSpan = new ForegroundColorSpan(UIUtility.getThemeColor(context, R.attr.controlTextColorInactive));
        setDirectory("");
    }

    public final void setDirectory(String str) {
        // Both "/" and "" select the top level, where getView shows full absolute paths instead of
        // names.
        if ("/".equals(str)) {
            directoryPath = "";
        } else {
            directoryPath = str;
        }
        files = FileHelper.getDirectoryList(directoryPath, true);
        notifyDataSetChanged();
    }

    public final int getCount() {
        if (files == null) {
            return 0;
        }
        return files.size();
    }

    public final Object getItem(int i) {
        if (files == null) {
            return -1;
        }
        return files.get(i);
    }

    public final long getItemId(int i) {
        return 0;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView;
        if (view == null) {
            textView = (TextView) aavax.xml.stream.a_2.b(viewGroup, R.layout.fragment_directory_item, viewGroup, false);
        } else {
            textView = (TextView) view;
        }
        File file = (File) files.get(i);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (file != null) {
            if (file.isDirectory()) {
                // At the top level each directory shows its full absolute path; below it, only its
                // name.
                if (directoryPath == null || directoryPath.length() == 0) {
                    spannableStringBuilder.append(file.getAbsolutePath());
                } else {
                    spannableStringBuilder.append(file.getName());
                }
                int length = spannableStringBuilder.length();
                // length2 is the index where the name starts: for /storage/emulated (17 chars,
                // name emulated with 8), the prefix 0..9 gets fileSpan and 9..17 gets
                // directorySpan.
                int length2 = length - file.getName().length();
                if (length2 > 0) {
                    // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so the spans do not stretch
                    // over text inserted at their ends.
                    spannableStringBuilder.setSpan(fileSpan, 0, length2, 33);
                }
                // When only the name is shown, length2 is 0, so the prefix span is skipped and the
                // whole text gets directorySpan.
                if (length - length2 > 0) {
                    spannableStringBuilder.setSpan(directorySpan, length2, length, 33);
                }
            } else {
                spannableStringBuilder.append(file.getName());
                int length3 = spannableStringBuilder.length();
                if (length3 > 0) {
                    spannableStringBuilder.setSpan(fileSpan, 0, length3, 33);
                }
            }
        }
        textView.setText(spannableStringBuilder);
        return textView;
    }

    /**
     * Null entries and plain files are disabled, so only directory rows accept clicks.
     */
    public final boolean isEnabled(int i) {
        File file = (File) files.get(i);
        if (file != null) {
            return file.isDirectory();
        }
        return false;
    }
}
