/*
 * Drives the app inside Robolectric. It builds the launch intent from system properties and starts
 * it, then repeatedly runs the main looper, grants pending permission requests and starts
 * whichever activity the app asked for, up to ten hops, before reporting the front screen. A
 * static field remembers the last granted request, so each request is answered once.
 */
package com.nortanix.nortanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host as Android does (README: "Run the app"); not part of the test run.
 * Robolectric creates App from the manifest, the launcher activity (or the intent given by
 * -Dlaunch.component, -Dlaunch.data and -Dlaunch.extras=key=value,..., an enum value as class#CONSTANT) starts with the string
 * settings given by -Dlaunch.prefs=name=value,..., the main looper
 * runs -Dlaunch.seconds of app time, and each activity the app starts on the way is started in
 * turn. Permission requests are answered "allow", as a user would. It then prints the activity
 * in front with its visible texts and saves a PNG of its window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String component = System.getProperty("launch.component", "");
        // Without -Dlaunch.component the splash screen activity is started.
        intent.setComponent(new ComponentName(app, component.isEmpty()
                ? "com.nortanix.nortanix.activities.SplashScreenActivity" : component));
        String data = System.getProperty("launch.data", "");
        if (!data.isEmpty()) {
            // Given data, the action becomes VIEW, so the activity receives a view intent carrying
            // that URI instead of a plain MAIN launch.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        // Splitting the empty default yields one empty entry, which the '=' check skips. Each
        // entry splits at its first '=', so a=b=c gives key a and value b=c.
        for (String extra : System.getProperty("launch.extras", "").split(",")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
                // Example: mode=com.x.Mode#ON loads the class before '#' and puts its constant ON
                // as an enum extra; a wrong class or constant name throws and ends the run.
                if (value.contains("#")) { // <enum class>#<constant>
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Class<Enum> type = (Class<Enum>) Class.forName(value.substring(0, value.indexOf('#')));
                    intent.putExtra(key, Enum.valueOf(type, value.substring(value.indexOf('#') + 1)));
                } else {
                    // Every other value goes in as a String extra, with no number conversion.
                    intent.putExtra(key, value);
                }
            }
        }
        // -Dlaunch.prefs=name=value,...: string settings this device already holds.
        for (String pref : System.getProperty("launch.prefs", "").split(",")) {
            if (pref.contains("=")) {
                // Committed before the first activity is built, so its first reads already see
                // these values; only string values can be given this way.
                android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString(pref.substring(0, pref.indexOf('=')), pref.substring(pref.indexOf('=') + 1)).commit();
            }
        }
        // The inner loop idles in 100 ms slices, so the default 5 seconds is 50 slices, each
        // followed by a permission check.
        long seconds = Long.parseLong(System.getProperty("launch.seconds", "5"));
        java.util.List<Activity> started = new java.util.ArrayList<>();
        Activity front = start(intent);
        started.add(front);
        // At most ten hops, so a chain of screens that keep starting one another still ends.
        for (int step = 0; step < 10; step++) {
            for (int i = 0; i < seconds * 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Checked after every slice because the app may ask for permissions at any moment;
                // only the current front activity is looked at.
                answerPermissions(front);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent with no component cannot be built as an activity here, so it is printed
            // and skipped.
            while (next != null && next.getComponent() == null) {
                System.out.println("started (not an app screen): " + next);
                next = shadowOf(app).getNextStartedActivity();
            }
            // A full run of time without a new app screen means the app has settled.
            if (next == null) {
                break;
            }
            System.out.println("started: " + next.getComponent().getClassName());
            front = start(next);
            started.add(front);
        }
        // The screen in front is the last one started that is still open.
        for (Activity activity : started) {
            if (!activity.isFinishing()) {
                front = activity;
            }
        }
        report(front);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The request last granted. getLastRequestedPermission keeps returning the same object, and
     * the identity check stops a second grant and callback.
     */
    private static Object answered;

    /** Grants what the activity asked for and hands the result back, as "Allow" does. */
    private static void answerPermissions(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        // Granted at the application first, so permission checks made from inside the callback see
        // them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        System.out.println("permissions allowed: " + String.join(", ", request.requestedPermissions));
        // Calls the activity's callback directly with every result GRANTED, as the framework would
        // after the dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void report(Activity front) throws Exception {
        System.out.println("in front: " + front.getClass().getName() + (front.isFinishing() ? " (finishing)" : ""));
        View window = front.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog becomes the screenshot, while the activity's texts are still printed
        // below.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
            window = dialog.getWindow().getDecorView();
        }
        System.out.println("texts:");
        printTexts(front.getWindow().getDecorView(), "  ");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/launch-" + front.getClass().getSimpleName() + ".png");
        // A window that was never laid out measures zero, and a bitmap needs sides of at least one
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Children are visited in order at the same indent, so the output is a flat list, not a
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
