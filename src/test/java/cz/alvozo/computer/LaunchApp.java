/*
 * Drives the app from its manifest launch intent to a settled home screen inside Robolectric, once
 * to print what the screen shows and once to save a PNG of it. Both tests share launch(), which
 * switches to wifi, builds the launcher activity, completes any first-run intro by clicking its
 * next button and handing its result back, then polls the main looper until the feed list has
 * settled. print() lays out a window's decor view again, and collect() walks it depth-first to
 * gather the visible non-empty texts. The nested Runner decides, when tests are discovered,
 * whether methods annotated with GraphicsMode run at all.
 */
package cz.alvozo.computer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the app as a device would - the MAIN/LAUNCHER activity of the manifest, with
 * App created, on wifi, against the stand-in server - walks through the intro of a first run like a
 * user, waits for the home feed and prints the texts the screen shows, and those of a dialog over
 * it. Where Robolectric's native graphics loads (x86_64 Linux), it also draws the screen to
 * target/screenshots/home.png.
 * Run: mvn -B test -Dtest=LaunchApp (the class name does not end in Test: `mvn test` leaves it out).
 */
@RunWith(LaunchApp.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * Only runs launch(): it fails on an assertion or exception inside it, and otherwise its
     * result is the printed texts.
     */
    @Test
    public void start() throws Exception {
        launch();
    }

    /**
     * The GraphicsMode annotation is also what Runner filters on, so without the native library
     * this method is dropped before it can run.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshot() throws Exception {
        View root = launch().getWindow().getDecorView();
        // The bitmap takes the decor view's current laid-out size; createBitmap rejects a zero
        // width or height, so this needs a window that has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property screenshot.dir overrides the folder; mkdirs' result is ignored, so
        // an unusable folder shows up as a FileOutputStream failure.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, "home.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect; a failed encode fails the
            // test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Screenshot -> " + out.getAbsolutePath());
    }

    /**
     * Returns the main activity after setup, the intro and the settling loop; both tests read its
     * window afterwards.
     */
    private static Activity launch() throws Exception {
        // Robolectric's native graphics sets up its java.nio classes on the first thread that needs
        // them: let that be this one, not one of the app's image threads.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // Wifi is set before the activity is built, because setup() already runs the activity's
        // create and resume and so its start sees that network.
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.useWifi(context);
        // getLaunchIntentForPackage returns null when the manifest has no MAIN/LAUNCHER activity,
        // which the next assertion reports.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // The class is resolved by name from the intent's component, so the test follows whatever
        // the manifest declares; setup() takes it through create, start and resume.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // A first run opens the intro for a result: next through its pages, as a user would.
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        // No intro was started when the app considers it seen, and then this whole step is
        // skipped.
        if (intro != null) {
            Activity introActivity = Robolectric.buildActivity(
                    Class.forName(intro.intent.getComponent().getClassName()).asSubclass(Activity.class), intro.intent)
                    .setup().get();
            print("Intro", introActivity);
            View next = introActivity.findViewById(R.id.button_next);
            // At most ten clicks keep an intro that never finishes from hanging the test; idling
            // after each click lets posted page changes and finish() run before isFinishing is
            // checked again.
            for (int i = 0; i < 10 && !introActivity.isFinishing(); i++) {
                next.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Robolectric does not deliver results between activities, so the intro's own result
            // code and intent are handed to main by hand, whether OK or canceled.
            shadowOf(main).receiveResult(intro.intent, shadowOf(introActivity).getResultCode(),
                    shadowOf(introActivity).getResultIntent());
        }

        // The feed loads in the background: wait until its rows are there, then a little longer
        // for their images and ads.
        int settled = 0;
        // settled counts polls that saw more than one row, not consecutive ones: with at most 200
        // polls of 50 ms, the loop ends once 40 such polls have passed, at least 2 s of simulated
        // time after rows first appear, or after about 10 s at the latest.
        for (int i = 0; i < 200 && settled < 40; i++) {
            // the clock moves too, so that the images' fade-in animations run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ViewGroup list = main.findViewById(R.id.recycler_view);
            if (list != null && list.getChildCount() > 1)
                settled++;
            // idleFor only moves the simulated clock; the real sleep gives the app's background
            // threads time to post their results to the main looper.
            Thread.sleep(50);
        }
        print("Home", main);
        // a dialog over it: the version check's answer
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog already dismissed, hence the isShowing check.
        if (dialog != null && dialog.isShowing())
            print("Dialog", dialog.getWindow().getDecorView());
        return main;
    }

    /**
     * Adds the activity's simple class name to the heading, then prints its window's decor view.
     */
    private static void print(String title, Activity activity) {
        print(title + " (" + activity.getClass().getSimpleName() + ")", activity.getWindow().getDecorView());
    }

    private static void print(String title, View root) {
        // Measuring with EXACTLY at the current size and laying out again gives views added since
        // the last pass their bounds, which collect's visibility checks depend on.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + title + " ==");
        for (String text : texts)
            System.out.println("  " + text);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or fully clipped view ends the walk for its whole subtree; the new Rect only
        // receives the visible bounds.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Leaves out the screenshot where Robolectric's native graphics has no library for this machine. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> getChildren() {
            // os.arch reports amd64 where the library folder is named x86_64; other values are
            // used unchanged.
            String arch = System.getProperty("os.arch");
            // Native graphics counts as available only on Linux with the matching
            // librobolectric-nativeruntime.so resource on the system class path.
            boolean nativeGraphics = System.getProperty("os.name").toLowerCase().contains("linux")
                    && ClassLoader.getSystemResource("native/linux/" + (arch.equals("amd64") ? "x86_64" : arch)
                            + "/librobolectric-nativeruntime.so") != null;
            List<FrameworkMethod> methods = new ArrayList<>();
            // Unannotated methods always stay; a method with any GraphicsMode annotation stays
            // only where native graphics is available.
            for (FrameworkMethod method : super.getChildren())
                if (nativeGraphics || method.getAnnotation(GraphicsMode.class) == null)
                    methods.add(method);
            return methods;
        }
    }
}
