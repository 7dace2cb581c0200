/*
 * Scroll listener shared by two screens and chosen by mode. Mode 0 forwards every scroll to a
 * ReceiptDisplay, and any other mode watches scroll state changes of a list inside a PopupDialog.
 * The target is cast according to the mode, so it must match the mode.
 */
package app.notification;

import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.brideto.cashbox.view.general.ReceiptDisplay;

import app.report2.PopupDialog;
import app.report2.PopupDismissTask;

public final class ScrollDispatchListener
implements AbsListView.OnScrollListener
{
  public final int mode;
  public final Object target;

  public ScrollDispatchListener(int paramInt, Object paramObject)
  {
    mode = paramInt;
    target = paramObject;
  }

  private void onScrollEmpty(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  private void onScrollStateEmpty(AbsListView paramAbsListView, int paramInt)
  {
  }

  public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3)
  {
    switch (mode) {
      default:
        break;
      case 0:
        ReceiptDisplay receiptDisplay = (ReceiptDisplay)target;
        receiptDisplay.onListScrolled();
    }
  }

  public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt)
  {
    switch (mode) {
      case 0:
        break;
      default:
        PopupDialog popupDialog = (PopupDialog) target;
        PopupDismissTask task1 = popupDialog.dismissTask;
        PopupWindow popupWindow = popupDialog.popupWindow;
        // When the user starts a touch scroll while the popup has content and an input-method mode
        // other than not-needed, the pending dismiss task is removed from the handler and run at
        // once, so it does not fire a second time later.
        if ((paramInt == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) &&
                (popupWindow.getInputMethodMode() != PopupWindow.INPUT_METHOD_NOT_NEEDED) &&
                (popupWindow.getContentView() != null)) {
          popupDialog.handler.removeCallbacks(task1);
          task1.run();
        }
    }
  }
}
