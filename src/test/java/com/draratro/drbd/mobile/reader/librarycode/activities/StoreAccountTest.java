package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.DownloadConfig;
import com.draratro.drbd.mobile.reader.librarycode.callback.StoreTestEnv;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.reader.preferences.ConfigPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import storestub.StoreStub;

/** Signing in and out of the store, and the store's refusals as the user sees them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class StoreAccountTest {

    private StoreStub store;

    @Before
    public void startStore() throws Exception {
        store = StoreTestEnv.start();
    }

    @After
    public void stopStore() {
        StoreStub.stop();
    }

    private LoginActivity signInFromLoginScreen(String account, String password) throws Exception {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class))
                .setup().get();
        login.userIdText.setText(account);
        login.passwordText.setText(password);
        login.signInButton.performClick();
        // the sign-in task runs on the network thread; its result comes back to the screen
        assertTrue(LibraryTestEnv.await(() -> login.signInButton.isEnabled() || login.isFinishing()));
        return login;
    }

    @Test
    public void theAccountSignsInFromTheLoginScreen() throws Exception {
        LoginActivity login = signInFromLoginScreen(StoreTestEnv.ACCOUNT, StoreTestEnv.PASSWORD);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(SessionManager.isLoggedIn());
    }

    @Test
    public void aRefusedSignInShowsTheAuthenticationError() throws Exception {
        LoginActivity login = signInFromLoginScreen(StoreTestEnv.ACCOUNT, "wrong");

        assertFalse(login.isFinishing());
        assertFalse(SessionManager.isLoggedIn());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(StringIds.error_auth_failed), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void signingOutEndsTheSession() throws Exception {
        StoreTestEnv.signIn(StoreTestEnv.ACCOUNT, StoreTestEnv.PASSWORD);
        assertTrue(SessionManager.isLoggedIn());

        StoreTestEnv.run(5, new DownloadConfig());

        assertFalse(SessionManager.isLoggedIn());
    }

    @Test
    public void aSessionTheStoreNoLongerKnowsSendsTheUserToSignIn() throws Exception {
        StoreTestEnv.signIn(StoreTestEnv.ACCOUNT, StoreTestEnv.PASSWORD);
        // the store restarts on the same address and has forgotten the session
        int port = Integer.parseInt(store.webApi().replaceAll(".*:(\\d+)/.*", "$1"));
        StoreStub.stop();
        store = StoreStub.start(port, StoreTestEnv.ACCOUNT, StoreTestEnv.PASSWORD);

        StoreTestEnv.run(7, null);

        assertFalse(SessionManager.isLoggedIn());
        assertTrue(ConfigPreferences.getInstance().getBoolValue("tokenExpired"));
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RouterActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
