/*
 * Binds the IC card native methods to one library at class setup, whatever the device model. It is
 * the library Ciccard picks for its third model, and a load error is only logged.
 */
package android.pt;

import app.log.AppLogger;

public class Ciccard7816{
	static{
		try{
            System.loadLibrary("iccard7003");
            AppLogger.debug("Ciccard7816: successfully loaded iccard7003 lib");
        }catch(Throwable th){
            AppLogger.wtfTagged("Dartline", "Ciccard7816: error loading iccard7003 lib");
            th.printStackTrace();
        }
	}

	public native int open();
    public native int close();
    public native int activate();
    public native int seek();
    public native int exeAPDU(byte[] apdu, int len, byte[] response);
}
