package iccard;

import android.pt.Ciccard;

/** The TS7002 terminal's IC card reader as the smartcard driver holds it: the card interface and whether it is open. */
public final class IcCardTS7002 {
    public Ciccard card;
    public boolean isOpen = false;
}
