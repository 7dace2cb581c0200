/*
 * Receives connection changes, errors and incoming messages from the terminal link.
 */
package garnomex.link;

import android.os.Message;

public interface GarnoMexCallback
{
    public void onConnected();

    public void onDisconnected();

    public void onError(Exception e);

    public void onMessage(Message message);

}
