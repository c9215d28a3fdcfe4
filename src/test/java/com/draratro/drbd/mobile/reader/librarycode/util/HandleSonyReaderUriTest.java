/*
 * Checks how the URI handler routes app-scheme links: each test string is parsed, handed to
 * processUri with a recording callback, and the recorded calls are joined into one string to
 * compare.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class HandleSonyReaderUriTest {

    private static String process(String uri) {
        // Each callback appends a word and a space, except done, so the string lists the calls in
        // order; a library link gives library done.
        final StringBuilder calls = new StringBuilder();
        HandleSonyReaderUri.processUri(new HandleSonyReaderUri.Callback() {
            public void gotoLibrary() {
                calls.append("library ");
            }

            public void gotoSignIn() {
                calls.append("signin ");
            }

            public void loadUrl(String url) {
                calls.append("load:").append(url).append(' ');
            }

            public void done() {
                calls.append("done");
            }
        }, RuntimeEnvironment.getApplication(), Uri.parse(uri));
        return calls.toString();
    }

    @Test
    public void storeLinksReachTheirCallbackAndEndWithDone() {
        assertEquals("library done", process("sonyreader://library"));
        assertEquals("signin done", process("sonyreader://signin"));
        assertEquals("load:https://store.example/a?b=c done",
                process("sonyreader://load?url=https%3A%2F%2Fstore.example%2Fa%3Fb%3Dc"));
        // An unknown host calls no target but still ends with done.
        assertEquals("done", process("sonyreader://unknown"));
    }
}
