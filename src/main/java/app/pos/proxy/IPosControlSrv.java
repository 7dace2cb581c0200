/*
 * Marker type for the control service passed to bridges on connect.
 */
package app.pos.proxy;

import android.os.IInterface;

public interface IPosControlSrv extends IInterface {
}
