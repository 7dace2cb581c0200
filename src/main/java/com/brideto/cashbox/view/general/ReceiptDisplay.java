package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.files2.Utility;
import app.notification.ActionTarget;
import app.notification.ReceiptDragListener;
import app.notification.ReceiptListAdapter;
import app.notification.ScrollDispatchListener;
import app.notification.ScrollToPositionTask;
import app.receipt.Receipt;
import app.settings3.SettingKey;

/**
 * Shows one receipt of the main screen: a list whose first row is the receipt head and whose
 * other rows are its positions (see ReceiptListAdapter). Positions can be dragged onto it from
 * the other display, and in split mode they are moved between the two displays with the buttons
 * of the rows.
 */
public class ReceiptDisplay extends LinearLayout {

    /** Told when the display shows another receipt. */
    public interface OnReceiptChangedEventHandler {
        void onReceiptChanged(ReceiptDisplay display, Receipt receipt);
    }

    /** The display mode the font size action reads. */
    public static int MODE = 0;

    public final ListView listView;
    /** The list of the display, under the name the font size action uses. */
    public final ListView itemList;

    /**
     * Texts of a separate receipt head, kept for the font size action. They are not shown: the
     * head is the first row of the list.
     */
    public final TextView titleText;
    public final TextView firstHeadingText;
    public final TextView secondHeadingText;
    public final TextView firstDetailText;
    public final TextView secondDetailText;
    public final TextView thirdDetailText;
    public final TextView fourthDetailText;
    public final TextView fifthDetailText;
    public final TextView sixthDetailText;
    public final TextView seventhDetailText;
    public final TextView eighthDetailText;
    /** The receipt's gross sum, under the list; empty while no receipt is shown. */
    public final TextView sumText;

    /** Receives the actions on the rows, and the positions dropped on this display. */
    public ActionTarget actionTarget;

    private Receipt receipt = Receipt.EMPTY;
    private ReceiptListAdapter adapter;
    private OnReceiptChangedEventHandler receiptChangedHandler;
    /** Whether the display is in split mode (see setSplitMode). */
    public boolean selected;
    private boolean reversed;
    private boolean selectable;
    private long highlightedReceiptPosId = -1L;

    public ReceiptDisplay(Context context) {
        this(context, null);
    }

    public ReceiptDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout head = new LinearLayout(context);
        head.setOrientation(VERTICAL);
        head.setVisibility(GONE);
        titleText = addText(head);
        firstHeadingText = addText(head);
        secondHeadingText = addText(head);
        firstDetailText = addText(head);
        secondDetailText = addText(head);
        thirdDetailText = addText(head);
        fourthDetailText = addText(head);
        fifthDetailText = addText(head);
        sixthDetailText = addText(head);
        seventhDetailText = addText(head);
        eighthDetailText = addText(head);
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        itemList = listView;
        sumText = new TextView(context);
        sumText.setGravity(Gravity.END);
        // The list calls its scroll listener at once, which reads the adapter.
        bindAdapter();
        listView.setOnScrollListener(new ScrollDispatchListener(0, this));
        listView.setOnDragListener(new ReceiptDragListener(this));
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(sumText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView addText(LinearLayout parent) {
        TextView text = new TextView(parent.getContext());
        parent.addView(text);
        return text;
    }

    /** The receipt shown; Receipt.EMPTY (id -1) while none is shown, never null. */
    public Receipt getReceipt() {
        return receipt;
    }

    /**
     * Shows the given receipt, or none for null, and requests its lock. With releasePrevious the
     * receipt shown so far gives up its lock; with notify the receipt changed handler is told.
     */
    public void setReceipt(Receipt newReceipt, boolean releasePrevious, boolean notify) {
        Receipt previous = this.receipt;
        this.receipt = newReceipt != null ? newReceipt : Receipt.EMPTY;
        if (releasePrevious && previous.receiptId != -1L && previous != this.receipt) {
            previous.release();
        }
        if (previous.receiptId != this.receipt.receiptId) {
            highlightedReceiptPosId = -1L;
        }
        this.receipt.requestLock(true);
        bindAdapter();
        if (notify && receiptChangedHandler != null) {
            receiptChangedHandler.onReceiptChanged(this, this.receipt);
        }
    }

    private void bindAdapter() {
        adapter = new ReceiptListAdapter(receipt.receiptId);
        adapter.listener = actionTarget;
        adapter.editable = selected;
        adapter.reversed = reversed;
        adapter.selectable = selectable;
        adapter.selectedId = highlightedReceiptPosId;
        listView.setAdapter(adapter);
        showSum();
    }

    private void showSum() {
        sumText.setTextSize(SettingKey.RECEIPT_FONT_SIZE.getInt() + 3);
        sumText.setText(receipt.receiptId == -1L ? "" : getContext().getString(R.string.lbl_sum) + " "
                + Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat));
    }

    /** Reads the receipt's positions again and redraws the list. */
    public void refresh() {
        adapter.selectedId = highlightedReceiptPosId;
        adapter.notifyDataSetChanged();
        showSum();
    }

    public void setOnReceiptChangedEventHandler(OnReceiptChangedEventHandler handler) {
        this.receiptChangedHandler = handler;
    }

    public void setOnReceiptActionListener(ActionTarget target) {
        this.actionTarget = target;
        adapter.listener = target;
    }

    /**
     * Turns split mode on or off. In split mode the rows show a button that moves the position
     * to the other display: to the right with reversed, else to the left.
     */
    public void setSplitMode(boolean splitMode, boolean reversed, boolean selectable) {
        this.selected = splitMode;
        this.reversed = reversed;
        this.selectable = selectable;
        adapter.editable = splitMode;
        adapter.reversed = reversed;
        adapter.selectable = selectable;
        adapter.notifyDataSetChanged();
    }

    /** Marks the position's row; with scroll the list scrolls to it, with refresh it is redrawn. */
    public void highlightPosition(long receiptPosId, boolean scroll, boolean refresh) {
        highlightedReceiptPosId = receiptPosId;
        adapter.selectedId = receiptPosId;
        if (refresh) {
            refresh();
        }
        if (scroll) {
            int row = rowOf(receiptPosId);
            if (row >= 0) {
                post(new ScrollToPositionTask(this, row));
            }
        }
    }

    public void selectPosition(long receiptPosId, boolean scroll, boolean refresh) {
        highlightPosition(receiptPosId, scroll, refresh);
    }

    public long getHighlightedReceiptPosID() {
        return highlightedReceiptPosId;
    }

    private int rowOf(long receiptPosId) {
        for (int row = 1; row < adapter.getCount(); row++) {
            if (adapter.getItemId(row) == receiptPosId) {
                return row;
            }
        }
        return -1;
    }

    /**
     * The receipt that takes the positions split off copyReceipt: the open receipt shown, or a new
     * receipt of the same type, which is then shown, when none is (a paid part stays as it is).
     */
    public Receipt createSplitReceipt(Receipt copyReceipt) {
        if (receipt.receiptId == -1L || receipt.status != ReceiptStatus.OPEN) {
            setReceipt(Receipt.create(copyReceipt.receiptType, "req_ui"), false, true);
        }
        return receipt;
    }

    public Receipt getDestinationReceipt(Receipt copyReceipt) {
        return createSplitReceipt(copyReceipt);
    }

    public void showReceipt(Receipt newReceipt, boolean releasePrevious, boolean notify) {
        setReceipt(newReceipt, releasePrevious, notify);
    }

    /** The receipt that takes a position dropped on this display from the given receipt. */
    public Receipt getDropTargetReceipt(Receipt sourceReceipt) {
        return createSplitReceipt(sourceReceipt);
    }

    /** While the list scrolls, a pending long press on a row no longer applies. */
    public void onListScrolled() {
        if (adapter.touchHelper != null) {
            adapter.handler.removeCallbacks(adapter.touchHelper);
            adapter.touchHelper = null;
        }
    }
}
