/*
 * Binds the reader service the way the app does and drives it through
 * ReaderServiceBinding.requestService, checking both the replies and the calls the service makes
 * back on the app's PlatformInterface. In setup, the binding is given a dynamic proxy around the
 * app's platform; the proxy records every call in platformCalls before passing it on, and
 * awaitPlatformCall waits for a call by name, such as onDownloadComplete. Blocking requests run on
 * the single caller thread through answer, with a 30-second limit, so a request that waits for the
 * service blocks that thread and not the test's. Downloads come from a local HttpServer on a free
 * port. Teardown closes the binding, destroys its singleton and the service, and clears the
 * remote-service flag.
 */
package com.draratro.drbd.reader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;

import com.draratro.drbd.android.app.AppProcess;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.activities.ServiceDialogActivity;
import com.draratro.drbd.reader.drm.ActivatorFactory;
import com.draratro.drbd.reader.java.drm.ActivationException;
import com.draratro.drbd.reader.java.drm.ActivationResult;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The reader service bound as the app binds it (ReaderApp through ReaderServiceBinding.init), with
 * the native stand-in under it. Requests go through the binder, the task thread and the handlers;
 * answers come back through the callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ReaderServiceTest {

    private ReaderService service;
    private ReaderServiceBinding binding;
    /** Calls the service made on the app's platform interface: method name and arguments. */
    private final BlockingQueue<Object[]> platformCalls = new LinkedBlockingQueue<Object[]>();
    private final ExecutorService caller = Executors.newSingleThreadExecutor();

    @Before
    public void bindService() throws Exception {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // getServiceInfo throws NameNotFoundException when the component is not declared, so this
        // line fails setup unless the service is registered.
        app.getPackageManager().getServiceInfo(new ComponentName(app, ReaderService.class), 0);
        // The app started as it starts: its library and databases up, the reader service bound.
        LibraryTestEnv.start();
        // the Reader folder on the card, which the app makes and the downloads go into
        LibraryTestEnv.readerDir();
        service = LibraryTestEnv.readerService();
        // Idling the main looper delivers the service connection, which is what the connection
        // assertion below relies on.
        shadowOf(Looper.getMainLooper()).idle();
        binding = ReaderServiceBinding.getInstance();
        assertTrue(binding.getIsConnectionEstablished());

        // The app's binding, its platform's calls recorded on their way to the app's PlatformImpl.
        binding.init(app, recordingPlatform(ConfigPreferences.getInstance().getPlatform()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(binding.getIsConnectionEstablished());
    }

    @After
    public void unbindService() {
        // shutdownNow interrupts a request still blocked on the caller thread, so it does not
        // outlive the test.
        caller.shutdownNow();
        binding.close(RuntimeEnvironment.getApplication());
        ReaderServiceBinding.destroyInstance();
        service.onDestroy();
        // The service marks its process when its class loads; here the app shares that process.
        AppProcess.setIsRemoteService(false);
    }

    @Test
    public void aDownloadRunsInTheServiceAndItsEndReachesTheApp() throws Exception {
        final byte[] book = "PK a small book".getBytes("US-ASCII");
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/books/small.epub", exchange -> {
            // The declared length equals the body length, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, book.length);
            OutputStream out = exchange.getResponseBody();
            out.write(book);
            out.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/books/small.epub";
            HashMap<String, String> request = new HashMap<String, String>();
            request.put("downloadBookUrl", url);
            request.put("downloadBookName", "Small");
            request.put("downloadBookPrimaryKey", "7");
            // The type-3 request returns without waiting; the end of the download is reported only
            // through the platform callback.
            binding.requestService(3, request);

            // The argument positions used below are the URL, the saved file's path, the success
            // flag, the error type and the primary key as a string.
            Object[] done = awaitPlatformCall("onDownloadComplete");
            assertEquals(url, done[0]);
            assertEquals(Boolean.TRUE, done[2]);
            assertEquals(AdobeErrorType.NothingToSeeMoveAlong, done[3]);
            assertEquals("7", done[4]);
            // The file written by the service must hold exactly the bytes that were served.
            assertArrayEquals(book, Files.readAllBytes(new File((String) done[1]).toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** A download whose encoded URL cannot be decoded does not start, and the app hears that it failed. */
    @Test
    public void aDownloadThatCannotStartReportsItsFailure() throws Exception {
        // The "%.e" after 100 is not a valid percent escape, so decoding this URL fails.
        String url = "http%3A%2F%2Flocalhost%2Fbooks%2F100%.epub";
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("downloadBookUrl", url);
        request.put("downloadBookName", "Hundred");
        request.put("downloadBookPrimaryKey", "8");
        binding.requestService(3, request);

        Object[] done = awaitPlatformCall("onDownloadComplete");
        assertEquals(url, done[0]);
        // Even when the download never starts, the callback still reports failure along with the
        // request's primary key.
        assertEquals(Boolean.FALSE, done[2]);
        assertEquals("8", done[4]);
    }

    @Test
    public void anActivationIsRefusedAndTheCallerHearsIt() throws Exception {
        final HashMap<String, String> account = new HashMap<String, String>();
        account.put("adobeUserName", "reader@example.com");
        account.put("adobePassword", "secret");
        try {
            // answer unwraps the ExecutionException, so the ActivationException thrown on the
            // caller thread is caught by the catch below.
            answer(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    ActivatorFactory.createActivator().activate(account);
                    return null;
                }
            });
            fail("activation must be refused");
        } catch (ActivationException e) {
            assertFalse(e.getResult() == ActivationResult.Success);
        }
        // The refused activation writes no "adobeGUID" entry into the map it was given.
        assertFalse(account.containsKey("adobeGUID"));
    }

    @Test
    public void aBlockingIdQueryAnswers() throws Exception {
        HashMap reply = (HashMap) answer(new Callable<Object>() {
            @Override
            public Object call() {
                // The type-22 request with a null payload blocks until the service replies; the
                // reply map must include "adobeUID".
                return binding.requestService(22, null);
            }
        });
        assertNotNull(reply);
        assertTrue(reply.containsKey("adobeUID"));
        // Answering the query creates no activation.
        assertTrue(ActivatorFactory.createActivator().listActivations().isEmpty());
    }

    /** A blocking request whose service goes before it answers ends, unanswered, once the app hears of it. */
    @Test
    public void aBlockingRequestEndsWhenTheServiceGoes() throws Exception {
        // The service is destroyed before the request is made, so the request is never answered.
        service.onDestroy();
        Future<Object> reply = caller.submit(new Callable<Object>() {
            @Override
            public Object call() {
                return binding.requestService(22, null);
            }
        });
        // Polling waits until the caller thread is actually blocked on the binding's semaphore (or
        // has already finished), so the disconnect below cannot arrive before the request starts
        // waiting.
        Semaphore answered = ReflectionHelpers.getField(binding, "authSemaphore");
        while (!answered.hasQueuedThreads() && !reply.isDone()) {
            Thread.sleep(10);
        }
        ((ServiceConnection) ReflectionHelpers.getField(binding, "serviceConnection"))
                .onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), ReaderService.class));
        // A null reply within 30 seconds shows that the disconnect released the waiting caller.
        assertNull(reply.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void aQueuedDownloadIsCancelledThroughTheConfirmDialog() throws Exception {
        // Every request to the server waits on this latch, which holds the first download on the
        // task thread; it is released in finally so the server and that download can still finish.
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The "/books/" context matches both 1.epub and 2.epub by path prefix.
        server.createContext("/books/", exchange -> {
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('x');
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/books/";
        try {
            // the first download holds the task thread, so the second (notification 2) waits
            for (String key : new String[] {"1", "2"}) {
                HashMap<String, String> request = new HashMap<String, String>();
                request.put("downloadBookUrl", base + key + ".epub");
                request.put("downloadBookName", "Book " + key);
                request.put("downloadBookPrimaryKey", key);
                binding.requestService(3, request);
            }
            // The comparison uses sets because the order of the type-16 list is not checked.
            assertEquals(new HashSet<Object>(Arrays.asList("1", "2")), new HashSet<Object>(downloading()));

            // The URI's query "2" names notification 2, the download that is still waiting.
            service.onStartCommand(new Intent("CONFIRM_CANCEL_DOWNLOAD",
                    Uri.parse("notificationid://ReaderService?2")), 0, 2);
            // resolveActivity is non-null only when the started activity is declared in the app.
            Intent question = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(question.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            // Building ServiceDialogActivity from the intent shows the confirmation, and its
            // positive button confirms the cancel.
            Robolectric.buildActivity(ServiceDialogActivity.class, question).setup();
            ShadowAlertDialog.getLatestAlertDialog()
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent answer;
            // Other service starts may have been recorded first, so the loop skips ahead to the
            // CANCEL_DOWNLOAD one.
            do {
                answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (!"CANCEL_DOWNLOAD".equals(answer.getAction()));
            // Robolectric records started services without delivering them, so the intent is
            // handed to onStartCommand by hand.
            service.onStartCommand(answer, 0, 3);

            // Only download 1, the one still running, remains.
            assertEquals(Arrays.asList("1"), downloading());
        } finally {
            release.countDown();
            // the running download still ends, and it is the only one that does
            assertEquals(base + "1.epub", awaitPlatformCall("onDownloadComplete")[0]);
            server.stop(0);
        }
    }

    @Test
    public void bootStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first means the next started service can only come from the broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to its receiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(app, ReaderService.class),
                shadowOf(app).getNextStartedService().getComponent());
    }

    /**
     * Queries the current downloads with a blocking type-16 request; in the test with the cancel
     * confirmation, this reports the keys from the requests.
     */
    private List downloading() throws Exception {
        HashMap reply = (HashMap) answer(new Callable<Object>() {
            @Override
            public Object call() {
                return binding.requestService(16, null);
            }
        });
        // The list is stored under the Integer key 16, not a string.
        return (List) reply.get(16);
    }

    /** Runs a blocking request on another thread, as the app does, and waits for its answer. */
    private Object answer(Callable<Object> request) throws Exception {
        try {
            // The 30-second limit turns a request that never answers into a TimeoutException
            // instead of a hung test.
            return caller.submit(request).get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private Object[] awaitPlatformCall(String name) throws InterruptedException {
        // One deadline covers all the polls; poll returns null once it passes, which ends the
        // loop. Calls with other names are taken off the queue and dropped, so a later wait will
        // not see them.
        long end = System.currentTimeMillis() + 30000;
        for (Object[] call; (call = platformCalls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (name.equals(call[0])) {
                // The first slot holds the method name, so the copy returns only the arguments.
                Object[] args = new Object[call.length - 1];
                System.arraycopy(call, 1, args, 0, args.length);
                return args;
            }
        }
        throw new AssertionError(name + " not called");
    }

    /**
     * The proxy records each call before forwarding it, so a call is queued even when the app's
     * implementation throws; InvocationTargetException is unwrapped so the service sees the app's
     * own exception.
     */
    private PlatformInterface recordingPlatform(final PlatformInterface appPlatform) {
        return (PlatformInterface) Proxy.newProxyInstance(PlatformInterface.class.getClassLoader(),
                new Class<?>[] {PlatformInterface.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // args is null for methods that take no arguments, so the record then
                        // holds only the method name.
                        Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                        call[0] = method.getName();
                        if (args != null) {
                            System.arraycopy(args, 0, call, 1, args.length);
                        }
                        platformCalls.add(call);
                        try {
                            return method.invoke(appPlatform, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
