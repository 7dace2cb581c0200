/*
 * Handles clicks on the row buttons of PreConfiguredTareAdapter. It reads the row index from the
 * clicked view's Integer tag, changes the adapter's entries list in place, and calls
 * notifyDataSetChanged so the list redraws. A click on a view without an Integer tag does nothing.
 */
package ui.peripherals;

import android.view.View;

import app.attachment.AttachmentsDismissListener;
import app.files2.CodeMessage;
import app.notification.MultiModeDialog;

import java.util.ArrayList;

public final class TareItemActionListener implements View.OnClickListener {
  // 0 = edit, 1 = move up, 2 = move down, anything else = delete
  public final int action;
  public final PreConfiguredTareAdapter adapter;

  public TareItemActionListener(PreConfiguredTareAdapter adapter, int action) {
    this.action = action;
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View v) {
    switch (this.action) {
      case 0:
        Object tag1 = v.getTag();
        if (tag1 instanceof Integer) {
          int index = ((Integer) tag1).intValue();
          PreConfiguredTareAdapter adapter = this.adapter;
          CodeMessage preConfiguredTareEntry = adapter.entries.get(index);
          MultiModeDialog dialog = new MultiModeDialog(v.getContext(), 2);
          // The dialog receives the entry itself as its payload. The dismiss listener gets the
          // adapter, the index and the dialog.
          dialog.payload = preConfiguredTareEntry;
          dialog.setOnDismissListener(new AttachmentsDismissListener(adapter, index, dialog));
          dialog.show();
          return;
        }
        return;
      case 1:
        PreConfiguredTareAdapter adapter1 = this.adapter;
        ArrayList<CodeMessage> entries = adapter1.entries;
        Object tag2 = v.getTag();
        if (tag2 instanceof Integer) {
          int index = ((Integer) tag2).intValue();
          // Move up is a remove followed by an insert one place earlier; [A,B,C] at index 2
          // becomes [A,C,B]. Index 0 is left unchanged.
          if (index - 1 >= 0) {
            entries.add(index - 1, entries.remove(index));
            adapter1.notifyDataSetChanged();
          }
          return;
        }
        return;
      case 2:
        PreConfiguredTareAdapter adapter2 = this.adapter;
        ArrayList<CodeMessage> entries2 = adapter2.entries;
        Object tag3 = v.getTag();
        if (tag3 instanceof Integer) {
          int index = ((Integer) tag3).intValue();
          // At index 0, [A,B,C] becomes [B,A,C]. The last row cannot move down and is left
          // unchanged.
          if (index + 1 < entries2.size()) {
            entries2.add(index + 1, entries2.remove(index));
            adapter2.notifyDataSetChanged();
          }
          return;
        }
        return;
      default:
        Object tag = v.getTag();
        if (tag instanceof Integer) {
          PreConfiguredTareAdapter adapter = this.adapter;
          // intValue selects remove(int), which removes by position rather than by matching an
          // object.
          adapter.entries.remove(((Integer) tag).intValue());
          adapter.notifyDataSetChanged();
          return;
        }
        return;
    }
  }
}
