/*
 * Drives the app under Robolectric as a device would, for end-to-end tests. Each user action
 * (launch, open, send, click) starts an activity or taps a view and then calls settle(), which
 * repeats step() until nothing has changed and no app thread has used the processor for a while.
 * step() advances the main looper, reports page loads and surfaces, starts the activities the app
 * asked for, and removes finished ones. The task list is the back stack shared by start() and
 * remove(), while pause(), resume() and focus() keep each Record's flags in step with its
 * lifecycle calls. Screens are recorded as they are left, and inNewProcess() and again() carry the
 * app's data through a folder beside the card.
 */
package com.draratro.drbd.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device and the activity manager under Robolectric, for starting the app as Android does:
 * an SD card mounted on a folder, storage with free space, services bound as the manifest
 * declares them, web pages that finish loading, and each started activity created on top of
 * its caller, its window focused while on top, with its result handed back when it finishes.
 * It knows nothing of the app but its manifest; the user's taps are the caller's.
 */
public final class AppHost {

    /** A landscape tablet, the device the app is made for. */
    public static final String DEVICE = "w1280dp-h800dp-xlarge-land-mdpi";

    /**
     * How far the main looper's clock moves on at each step.
     */
    private static final long TICK_MS = 100;
    /**
     * settle() returns once this much wall time has passed with no change to the task and no busy
     * thread.
     */
    private static final long QUIET_MS = 2500;
    /**
     * Wall time after which settle() gives up and throws with a description of the top screen.
     */
    private static final long LIMIT_MS = 90000;
    /**
     * 2,000,000 ns, i.e. 2 ms of processor time since the last look, counts a thread as working.
     */
    private static final long BUSY_NS = 2000000;

    /** One activity of the task, with the one that started it for a result. */
    private static final class Record {
        /**
         * resumed starts true because setup() has already taken the activity through create, start
         * and resume; stopped is set only by this class.
         */
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        /**
         * Set only when the activity was started with a request code of 0 or more, so remove()
         * delivers a result only to such a caller.
         */
        final Record caller;
        final int requestCode;
        boolean resumed = true;
        boolean stopped = false;

        Record(ActivityController<? extends Activity> controller, Record caller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    /**
     * Thread id to processor nanoseconds at the last working() call; the whole map is replaced
     * each time, so ended threads drop out.
     */
    private Map<Long, Long> cpuTimes = new HashMap<Long, Long>();
    /**
     * The back stack, bottom first; the last record is the top activity.
     */
    private final List<Record> task = new ArrayList<Record>();
    /**
     * Each screen description in order, with consecutive duplicates skipped, plus toast texts and
     * intents that no activity handles.
     */
    private final List<String> screens = new ArrayList<String>();
    private final File sdCard;
    /**
     * The toast text already recorded, so the same toast seen on later steps is added only once.
     */
    private String lastToast;
    /**
     * Each SurfaceView that currently has a surface, with the width and height last reported to
     * its callbacks.
     */
    private final Map<SurfaceView, List<Integer>> surfaces = new HashMap<SurfaceView, List<Integer>>();

    /** A device with its SD card mounted on the given folder, which is created empty. */
    public AppHost(File sdCard) throws IOException {
        this(sdCard, false);
    }

    /**
     * The device in the new process that {@link #inNewProcess} started: its SD card and the app's
     * data are those that the earlier process left.
     */
    public static AppHost again(File sdCard) throws IOException {
        return new AppHost(sdCard, true);
    }

    /**
     * A kept device copies the saved data beside the card into the app's data folder and leaves
     * the card as it is; a new device empties the card folder first.
     */
    private AppHost(File sdCard, boolean kept) throws IOException {
        this.sdCard = sdCard.getAbsoluteFile();
        if (kept) {
            copy(data(this.sdCard), app.getDataDir());
        } else {
            delete(this.sdCard);
        }
        // mkdirs fails when the folder already exists, which is expected only for a kept card.
        if (!this.sdCard.mkdirs() && !kept) {
            throw new IOException("cannot create " + this.sdCard);
        }
        ShadowEnvironment.setExternalStorageDirectory(this.sdCard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 16 GB of storage, half of it free, for the data partition and for the card.
        int blocks = (int) ((16L << 30) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks / 2, blocks / 2);
        ShadowStatFs.registerStats(this.sdCard, blocks, blocks / 2, blocks / 2);
        // bindService creates the service that the package manager resolves from the manifest
        // and hands its binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public File sdCard() {
        return sdCard;
    }

    /** The user taps the app's icon: the manifest's launcher activity is started. */
    public Activity launch() {
        // Null when no activity in the manifest is a main launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest has no launcher activity");
        }
        // start() reads only the clear-top flag, so this one is only carried on the activity's
        // intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A request code of -1 means no caller waits for a result.
        start(intent, -1);
        return settle();
    }

    /** The user opens a file from another app: a VIEW intent for it, with its type. */
    public Activity open(File file) {
        String name = file.getName();
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension; "Book.EPUB"
        // gives "epub".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // The type is looked up by extension, then from the name, then set for epub by hand; for
        // other unknown extensions it stays null and the intent carries no type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        if (type == null && "epub".equals(extension)) {
            type = "application/epub+zip";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file.getAbsoluteFile()), type);
        return send(intent);
    }

    /** Another app sends the intent to the app. */
    public Activity send(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent, -1);
        return settle();
    }

    /** The user taps a view of the screen. */
    public Activity click(View view) {
        // Refused so that a test cannot tap what the user could not see or use.
        if (!view.isShown() || !view.isEnabled()) {
            throw new IllegalStateException("not a view that can be tapped: " + view);
        }
        // The click listener runs at once; settle() then runs whatever it posted or started.
        view.performClick();
        return settle();
    }

    /** The user removes the task: each activity is finished, the process stays. */
    public void closeTask() {
        // From the top down, with no results delivered and nothing resumed, since the whole task
        // goes; the looper then runs what the teardown posted.
        while (!task.isEmpty()) {
            Record r = task.get(task.size() - 1);
            r.activity.finish();
            remove(r, false);
        }
        idle();
    }

    /**
     * Android ends the app's process and starts it again: the app's data is kept beside the card
     * and a new JVM runs the given test class, which takes the device up with {@link #again}.
     * Returns whether its tests passed.
     */
    public boolean inNewProcess(Class<?> test) throws IOException, InterruptedException {
        // The data folder is emptied before the copy so that files the app has since deleted do
        // not come back in the new process.
        File data = data(sdCard);
        delete(data);
        copy(app.getDataDir(), data);
        List<String> command = new ArrayList<String>();
        // The child runs the same Java with this JVM's arguments and class path, and JUnitCore
        // runs the given class in it.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Dbasedir=" + System.getProperty("basedir", "."));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", test.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (InputStream out = process.getInputStream()) {
            // The child's merged output is echoed here; this blocks until the child closes its
            // output.
            out.transferTo(System.out);
        }
        // JUnitCore exits with 0 only when every test passed.
        return process.waitFor() == 0;
    }

    private static File data(File sdCard) {
        // A sibling of the card folder: a card at /tmp/run/sd keeps its data in
        // /tmp/run/sd-appdata.
        return new File(sdCard.getParentFile(), sdCard.getName() + "-appdata");
    }

    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).activity;
    }

    /** Each screen shown so far: the activity and the texts it showed. */
    public List<String> screens() {
        return screens;
    }

    /**
     * Runs the app until it waits for the user: the main thread's messages (its clock moving
     * on), the work of other threads, the activities started and finished.
     */
    public Activity settle() {
        long start = System.currentTimeMillis();
        long quiet = start;
        // The non-short-circuit | makes both step() and working() run every round; working() must
        // refresh its processor times even when step() changed something.
        while (System.currentTimeMillis() - quiet < QUIET_MS) {
            if (System.currentTimeMillis() - start > LIMIT_MS) {
                throw new IllegalStateException("the app does not settle: " + describe(top()));
            }
            if (step() | working()) {
                quiet = System.currentTimeMillis();
            }
            // A short pause lets the app's other threads run between rounds.
            sleep(20);
        }
        // The settled screen is recorded, and skipped if it equals the last one.
        note(top());
        return top();
    }

    private boolean step() {
        // Moves the main looper's clock on and runs the messages due by then, so a message posted
        // with a 1000 ms delay runs on the tenth step.
        ShadowLooper.shadowMainLooper().idleFor(TICK_MS, TimeUnit.MILLISECONDS);
        pageLoads();
        surfaces();
        boolean changed = false;
        Object instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
        ShadowActivity.IntentForResult started;
        // Drains every start the app requested since the last step, each with its request code.
        while ((started = ReflectionHelpers.callInstanceMethod(instrumentation,
                "getNextStartedActivityForResult")) != null) {
            start(started.intent, started.requestCode);
            changed = true;
        }
        // Top down, so each removed activity hands its result to, and resumes, a record still
        // below it in the list.
        for (int i = task.size() - 1; i >= 0; i--) {
            if (i < task.size() && task.get(i).activity.isFinishing()) {
                remove(task.get(i), true);
                changed = true;
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            screens.add("toast: " + toast);
        }
        return changed;
    }

    /** Whether a thread of the app has used the processor since the last look. */
    private boolean working() {
        boolean working = false;
        Map<Long, Long> now = new HashMap<Long, Long>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads other than this one whose context class loader is the one that loaded
            // this class are counted.
            if (t != Thread.currentThread() && t.getContextClassLoader() == AppHost.class.getClassLoader()) {
                long cpu = threads.getThreadCpuTime(t.getId());
                Long before = cpuTimes.get(t.getId());
                now.put(t.getId(), cpu);
                // A thread seen for the first time counts all its processor time so far.
                working |= cpu - (before == null ? 0 : before) > BUSY_NS;
            }
        }
        cpuTimes = now;
        return working;
    }

    /** The web views of the top screen load their pages and say so. */
    private void pageLoads() {
        // Runs on every step, so the page-load callbacks repeat as long as the screen stays on
        // top.
        Activity top = top();
        if (top != null && top.getWindow() != null) {
            for (View v : views(top.getWindow().getDecorView())) {
                if (v instanceof WebView) {
                    shadowOf((WebView) v).performSuccessfulPageLoadClientCallbacks();
                }
            }
        }
    }

    /**
     * The window manager's part for SurfaceViews: each shown one of an activity that is not
     * stopped has its surface, created and changed at the view's size (and changed again when
     * that changes); a stopped activity's surfaces are destroyed.
     */
    private void surfaces() {
        // Three passes: collect the sizes of shown surface views of activities that are not
        // stopped, destroy the surfaces of views no longer among them, then create or resize the
        // rest. A view first seen at 800 by 600 gets surfaceCreated and surfaceChanged(800, 600);
        // on the next step at the same size nothing is called; resized to 1280 by 800 it gets only
        // surfaceChanged.
        Map<SurfaceView, List<Integer>> shown = new HashMap<SurfaceView, List<Integer>>();
        for (Record r : task) {
            if (r.stopped || r.activity.getWindow() == null) {
                continue;
            }
            for (View v : views(r.activity.getWindow().getDecorView())) {
                if (v instanceof SurfaceView && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0) {
                    shown.put((SurfaceView) v, List.of(v.getWidth(), v.getHeight()));
                }
            }
        }
        // Iterates over a copy of the keys because entries are removed inside the loop; the
        // callback lists are copied too so that a callback may unregister itself.
        for (SurfaceView v : new ArrayList<SurfaceView>(surfaces.keySet())) {
            if (!shown.containsKey(v)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                    c.surfaceDestroyed(holder);
                }
                surfaces.remove(v);
            }
        }
        for (Map.Entry<SurfaceView, List<Integer>> e : shown.entrySet()) {
            // put returns the size reported before, or null for a view that had no surface yet.
            List<Integer> had = surfaces.put(e.getKey(), e.getValue());
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(e.getKey()).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                if (had == null) {
                    c.surfaceCreated(holder);
                }
                if (!e.getValue().equals(had)) {
                    c.surfaceChanged(holder, holder.getRequestedFormat(), e.getValue().get(0), e.getValue().get(1));
                }
            }
        }
    }

    private void start(Intent intent, int requestCode) {
        PackageManager pm = app.getPackageManager();
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved through the manifest; one that nothing handles is
        // recorded as a screen line and dropped.
        if (component == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info == null) {
                screens.add("no activity handles " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        ActivityInfo info;
        try {
            info = pm.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("not in the manifest: " + component, e);
        }
        // The current top is the caller whether or not it asked for a result.
        Record caller = task.isEmpty() ? null : task.get(task.size() - 1);
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        Record existing = null;
        // The last match is the topmost live instance of the component.
        for (Record r : task) {
            if (!r.activity.isFinishing() && r.activity.getComponentName().equals(component)) {
                existing = r;
            }
        }
        // An existing instance is reused on clear-top, for single-task and single-instance
        // activities, and for single-top when it is already on top. Those above it are finished
        // without results, then it is paused, gets the intent and is resumed, as with onNewIntent.
        if (existing != null && (clearTop || (existing == caller
                && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP))) {
            while (top() != existing.activity) {
                Record r = task.get(task.size() - 1);
                r.activity.finish();
                remove(r, false);
            }
            note(existing.activity);
            pause(existing);
            existing.controller.newIntent(intent);
            resume(existing);
            return;
        }
        // The caller pauses before the new activity is created, and stops only once that one is
        // up.
        if (caller != null) {
            note(caller.activity);
            pause(caller);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class for " + component, e);
        }
        // The intent is copied before the component is set, so the one passed in is left as it
        // was.
        Intent copy = new Intent(intent).setComponent(component);
        Record r = new Record(Robolectric.buildActivity(type, copy).setup(),
                requestCode >= 0 ? caller : null, requestCode);
        task.add(r);
        focus(r, true);
        // stopped is set before surfaces() so the caller's surfaces are destroyed before its
        // onStop; a caller already finishing is left for the next step to remove.
        if (caller != null && !caller.activity.isFinishing()) {
            caller.stopped = true;
            surfaces();
            caller.controller.stop();
        }
    }

    /** A finished activity goes; the one below gets its result and comes back. */
    private void remove(Record r, boolean deliver) {
        // Order: record the screen if it was on top, pause, destroy surfaces, stop, destroy, drop
        // from the task; then restart the activity below, deliver the result, and resume it last,
        // so onActivityResult comes before onResume.
        boolean wasTop = r.activity == top();
        if (wasTop) {
            note(r.activity);
        }
        pause(r);
        if (!r.stopped) {
            r.stopped = true;
            surfaces();
            r.controller.stop();
        }
        r.controller.destroy();
        task.remove(r);
        Record under = top() == null ? null : task.get(task.size() - 1);
        // Only a record that was on top uncovers the one below; with deliver false that one is
        // restarted but not resumed.
        if (wasTop && under != null && under.stopped) {
            under.controller.restart();
            under.stopped = false;
        }
        // The caller may already have left the task, for instance when the whole task is closed.
        if (deliver && r.caller != null && task.contains(r.caller)) {
            ShadowActivity result = shadowOf(r.activity);
            shadowOf(r.caller.activity).callOnActivityResult(r.requestCode, result.getResultCode(),
                    result.getResultIntent());
        }
        if (wasTop && under != null && deliver) {
            resume(under);
        }
    }

    /**
     * Nothing happens for an activity that is not resumed; focus goes after the pause.
     */
    private void pause(Record r) {
        if (r.resumed) {
            r.controller.pause();
            r.resumed = false;
            focus(r, false);
        }
    }

    private void resume(Record r) {
        // A stopped activity is restarted first, so it goes through restart and start before
        // resume.
        if (r.stopped) {
            r.controller.restart();
            r.stopped = false;
        }
        if (!r.resumed && !r.activity.isFinishing()) {
            r.controller.resume();
            r.resumed = true;
            focus(r, true);
        }
    }

    /** The window manager's part for focus: the shown top window has it, one covered loses it. */
    private static void focus(Record r, boolean hasFocus) {
        // A finishing activity gets no focus calls.
        if (!r.activity.isFinishing()) {
            r.controller.windowFocusChanged(hasFocus);
        }
    }

    private static void idle() {
        ShadowLooper.shadowMainLooper().idle();
    }

    private void note(Activity activity) {
        if (activity == null) {
            return;
        }
        String screen = describe(activity);
        // Consecutive identical descriptions are recorded once.
        if (screens.isEmpty() || !screens.get(screens.size() - 1).equals(screen)) {
            screens.add(screen);
        }
    }

    /** The activity's class and the texts that it and its dialogs show. */
    public static String describe(Activity activity) {
        // Produces the class name, then one indented line per visible text, then a "dialog:" line
        // followed by each shown dialog's texts, e.g. "a.Main\n  Open\n  dialog:\n  Delete?".
        if (activity == null) {
            return "(no activity)";
        }
        StringBuilder b = new StringBuilder(activity.getClass().getName());
        if (activity.getWindow() != null) {
            texts(activity.getWindow().getDecorView(), b);
        }
        for (Dialog d : dialogs(activity)) {
            b.append("\n  dialog:");
            texts(d.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    /** The dialogs that the activity shows. */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // Wrappers are peeled off down to an Activity or to a context that is not a wrapper,
            // so dialogs built on a wrapped activity context are matched too.
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == activity) {
                shown.add(d);
            }
        }
        return shown;
    }

    private static void texts(View root, StringBuilder b) {
        for (View v : views(root)) {
            // Hidden views and their texts are left out.
            if (!v.isShown()) {
                continue;
            }
            CharSequence text = null;
            if (v instanceof TextView) {
                text = ((TextView) v).getText();
                // An empty field shows its hint, as the user would see it.
                if (text.length() == 0 && v instanceof EditText) {
                    text = ((EditText) v).getHint();
                }
            } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
                text = "[page " + shadowOf((WebView) v).getLastLoadedUrl() + "]";
            }
            if (text != null && text.toString().trim().length() > 0) {
                // Texts are trimmed and newlines become spaces, so each text stays on one line of
                // the description.
                b.append("\n  ").append(text.toString().trim().replace('\n', ' '));
            }
        }
    }

    /**
     * Breadth first, root first; the list grows while it is walked, so each level's children are
     * visited after the level above.
     */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<View>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) all.get(i);
                for (int j = 0; j < g.getChildCount(); j++) {
                    all.add(g.getChildAt(j));
                }
            }
        }
        return all;
    }

    /**
     * A picture of the screen: the top full-screen activity, the floating windows above it
     * (dialog activities and dialogs) dimmed over it, drawn as the device shows them.
     */
    public void screenshot(File png) throws IOException {
        if (task.isEmpty()) {
            throw new IllegalStateException("the app shows no screen");
        }
        int base = task.size() - 1;
        // Walks down from the top past floating windows to the full-screen activity below them;
        // the bottom activity is used even if it floats.
        while (base > 0 && task.get(base).activity.getWindow().isFloating()) {
            base--;
        }
        View root = task.get(base).activity.getWindow().getDecorView();
        // The decor view must be laid out: a zero width or height makes createBitmap throw.
        int width = root.getWidth();
        int height = root.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        List<View> floating = new ArrayList<View>();
        for (int i = base; i < task.size(); i++) {
            if (i > base) {
                floating.add(task.get(i).activity.getWindow().getDecorView());
            }
            for (Dialog d : dialogs(task.get(i).activity)) {
                floating.add(d.getWindow().getDecorView());
            }
        }
        for (View v : floating) {
            // Each floating window dims everything drawn before it, so a dialog over a dialog
            // activity dims the base twice.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centred on the screen: a 400 by 300 window on a 1280 by 800 screen is drawn at (440,
            // 250).
            canvas.translate((width - v.getWidth()) / 2f, (height - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        // Missing parent folders of the picture are created.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies recursively and replaces existing files; files only in the target are kept.
     */
    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File c : from.listFiles()) {
                copy(c, new File(to, c.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(File f) {
        // Depth first; for a plain or missing file listFiles gives null, and a missing file is
        // simply left alone.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
