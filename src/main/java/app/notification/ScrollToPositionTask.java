/*
 * Runnable that scrolls a ReceiptDisplay's list so the given row sits 50 pixels below the list's
 * top edge.
 */
package app.notification;

import com.brideto.cashbox.view.general.ReceiptDisplay;

public class ScrollToPositionTask
  implements Runnable
{
  public final ReceiptDisplay listView;
  public final int position;

  public ScrollToPositionTask(ReceiptDisplay listView, int position) {
    this.listView = listView;
    this.position = position;
  }

  public void run() {
    listView.listView.setSelectionFromTop(position, 50);
  }
}
