/*
 * Plain mutable draft holder: the receipt and position ids start at -1, id starts at 0, and the
 * text starts empty.
 */
package app.receipt;

import java.util.ArrayList;

public final class ReceiptDraft {

    public final ArrayList items = new ArrayList<>();

    public String text = "";

    public long id = 0;

    public long receiptId = -1L;

    public long positionId = -1L;
}
