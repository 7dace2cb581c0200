/*
 * Runs callbacks on the Android main thread when the android.os.Build class can be loaded, posting
 * them through a lazily created Handler bound to the main Looper. On any other platform it runs
 * them directly on the calling thread.
 */
package eu.elnerex.mapi.core.machine;

import android.os.Handler;
import android.os.Looper;

public class AndroidMainLoopScheduler {

  private static AndroidMainLoopScheduler instance;

  public enum PLATFORM { ANDROID, OTHER }

  private Handler handler;

  public static AndroidMainLoopScheduler instance() {
    if (instance == null) {
      instance = new AndroidMainLoopScheduler();
    }
    return instance;
  }

  private PLATFORM platform() {
    try {
      Class.forName("android.os.Build");
    } catch (ClassNotFoundException e) {
      return PLATFORM.OTHER;
    }
    return PLATFORM.ANDROID;
  }

  public void execute(Executable executable) {
    if (PLATFORM.ANDROID.equals(platform())) {
      if (handler == null) {
        handler = new Handler(Looper.getMainLooper());
      }
      // Posting returns at once, and the callback runs later on the main thread.
      handler.post(executable::execute);
    } else {
      executable.execute();
    }
  }

  public interface Executable {
    void execute();
  }
}
