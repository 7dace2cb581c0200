/* Stand-in for the SUNMI DS SDK, the link to a secondary customer display (not on this machine): called members only. */
package sunmi.ds;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.data.DataPacket;

/**
 * The link to the display. No secondary display is attached here: init reports the link down and
 * every packet sent fails through its own callback.
 */
public class DSKernel {
    private final List<IReceiveCallback> receiveCallbacks = new CopyOnWriteArrayList<>();

    public static DSKernel newInstance() {
        return new DSKernel();
    }

    public static String getDSDPackageName() {
        return SF.SUNMI_DSD_PACKNAME;
    }

    public void init(Context context, IConnectionCallback callback) {
        if (callback != null) {
            callback.onDisConnect();
        }
    }

    public void addReceiveCallback(IReceiveCallback callback) {
        receiveCallbacks.add(callback);
    }

    public void sendData(DataPacket packet) {
        if (packet.getCallback() != null) {
            packet.getCallback().onSendFail(-1, "no secondary display connected");
        }
    }
}
