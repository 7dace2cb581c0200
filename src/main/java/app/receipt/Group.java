package app.receipt;

import java.util.ArrayList;

/**
 * The closing runs of one cashbox that a collected closing run covers: the cashbox, its closing
 * runs, and the ids of the first and the last of them (-1 while there are none).
 */
public final class Group {
    public long cashboxId;
    public final ArrayList<DaldaFen> closings = new ArrayList<>();
    public long firstId = -1L;
    public long lastId = -1L;
    public String cashboxName = "";
}
