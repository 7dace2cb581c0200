package app.menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * A cascading popup menu: the submenus shown (MenuDispatchEntry, outermost first) and the handler
 * that opens a submenu after the hover delay.
 */
public class CascadingPopup {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList entries = new ArrayList();
}
