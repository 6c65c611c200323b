/*
 * The test asserts nothing; its results are the printed screen list and the PNG files. The
 * backend's addresses reach the app only through system properties, so they are set before any
 * activity is built. Native graphics mode and a fixed 360 by 640 dp xhdpi screen give the drawings
 * real pixels at a known size.
 */
package com.pelderio.stamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stub.backend.StandInBackend;

/**
 * The README's start command: starts the stand-in backend (stubs/data/example.json) on 127.0.0.1, launches the
 * launcher activity, follows the screens it opens, and screenshots each into target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInBackend backend = new StandInBackend(new String(Files.readAllBytes(Paths.get("stubs/data/example.json")), StandardCharsets.UTF_8)).start();
        // Set before the first activity is built, so every call the screens make goes to this
        // backend's addresses.
        System.setProperty("stamp.api.url", backend.baseUrl());
        System.setProperty("stamp.membership.url", backend.membershipUrl());
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // A build with no resolvable launcher activity ends the run here after a note, with no
        // screenshots taken.
        if (launchers.isEmpty()) {
            System.out.println("No launcher activity in the build yet: started " + app.getClass().getName() + " alone.");
            return;
        }
        // The MAIN intent is reused, now naming the first launcher class, as the first screen's
        // start intent.
        Intent next = main.setClassName(app, launchers.get(0).activityInfo.name);
        // At most six screens are walked, so activities that keep starting one another cannot loop
        // forever; the walk also ends once nothing new was started.
        for (int step = 1; next != null && step <= 6; step++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // setup() runs create, start, resume and makes the window visible; idling the main
            // looper then runs posted work so the picture shows the settled screen.
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
            File png = new File(dir, step + "-" + cls.getSimpleName() + ".png");
            screenshot(activity, png);
            System.out.println("screen " + step + ": " + cls.getName() + " -> " + png.getPath());
            // A start from the activity context is recorded on the activity's shadow and a start
            // from the application context on the application's, so both are checked. An intent
            // with no component names no class to build and ends the walk.
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null;
        }
        SignInFixture.endAppCalls(); // the screens' calls end before the stand-in stops
        backend.stop();
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out reports 0 by 0 and createBitmap rejects zero sizes, so
        // each side is at least 1 pixel.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
