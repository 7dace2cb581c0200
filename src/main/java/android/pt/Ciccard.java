/*
 * Loads a native IC card library, chosen by device model, when the class is first used, so that
 * its native methods bind to it. The first two listed models get one library, the third model gets
 * another, and any other model loads none.
 */
package android.pt;

import android.os.Build;

import app.log.AppLogger;

public class Ciccard{
	static{
		String str = Build.MODEL;
		if(str.equals("X701")||str.equals("GP7002")){
           // Catching Throwable stops a missing library from failing class setup. The native calls
           // then throw UnsatisfiedLinkError instead.
           try{
               System.loadLibrary("ciccard");
               AppLogger.debug("Ciccard: successfully loaded ciccard lib");
           }catch(Throwable th){
               AppLogger.wtfTagged("Dartline", "Ciccard: error loading ciccard lib");
               th.printStackTrace();
           }
        }else if(str.equals("PT7003")){
           try{
               System.loadLibrary("iccard7003");
               AppLogger.debug("Ciccard: successfully loaded iccard7003 lib");
           }catch(Throwable th){
               AppLogger.wtfTagged("Dartline", "Ciccard: error loading iccard7003 lib");
               th.printStackTrace();
           }
       }
	}

	public native int openIccard();
    public native int rstIcCard();
    public native int closeIccard();
    public native int pwrDnIcCard();
    public native int seekIcCard();
    public native int SentApduToIcCard(byte[] byteArray, int len, byte[] outByteArray);
}
