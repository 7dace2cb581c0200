/*
 * Handles the directory dialog's buttons, choosing the action by the mode number given at
 * construction. Mode 0 moves one level up, mode 2 restores the starting directory and closes, and
 * every other mode confirms. All actions work on the owner's currentDirectory field.
 */
package app.notification;

import android.view.View;

import com.pepperm.cashbox.demo.R;

import app.ui.helpers.AppUtils;

public final class DirectoryDialogClickListener
implements View.OnClickListener
{
  public final DirectorySelectionDialog owner;
  public final int mode;

  public DirectoryDialogClickListener(DirectorySelectionDialog parent, int mode) {
    this.mode = mode;
    owner = parent;
  }

  public void onClick(View paramView) {
    switch (mode) {
      case 0:
        if (owner.currentDirectory != null) {
          // Reaching the filesystem root, or a directory with no parent, sets currentDirectory to
          // null, which refresh shows as an empty path.
          owner.currentDirectory = owner.currentDirectory.getParentFile();
          if (owner.currentDirectory != null && "/".equals(owner.currentDirectory.getAbsolutePath())) {
            owner.currentDirectory = null;
          }
        }

        owner.refresh();
        break;
      case 1:
      default:
        // Confirming with no directory selected shows a hint toast and keeps the dialog open.
        String s = owner.currentDirectory == null ? "" : owner.currentDirectory.getAbsolutePath();
        if (s.length() == 0) {
          AppUtils.showToast(owner.getContext(), R.string.txt_directoryPleaseSelect);
        } else {
          owner.dismiss();
        }
        break;
      case 2:
        owner.currentDirectory = owner.initialDirectory;
        owner.dismiss();
    }
  }
}
