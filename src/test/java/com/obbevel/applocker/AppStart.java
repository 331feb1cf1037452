/*
 * Follows the app's start through Robolectric activity controllers. The launcher is looked up by
 * intent, and each activity is created and, unless it is finishing after onCreate, taken on to
 * resumed and visible. The main looper is then run so that the intents the activity starts are
 * recorded. The loop stops at the first started intent that has no component or leaves the app's
 * package. The last activity left showing is drawn to a bitmap and written out.
 */
package com.obbevel.applocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, with Robolectric as Android: launches the manifest's launcher activity, brings
 * each activity of this app that it starts to the front, and saves the screen then shown as
 * target/start-screen.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // The first launcher the package manager returns is the one started.
        intent.setClassName(pkg, launchers.get(0).activityInfo.name);

        Activity front = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // An activity already finishing after onCreate is not taken further and does not
            // replace the front one.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                front = controller.get();
            }
            // Runs posted main-thread work, which may start the next activity.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent for another package, or one with no explicit component, ends the chain.
            if (intent != null && (intent.getComponent() == null || !pkg.equals(intent.getComponent().getPackageName()))) {
                intent = null;
            }
        }

        View screen = front.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out under the configured screen
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App started: " + front.getClass().getName() + " shown in " + png.getAbsolutePath());
    }
}
