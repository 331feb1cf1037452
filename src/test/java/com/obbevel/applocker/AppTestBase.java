/*
 * Gives the app's Robolectric tests a shared setup and helpers. freshInstall runs before each test
 * and resets static fields by reflection. The helpers set the lock, install packages into the
 * shadow package manager, drive views by click, keypad tag or pattern gesture, and wait on
 * conditions. Each helper that acts on views runs the main looper afterwards, so posted work has
 * run before the test checks anything. The reset finds fields by exact name, so renaming one in
 * the app makes every test fail.
 */
package com.obbevel.applocker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.obbevel.applocker.helper.FullScreenAdHelper;
import com.obbevel.applocker.service.AppLockService;
import com.obbevel.applocker.service.DetectingAccessibilityService;
import com.obbevel.applocker.utils.PrefManager;
import com.obbevel.applocker.widget.Lock9View;

import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts as a fresh install: the app's singletons drop what an earlier test left, and
 * the exit ad's request goes to this machine (a closed port, unless a test serves the ad).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Holds the APK files that installApp creates; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    @Before
    public void freshInstall() throws Exception {
        setStatic(PrefManager.class, "instance", null);
        setStatic(AppLockService.class, "instance", null);
        setStatic(AppLockService.class, "serviceRunning", false);
        setStatic(AppLockService.class, "triggerLockedAppUpdate", false);
        setStatic(DetectingAccessibilityService.class, "currentPackage", "");
        FullScreenAdHelper.cancelLoading();
        // Port 1 on the loopback address normally has no listener, so the ad request fails at once
        // instead of going out; a test that serves an ad sets its own client.
        setStatic(FullScreenAdHelper.class, "client", localClient(1));
    }

    protected static PrefManager prefs() {
        return PrefManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A lock as the setup screens leave it. */
    protected static void setLock(int lockType, String password) {
        prefs().setLockType(lockType);
        prefs().setPassword(password);
    }

    /**
     * Installs a package whose APK file has the given size; a launchable one gets a launcher
     * activity.
     */
    protected void installApp(String packageName, String label, long size, boolean launchable) throws Exception {
        File apk = apks.newFile(packageName + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // setLength makes the file exactly size bytes without writing them, so a length read
            // on the APK sees the requested size.
            file.setLength(size);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        packages.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        // Only launchable packages get the MAIN and LAUNCHER activity that a launch-intent lookup
        // searches for, so the others drop out of lists that keep only apps with a launch intent.
        if (launchable) {
            ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addActivityIfNotPresent(launcher);
            packages.addIntentFilterForActivity(launcher, filter);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target is how Field.set writes a static field; setAccessible lets private fields
        // be written.
        field.set(null, value);
    }

    /** Sends every request, http or https, as plain HTTP through a proxy at this port of this machine. */
    protected static AsyncHttpClient localClient(int port) {
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", PlainSocketFactory.getSocketFactory(), 443));
        AsyncHttpClient client = new AsyncHttpClient(schemes);
        client.setProxy("127.0.0.1", port);
        client.setMaxRetriesAndTimeout(0, 0);
        return client;
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds, while
     * background work goes on.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The budget is ten seconds of real time. Each pass idles the looper for 10 ms of its
        // clock and then sleeps 10 ms so other threads can run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in 10 s");
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    /** Presses the keypad keys, each a digit, "del" or "clear". */
    protected static void type(View screen, String... keys) {
        for (String key : keys) {
            // Keys are found by view tag, so each keypad button's tag must equal its key string;
            // an unknown key gives a null view and a NullPointerException.
            screen.findViewWithTag(key).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Draws a pattern through the given nodes (1 to 9, row by row) with one finger. */
    protected static void draw(Lock9View view, int... nodes) {
        // A view never laid out has width 0, so the root is measured and laid out at 360 by 640
        // px, which also runs onSizeChanged and places the nodes.
        if (view.getWidth() == 0) {
            View root = view.getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 360, 640);
        }
        long time = SystemClock.uptimeMillis();
        // Uses the same grid formula as Lock9View.onSizeChanged; the two must stay in step or
        // touches miss the nodes. Example: a 360 by 360 view gives cell 120, so node 6 lands at
        // (300, 180).
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - cell * 3) / 2;
        float top = (view.getHeight() - cell * 3) / 2;
        for (int i = 0; i < nodes.length; i++) {
            float x = left + cell * ((nodes[i] - 1) % 3 + 0.5f);
            float y = top + cell * ((nodes[i] - 1) / 3 + 0.5f);
            // The first node starts the gesture and the rest are moves. The lift repeats the last
            // point, and a single node gives just a down and an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            if (i == nodes.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
