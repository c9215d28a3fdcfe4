/*
 * Drives LoginActivity under Robolectric with the shared ExternalTaskScheduler's filter replaced,
 * so each task the screen queues is recorded and never run, and the tests then feed authentication
 * results by calling onAuthenticationResult themselves. A new screen is built for each test, and
 * the filter is put back afterwards. The tests check the task the sign-in button queues, the
 * result codes for sign-in and skip, the error dialog for empty or refused input, and that an
 * answer arriving after a rotation and while stopped still reaches the screen being shown.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.callback.AuthenticationListener;
import com.draratro.drbd.mobile.reader.librarycode.callback.DownloadConfig;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskFilter;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.callback.TaskFilter;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class LoginActivityTest {

    /** Tasks the screen hands to the scheduler; they are kept from the network thread. */
    private final List<ExternalTask> queued = new ArrayList<ExternalTask>();
    private ActivityController<LoginActivity> screen;
    private LoginActivity login;

    @Before
    public void open() {
        ReaderApp app = LibraryTestEnv.start();
        // The filter is set before the activity is built, so the task from the first click is
        // caught; queued is an instance field, and JUnit makes a new test instance for each test,
        // so every test starts with an empty list.
        ExternalTaskScheduler.getInstance().setFilter(new TaskFilter() {
            @Override
            public boolean accept(ExternalTaskScheduler scheduler, ExternalTask task) {
                queued.add(task);
                return false;
            }
        });
        // The intent RouterActivity.launchLoginActivity sends.
        screen = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
        login = screen.get();
    }

    @After
    public void restoreFilter() {
        // The scheduler is a process-wide singleton, so without this reset the recording filter
        // would stay in place for tests that run later.
        ExternalTaskScheduler.getInstance().setFilter(new ExternalTaskFilter());
    }

    @Test
    public void signInQueuesTheAuthenticationAndReturnsOkOnceSignedIn() {
        // The fields are package-private, so this test, in the same package, can fill them
        // directly.
        login.userIdText.setText("reader@example.com");
        login.passwordText.setText("secret");

        // performClick reaches onClick synchronously, and both fields are non-empty, so signIn
        // calls setBusy(true) and queues exactly one task of type 0 carrying a DownloadConfig.
        login.signInButton.performClick();
        assertEquals(1, queued.size());
        assertEquals(0, queued.get(0).getType());
        assertTrue(queued.get(0).getPayload() instanceof DownloadConfig);
        assertFalse(login.signInButton.isEnabled());

        // With isLoggedIn true, the RESULT_OK branch is taken whatever status says.
        login.onAuthenticationResult(ActivationStatus.AllGood, AdobeErrorType.NothingToSeeMoveAlong, "", true, 0, new HashMap());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyOrRefusedSignInShowsTheErrorDialogAndSkipReturns77() {
        // Both fields are empty, so signIn shows the dialog and returns before queuing anything;
        // the fragment is added through a transaction that is committed later, so the looper is
        // idled before the lookup.
        login.signInButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(queued.isEmpty());
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("LoginErrorDialog"));

        // BadIdOrPw with isLoggedIn false picks error_auth_failed; setBusy(false) leaves the
        // button enabled and the activity stays open.
        login.onAuthenticationResult(ActivationStatus.BadIdOrPw, AdobeErrorType.AuthenticationFailed, "", false, 1, new HashMap());
        assertFalse(login.isFinishing());
        assertTrue(login.signInButton.isEnabled());

        login.skipButton.performClick();
        assertEquals(77, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    /** The answer reaches the screen that is shown, after a rotation and while in the background. */
    @Test
    public void aSignInAnsweredAfterARotationAndInTheBackgroundReachesTheShownScreen() {
        login.userIdText.setText("reader@example.com");
        login.passwordText.setText("wrong");
        login.signInButton.performClick();
        // The listener is read out of the queued DownloadConfig by reflection; it is the activity
        // that made the request, not whichever one the controller holds later.
        AuthenticationListener listener = ReflectionHelpers.getField(queued.get(0).getPayload(), "listener");

        Configuration landscape = new Configuration(login.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // From here on the assertions read screen.get() rather than login, so they check the
        // instance the controller now holds.
        screen.configurationChange(landscape);
        screen.pause().stop().saveInstanceState(new Bundle());
        // State has already been saved, so the dialog can only be added here because
        // showErrorDialog uses commitAllowingStateLoss.
        listener.onAuthenticationResult(ActivationStatus.BadIdOrPw, AdobeErrorType.AuthenticationFailed, "", false, 1, new HashMap());
        screen.start().resume();
        // Idling runs the pending fragment transaction once the screen is resumed, so
        // findFragmentByTag can see it.
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("LoginErrorDialog"));
        assertTrue(screen.get().signInButton.isEnabled());
    }
}
