/*
 * Full-screen dialog for picking a directory. The constructor inflates the layout, attaches a
 * DirectoryListAdapter, and wires the up, confirm and cancel buttons and the path label to
 * DirectoryDialogClickListener modes 0 to 3. The path label uses mode 3, which falls to the
 * confirm branch. The chosen folder lives in the public currentDirectory field, which listeners
 * and callers change and then pass to the list through refresh.
 */
package app.notification;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.io.File;

import app.model.tse.FullscreenDialog;
import app.ui.handlers.ItemClickHandler;

public class DirectorySelectionDialog
extends FullscreenDialog
{
  public final TextView pathView;
  public final TextView emptyView;
  public final ListView listView;
  /**
   * Null stands for the level above the root and is shown as an empty path.
   */
  public File currentDirectory = null;
  /**
   * Value put back into currentDirectory when the dialog is cancelled.
   */
  public File initialDirectory = null;
  
  public DirectorySelectionDialog(Context context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.fragment_directory_selection_dialog);
    
    pathView = (TextView)findViewById( R.id.directoryPathTextView );
    emptyView = (TextView)findViewById( R.id.emptyDirectoryTextView );
    listView = (ListView)findViewById( R.id.directoryListView );

    ButtonWithScaledImage levelUpBtn = (ButtonWithScaledImage)findViewById( R.id.directoryUpBtn );
    ButtonWithScaledImage resetBtn = (ButtonWithScaledImage)findViewById( R.id.closeButton );
    ButtonWithScaledImage cancelBtn = (ButtonWithScaledImage)findViewById( R.id.cancelButton );
    
    DirectoryListAdapter directoryListAdapter = new DirectoryListAdapter(getContext());
    listView.setAdapter(directoryListAdapter);
    listView.setOnItemClickListener(new ItemClickHandler(8, this));

    levelUpBtn.setOnClickListener( new DirectoryDialogClickListener(this, 0) );
    resetBtn.setOnClickListener( new DirectoryDialogClickListener(this, 1) );
    cancelBtn.setOnClickListener( new DirectoryDialogClickListener(this, 2) );
    pathView.setOnClickListener(new DirectoryDialogClickListener(this, 3) );
  }
  
  /**
   * Must run after each change to currentDirectory; a null directory is passed to the adapter as
   * an empty path.
   */
  public void refresh() {
    if (currentDirectory == null) {
      ((DirectoryListAdapter) listView.getAdapter()).setDirectory("");
      pathView.setText("");
    }
    else {
      ((DirectoryListAdapter) listView.getAdapter()).setDirectory(currentDirectory.getAbsolutePath());
      pathView.setText(currentDirectory.getAbsolutePath());
    }
    
    // The empty-folder text is shown only while the list has no rows.
    if(listView.getCount() == 0) {
      emptyView.setVisibility(View.VISIBLE);
    }
    else {
      emptyView.setVisibility(View.GONE);
    }
  }
}
