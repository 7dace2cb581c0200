/*
 * Serves five unrelated touch behaviours through one listener, chosen by an integer kind with the
 * target cast to match. For receipt position rows it handles press state, a 1500 ms long press
 * task, tap suppression and horizontal drag start. For a snapping horizontal list it lets a
 * gesture detector run and otherwise snaps on release. It also hit-tests the help and enter icons
 * of a labelled edit text, reacts only to visible pixels of a product info corner, and schedules a
 * popup click task that a quick release cancels. The receipt branch keeps its state in fields of
 * the adapter and in a static DragPayload.
 */
package app.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.cashbox.ui.EditPasswordCallback;
import app.cashbox.ui.ProductGridAdapter;
import app.pelsavio.DisplayTask;
import app.customer.Customer;
import app.database.DBManager;
import app.files2.Message2;
import app.group.User;
import app.helper.CashboxUtils;
import app.log.AppLogger;
import app.pos.proxy.LegacyClipData;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.position.ReceiptPositionProcedures;
import app.report2.PopupDialog;
import app.report2.PopupDismissTask;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.general.attachment.ListViewHorizontalWithSnapping;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.products.ProductInfoActivity;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

public final class TouchListener implements View.OnTouchListener {
    /**
     * Selects the branch in onTouch; any value other than 0 to 3 uses the popup branch.
     */
    public final int kind;
    /**
     * Cast per kind to the adapter, list view, edit text, grid adapter or popup dialog.
     */
    public final Object target;

    public TouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.kind) {
            case 0: {
                ReceiptListAdapter receiptListAdapter = (ReceiptListAdapter)this.target;
                Handler h = receiptListAdapter.handler;
                long currentReceiptId = receiptListAdapter.receiptId;
                // Actions 0 to 3 are the standard MotionEvent down, up, move and cancel; other
                // actions fall through and are still consumed.
                switch (event.getAction()) {
                    case 0:
                        // The raw down position is the reference for the 9 px move threshold. The
                        // long press task is kept in touchHelper so up, move or cancel can remove
                        // it before its 1500 ms delay ends.
                        receiptListAdapter.touchDownX = event.getRawX();
                        receiptListAdapter.touchDownY = event.getRawY();
                        h.postDelayed(receiptListAdapter.touchHelper = new DisplayTask(receiptListAdapter, view, 6),
                                1500L);
                        view.setPressed(true);
                        break;
                    case 1:
                        view.setPressed(false);
                        // The up event counts as a tap only while touchHelper is still set; a move
                        // past the threshold or a cancel clears it, and then the tap is ignored.
                        if ( receiptListAdapter.touchHelper != null ) {
                            if ( receiptListAdapter.touchHelper != null ) {
                                h.removeCallbacks(receiptListAdapter.touchHelper);
                                receiptListAdapter.touchHelper = null;
                            }
                            // Handle the click on the receipt position here
                            long currentTime = System.currentTimeMillis();
                            // Taps within 1000 ms of lastTapTime are suppressed, and lastTapTime
                            // is updated even for them; taps at 0, 800 and 1500 ms make the second
                            // and third suppressed, since 1500 is only 700 after 800.
                            if ( (currentTime - receiptListAdapter.lastTapTime) < 1000) {
                                AppLogger.errorTagged("Speedy", "Receipt pos was clicked multiple times. Suppress double click.");
                            }
                            else if ( receiptListAdapter.listener != null) {
                                // The row's tag holds its list index as an Integer; an id of -1
                                // means there is no position there, so nothing opens.
                                long clickedPositionId = receiptListAdapter.getItemId((Integer)view.getTag());
                                if ( clickedPositionId != -1L ) {
                                    long receiptId = receiptListAdapter.receiptId;
                                    // The adapter's listener is expected to be a LegacyClipData
                                    // whose activity is a MainActivity; the position is selected
                                    // in the receipt display before it is opened.
                                    LegacyClipData clickHandler = (LegacyClipData)receiptListAdapter.listener;
                                    MainActivity activity = (MainActivity)clickHandler.activity;
                                    ((ReceiptDisplay)clickHandler.receiptDisplay).selectPosition(clickedPositionId, false, true);
                                    // When the edit password is required, the position is opened
                                    // later through EditPasswordCallback. Otherwise it opens at
                                    // once, and only warnings or errors are shown, for 2500 ms.
                                    if (ReceiptPositionProcedures.isEditPasswordRequired()) {
                                        ReceiptPositionProcedures.requestEditPassword(activity, 6,
                                                new EditPasswordCallback(clickHandler, receiptId, clickedPositionId));
                                    } else {
                                        Message2 message = ReceiptPositionProcedures.openPosition(activity, receiptId, clickedPositionId);
                                        if (message.isWarningOrError()) {
                                            AppUtils.showMessageToast(activity, message, 2500);
                                        }
                                    }
                                }
                            }
                            receiptListAdapter.lastTapTime = currentTime;
                        }
                        break;
                    case 2:
                        // Leaving a 9 px box around the down point on either axis clears the
                        // pressed state and cancels the pending long press.
                        if (event.getRawX() < receiptListAdapter.touchDownX - 9.0F ||
                                event.getRawX() > receiptListAdapter.touchDownX + 9.0F ||
                                event.getRawY() < receiptListAdapter.touchDownY - 9.0F ||
                                event.getRawY() > receiptListAdapter.touchDownY + 9.0F) {
                            view.setPressed(false);
                            AppLogger.debugSpeedy("User has moved finger " +
                                    (event.getRawX() - receiptListAdapter.touchDownX) + " Pixels. Cancel long click");
                            if ( receiptListAdapter.touchHelper != null ) {
                                h.removeCallbacks(receiptListAdapter.touchHelper);
                                receiptListAdapter.touchHelper = null;
                            }
                        }

                        // Only horizontal movement past 9 px starts a drag, and only when the
                        // adapter and the receipt are editable; the receipt is loaded by id on
                        // each such move event.
                        if ( (event.getRawX() < receiptListAdapter.touchDownX - 9.0F ||
                                event.getRawX() > receiptListAdapter.touchDownX + 9.0F) && receiptListAdapter.editable && Receipt.getById(currentReceiptId).isEditable(true) ) {
                            if (view == null) {
                                AppLogger.errorTagged("Speedy", "ReceiptPosListViewAdapter.startDragging: view is NULL. Do nothing");
                            }
                            else  {
                                // One static payload is reused for every drag and passed as the
                                // drag's local state with no clip data, carrying the receipt id
                                // and the dragged position id.
                                if (DragPayload.current == null) {
                                    DragPayload.current = new DragPayload();
                                }
                                DragPayload.current.receiptId = currentReceiptId;
                                DragPayload.current.posId = receiptListAdapter.getItemId((Integer)view.getTag());

                                boolean startDragResult = view.startDragAndDrop(null, new View.DragShadowBuilder(view), DragPayload.current, 0);
                                if (!startDragResult) {
                                    AppLogger.errorTagged("Speedy",
                                            "ReceiptPosListViewAdapter.startDragging: view.startDragAndDrop() failed!");
                                }
                            }
                        }
                        break;
                    case 3:
                        // A cancel clears the pressed state and the pending long press, so no tap
                        // or long press follows.
                        view.setPressed(false);
                        if ( receiptListAdapter.touchHelper != null ) {
                            h.removeCallbacks(receiptListAdapter.touchHelper);
                            receiptListAdapter.touchHelper = null;
                        }
                        break;
                }
                // Consumes every event so the row keeps receiving the rest of the gesture.
                return true;
            }
            case 1: {
                ListViewHorizontalWithSnapping mListViewHorizontalWithSnapping = (ListViewHorizontalWithSnapping)this.target;
                // The gesture detector sees every event first; snapping happens only on up or
                // cancel when it did not handle the event.
                boolean isHandled = mListViewHorizontalWithSnapping.gestureDetector.onTouchEvent(event);
                if (!isHandled && (event.getAction() == 1 || event.getAction() == 3))
                {
                    // Snap to the nearest interval
                    int scrollX = mListViewHorizontalWithSnapping.getScrollX();
                    // Rounds scrollX to the nearest multiple of snapInterval, then subtracts the
                    // centering offset; with interval 200 and scrollX 350 it gets 450 / 200 = 2,
                    // so 400, and when centered in a 600 px view the offset (600 - 200) / 2 = 200
                    // gives 200.
                    int a = mListViewHorizontalWithSnapping.snapCentered? (view.getMeasuredWidth() - mListViewHorizontalWithSnapping.snapInterval) / 2 : 0;
                    scrollX += mListViewHorizontalWithSnapping.snapInterval / 2;
                    scrollX /= mListViewHorizontalWithSnapping.snapInterval;
                    scrollX *= mListViewHorizontalWithSnapping.snapInterval;
                    scrollX -= a;
                    mListViewHorizontalWithSnapping.smoothScrollTo(scrollX, 0);
                    return true;
                }
                // In every other case the detector's own answer decides whether the event is
                // consumed.
                return isHandled;
            }
            case 2: {
                EditTextWithLabel mEditTextWithLabel = (EditTextWithLabel)this.target;
                // The hit areas use view-local coordinates from the width r - l: the help icon
                // sits at the top right inset by iconPadding, and the enter icon lies 5 px plus
                // enterIconPadding below the help icon's bottom.
                int l = mEditTextWithLabel.getLeft();
                int r = mEditTextWithLabel.getRight();
                int hit1t = mEditTextWithLabel.iconPadding;
                int hit1b = mEditTextWithLabel.iconPadding + mEditTextWithLabel.helpIconSize;
                int hit2l = (r - l) - (mEditTextWithLabel.enterIconPadding + mEditTextWithLabel.enterIconSize);
                int hit2t = hit1b + 5 + mEditTextWithLabel.enterIconPadding;
                int hit2b = hit2t + mEditTextWithLabel.enterIconSize;
                int hit2r = r - l - mEditTextWithLabel.enterIconPadding;
                // The help area counts only when helpText is non-empty; help is shown on down, and
                // any event inside the area is consumed.
                if (mEditTextWithLabel.helpText.length() > 0 && (r - l) - mEditTextWithLabel.helpIconSize - mEditTextWithLabel.iconPadding < event.getX() && event.getX() < (r - l) - mEditTextWithLabel.iconPadding && hit1t < event.getY() && event.getY() < hit1b) {
                    if (event.getAction() == 0) {
                        CashboxUtils.showHelpText(mEditTextWithLabel.getContext(), mEditTextWithLabel.helpText.toString());
                    }
                } else if (mEditTextWithLabel.enterButtonEnabled && mEditTextWithLabel.isFocused() && hit2l < event.getX() && event.getX() < hit2r && hit2t < event.getY() && event.getY() < hit2b) {
                    // The enter area counts only when enabled and focused; on down a newline goes
                    // in at the selection start and the cursor moves past it, so with selection 4
                    // the newline lands at 4 and the cursor at 5.
                    if (event.getAction() == 0) {
                        int selPos = mEditTextWithLabel.getSelectionStart();
                        mEditTextWithLabel.getText().insert(selPos, "\n");
                        mEditTextWithLabel.setSelection(selPos + 1, selPos + 1);
                    }
                } else if (event.getAction() == 0 && mEditTextWithLabel.externalTouchListener != null && mEditTextWithLabel.externalTouchListener.onTouch(view, event)) {
                    // Outside both icons, only a down event is offered to externalTouchListener,
                    // and it is consumed only if that listener returns true; everything else
                    // returns false so the edit text handles it normally.
                    return true;
                } else {
                    return false;
                }
                return true;
            }
            case 3: {
                final MainActivity mc = ((ProductGridAdapter)this.target).activity;
                // The view's drawing cache is copied to a bitmap so the touched pixel can be
                // tested; a touch outside the bitmap bounds is passed on, and on up, cancel or
                // outside the normal image is restored.
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                int xPos = (int)event.getX();
                int yPos = (int)event.getY();

                if ( xPos < 0 || xPos >= bitmap.getWidth() || yPos < 0 || yPos >= bitmap.getHeight() ) {
                    if (event.getAction() == 1 || event.getAction() == 3 || event.getAction() == 4) {
                        ((ImageView)view).setImageDrawable(mc.getResources().getDrawable(R.drawable.infocorner));
                    }
                    return false;

                }

                int pixel = bitmap.getPixel(xPos, yPos);
                // A pixel value of 0 is fully transparent, so touches on the corner's empty part
                // are passed on just like touches outside it.
                if ( pixel == 0 ) {
                    if (event.getAction() == 1 || event.getAction() == 3 || event.getAction() == 4) {
                        ((ImageView)view).setImageDrawable(mc.getResources().getDrawable(R.drawable.infocorner));
                    }
                    return false;
                }

                // touched down on the visible part of the info corner
                if ( event.getAction() == 0 ) {
                    ((ImageView)view).setImageDrawable(mc.getResources().getDrawable(R.drawable.infocorner_pressed));
                    // Consuming the down event keeps the following events of this gesture coming
                    // to the corner.
                    return true;
                }
                else if ( event.getAction() == 3 || event.getAction() == 4 ) {
                    ((ImageView)view).setImageDrawable(mc.getResources().getDrawable(R.drawable.infocorner));
                    return true;
                }
                else if ( event.getAction() == 1 ) {
                    ((ImageView)view).setImageDrawable(mc.getResources().getDrawable(R.drawable.infocorner));
                    // The view's tag holds the product id as a Long; the price level sent along is
                    // found from the current receipt's customer and the current user.
                    Product p1 = Product.getById((Long)view.getTag());
                    Intent i = new Intent(mc, ProductInfoActivity.class);
                    i.putExtra("productid", p1.productId);
                    // pass the price level to the product info view
                    Customer customer = Customer.getById(mc.receiptView.getReceipt().customerId);
                    String bar = p1.textLong;
                    User mainUser = User.currentUser();
                    i.putExtra("priceLevel", DBManager.findPriceLevel(customer.groupId, customer.customerId, mainUser.userGroupId, mainUser.userId, p1, bar, 1.0));
                    mc.startActivity(i);
                    return true;
                }
                // Any other action on a visible pixel, such as a move, is consumed without change.
                return true;
            }
            default: {
                PopupDialog popupDialog = (PopupDialog)this.target;
                PopupDismissTask popupDialogClickTask = popupDialog.popupDialogClickTask;
                Handler h = popupDialog.handler;
                PopupWindow pw = popupDialog.popupWindow;

                int xPos = (int)event.getX();
                int yPos = (int)event.getY();
                switch (event.getAction()) {
                    case 0: {
                        // A down inside the shown popup's bounds schedules the click task after
                        // 250 ms; an up removes it, so the task runs only if the press lasts at
                        // least 250 ms. Neither event is consumed.
                        if (pw != null && pw.isShowing() && 0 <= xPos && xPos < pw.getWidth() && 0 <= yPos && yPos < pw.getHeight()) {
                            h.postDelayed(popupDialogClickTask, 250L);
                        }
                        return false;
                    }
                    case 1: {
                        // The up case falls through to return false as well.
                        h.removeCallbacks(popupDialogClickTask);
                    }
                }
                return false;
            }
        }
    }
}
