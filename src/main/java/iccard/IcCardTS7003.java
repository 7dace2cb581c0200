package iccard;

import android.pt.Ciccard7816;

/** The TS7003 terminal's ISO 7816 card reader as the smartcard driver holds it: the card interface and whether it is open. */
public final class IcCardTS7003 {
    public Ciccard7816 card;
    public boolean isOpen = false;
}
