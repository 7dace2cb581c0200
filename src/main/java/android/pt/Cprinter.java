/*
 * Binds the printer native methods to a library picked by device model at class setup, using the
 * same model checks as Ciccard. The first two models get one library, the third gets another, and
 * any other model gets none. Load errors are caught and logged, so the class still initialises,
 * but its native methods then throw UnsatisfiedLinkError.
 */
package android.pt;

import android.os.Build;

import app.log.AppLogger;

public class Cprinter{
	static{
		String str = Build.MODEL;
		// Models are compared exactly and case-sensitively, so any other spelling of a model name
		// falls through and loads no library.
		if(str.equals("X701")||str.equals("GP7002")){
           try{
               System.loadLibrary("cprinter");
               AppLogger.debug("Cprinter: successfully loaded cprinter lib");
           }catch(Throwable th){
               AppLogger.wtfTagged("Dartline", "Cprinter: error loading cprinter lib");
               th.printStackTrace();
           }
        }else if(str.equals("PT7003")){
           try{
               System.loadLibrary("printer7003");
               AppLogger.debug("Cprinter: successfully loaded printer7003 lib");
           }catch(Throwable th){
               AppLogger.wtfTagged("Dartline", "Cprinter: error loading printer7003 lib");
               th.printStackTrace();
           }
       }
	}

	public native int open();
    public native int close();
    public native int openPrinter();
    public native int closePrinter();
    public native int setAlignType(int type);
    public native int setLangage(int type);
    public native int setCountry(int type);
    public native int setWordWide(int num);
    public native int setWordHigh(int num);
    public native int setBold(int num);
    public native int setZoonIn(int wide, int high);
    public native int sentWord(byte[] buff, int len);
    public native int printString(String str);
    public native int printString(byte[] StringBuff, int len);
    public native int printLF();
    public native int printQR(int qr_len, byte[] qr_code, int align);
    public native int printImage(int im_len, byte[] image, int align);
    public native int printPic(int im_len, byte[] image, int align);
    public native int print();
}
