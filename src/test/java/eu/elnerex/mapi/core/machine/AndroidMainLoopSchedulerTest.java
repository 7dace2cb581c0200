/*
 * Checks that the shared AndroidMainLoopScheduler, called from a background thread, defers the
 * task to the Android main looper rather than running it on the calling thread.
 */
package eu.elnerex.mapi.core.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Payment callbacks from the terminal's reader thread are handed to the app's main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidMainLoopSchedulerTest {

    @Test
    public void callbackFromAnotherThreadRunsLaterOnTheMainLooper() throws Exception {
        List<Thread> ranOn = new ArrayList<>();
        Thread reader = new Thread(() -> AndroidMainLoopScheduler.instance().execute(() -> ranOn.add(Thread.currentThread())));
        reader.start();
        reader.join();
        assertTrue(ranOn.isEmpty());
        // The Robolectric main looper runs posted work only when idled, so the earlier empty check
        // shows the task was queued, not run at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ranOn.get(0));
    }
}
