/*
 * Full-screen list menu. Callers fill title, labels and icons before the dialog is created.
 * onCreate then shows or hides the title, binds the lists through a LabeledIconAdapter, and wires
 * item taps and the close button to handlers built from this dialog.
 */
package app.notification;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.DialogTitleTextView;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import app.pelsavio.ViewActionListener;
import app.model.tse.FullscreenDialog;
import app.ui.handlers.ItemClickHandler;

public class PopupMenuDialog
extends FullscreenDialog
{
  public CharSequence title = null;
  public final ArrayList<String> labels = new ArrayList<String>();
  public final ArrayList<Integer> icons = new ArrayList<Integer>();
  /**
   * Starts at -1; nothing in this class writes it.
   */
  public int selectedIndex = -1;

  public PopupMenuDialog(Context context)
  {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_popup_menu);
    
    DialogTitleTextView titleTextView = (DialogTitleTextView)findViewById( R.id.titleTextView );
    ListView menuListView = (ListView)findViewById( R.id.menuListView );
    ButtonWithScaledImage closeBtn = (ButtonWithScaledImage)findViewById( R.id.closeBtn );

    // A null or empty title hides the title view entirely.
    if( title == null || title.length() == 0 ) {
      titleTextView.setText( null );
      titleTextView.setVisibility(View.GONE);
    }
    else {
      titleTextView.setText( title);
      titleTextView.setVisibility(View.VISIBLE);
    }

    menuListView.setOnItemClickListener( new ItemClickHandler(9, this) );
    menuListView.setAdapter( new LabeledIconAdapter(getContext(), labels, icons) );
    closeBtn.setOnClickListener( new ViewActionListener(12, this) );
  }

  /**
   * Only stores the title, which reaches the screen in onCreate; a call after creation leaves the
   * shown title unchanged.
   */
  @Override
  public void setTitle(CharSequence title)
  {
    this.title = title;
  }

  @Override
  public void setTitle(int titleId)
  {
    // Resolves the resource text right away through the dialog's context.
    this.title = getContext().getText(titleId);
  }
}
