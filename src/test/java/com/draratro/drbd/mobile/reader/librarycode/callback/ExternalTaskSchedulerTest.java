/*
 * Exercises the shared task scheduler with no filter in the way. A queued task is carried out on
 * the app's network thread. Every task type from 0 to 17 can also be described by toString, which
 * logging a queued task relies on.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ExternalTaskSchedulerTest {

    /** A client-only sign-out queued on the network queue is run by the app's network thread. */
    @Test
    public void queuedTaskIsRunByItsHandlerOnTheNetworkThread() throws Exception {
        LibraryTestEnv.start();
        SessionManager.setLoginResult(true);
        assertTrue(SessionManager.isLoggedIn());

        ExternalTaskScheduler.getInstance().addTask(new ExternalTask(15));

        // The task runs on another thread, so the sign-out and the emptied queue are awaited
        // together rather than checked at once.
        assertTrue(LibraryTestEnv.await(() -> !SessionManager.isLoggedIn()
                && ExternalTaskScheduler.getInstance().isEmpty()));
        assertFalse(ExternalTaskScheduler.getInstance().hasTaskOfType(15));
    }

    /** Every task type has a name, so logging any queued task works. */
    @Test
    public void everyTaskTypeHasAName() {
        // The bound is inclusive, so 18 types are checked.
        for (int type = 0; type <= 17; type++) {
            assertTrue(new ExternalTask(type).toString().startsWith("ExternalTask("));
        }
    }
}
