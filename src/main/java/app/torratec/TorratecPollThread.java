/*
 * Polls a CHD6800 driver's input stream on its own thread, reading 8-byte frames that follow a
 * start byte. Each frame's last byte picks the outcome. 0x00 posts a task to the UI thread. 0x01
 * turns the frame into a hex id, looks for an active user holding it, and posts either a user task
 * or an unknown-key task. Stream reads happen under the driver's read lock. The pause between
 * polls waits on the driver's wait lock, so a notify on it shortens the pause. Setting
 * stopRequested ends the loop after the current pass.
 */
package app.torratec;

import androidx.fragment.app.p_2;

import app.async.ItemStatus;
import app.files2.Utility;
import app.group.User;
import app.handlers.BackgroundTask;
import app.log.AppLogger;

import com.brideto.cashbox.model.devices.torratec.TorratecDriverNativeCHD6800;
import com.brideto.devicedriverlib.nfcsensor.NfcCallbackTask;

import java.util.List;

public final class TorratecPollThread extends Thread {

    public final TorratecDriverNativeCHD6800 driver;

    /**
     * Volatile so a stop set by another thread is seen by the next loop check.
     */
    public volatile boolean stopRequested = false;

    /**
     * Reused for every frame; only a frame that filled all 8 bytes is interpreted.
     */
    public final byte[] buffer = new byte[8];

    public TorratecPollThread(final TorratecDriverNativeCHD6800 driver) {
        this.driver = driver;
    }

    @Override
    public void run() {
        while(! stopRequested) {
            try {
                synchronized(TorratecDriverNativeCHD6800.getReadLock(driver)) {
                    // Wir warten auf ein Startbyte 39.
                    if(TorratecDriverNativeCHD6800.getInputStream(driver) != null && TorratecDriverNativeCHD6800.getInputStream(driver).available() > 0) {
                        int b = TorratecDriverNativeCHD6800.getInputStream(driver).read();
                        if(b == 39) {
                            // Startbyte erhalten
                            int i = 0;
                            for(i = 0; i < 8; i++) {
                                int nextByte = TorratecDriverNativeCHD6800.getInputStream(driver).read();
                                // A -1 from read ends the frame early, and i then counts the bytes
                                // stored.
                                if(nextByte == -1) {
                                    // kein Byte mehr vorhanden, data incomplete
                                    break;
                                }
                                buffer[i] = (byte) nextByte;
                            }
                            if(i < 8) {
                                // data incomplete
                                AppLogger.errorTagged("Speedy", "TorratecDriverNativeCHD6800.PollTorratecThread: data incomplete! We received just " + i+ " bytes!");
                            } else {
                                // das letzte Byte enthält den Status
                                final byte zero = buffer[7];
                                // Status values other than 0x00 and 0x01 are dropped without any
                                // callback.
                                if (zero == (byte) 0x00) {
                                    // UI tasks are posted only while the driver has a callback
                                    // set.
                                    if(TorratecDriverNativeCHD6800.getCallback(driver) != null) {
                                        TorratecDriverNativeCHD6800.getActivity(driver).runOnUiThread(new p_2(19, this));
                                    }
                                } else if (zero == 0x01) {
                                    // The hex id is built from all 8 buffer bytes, the status byte
                                    // included.
                                    final String torratecId = Utility.bytesToHex(buffer);

                                    User foundUser = null;
                                    List<User> users = User.listUsers(false);
                                    for(User u : users) {
                                        // The first active user whose hasCashbox accepts the id is
                                        // chosen; inactive users are skipped.
                                        if(u.status == ItemStatus.ACTIVE && u.hasCashbox(torratecId)) {
                                            foundUser = u;
                                            break;
                                        }
                                    }
                                    if(foundUser == null) {
                                        // Key is not known
                                        if(TorratecDriverNativeCHD6800.getCallback(driver) != null) {
                                            TorratecDriverNativeCHD6800.getActivity(driver).runOnUiThread(new BackgroundTask(this, torratecId, 16));
                                        }
                                    } else {
                                        if(TorratecDriverNativeCHD6800.getCallback(driver) != null) {
                                            TorratecDriverNativeCHD6800.getActivity(driver).runOnUiThread(new NfcCallbackTask(this, foundUser, torratecId));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch(Exception e) {
                // Errors are logged and the loop keeps running, so one bad read does not stop
                // polling.
                AppLogger.errorTagged("Speedy", "TorratecDriverNativeCHD6800.PollTorratecThread: " + e.getClass().toString() + " " + e.getMessage());
            }
            try {
                synchronized (TorratecDriverNativeCHD6800.getWaitLock(driver)) {

                    // Waits at most 300 ms; an interrupt is swallowed and the loop goes on unless
                    // stopRequested is set.
                    TorratecDriverNativeCHD6800.getWaitLock(driver).wait(300);
                }
            } catch(InterruptedException e) {
            }
        }
    }
}
