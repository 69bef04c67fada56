/*
 * Starts a local server on a free port, passes its URL to the app through a system property, and
 * runs the one test through JUnitCore so Robolectric boots ExampleApp with that URL. The test
 * walks a user through four ways a campaign screen or notice appears: a location fix in the
 * foreground, a fix in the background, a QR code and an NFC intent. After each one, openNextScreen
 * waits for the activity the SDK started, shows it, presses back and resumes main. app and main
 * are shared state that run sets before any helper reads them.
 */
package com.pelrivia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.stubs.ShadowLocationServices;
import com.pelrivia.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * Runs the example host app under Robolectric against the stand-in server and the location
 * stand-in of stubs/, and prints what a user of the app would see. Started by main() (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, shadows = ShadowLocationServices.class)
public class ExampleRun {
    private Application app;
    private ActivityController<MainActivity> main;

    public static void main(String[] args) throws Exception {
        // Must be set before JUnitCore starts the Robolectric runner, which reads it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Port 0 is the usual request for any free port, so the address is read back from url().
        StubServer server = StubServer.start(0);
        // ExampleApp.onCreate reads this property, so it has to be set before the runner creates
        // the application.
        System.setProperty(ExampleApp.API_URL_PROPERTY, server.url());
        System.out.println("stand-in server at " + server.url());
        org.junit.runner.Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        server.stop();
        // Exit status is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.out.println("The user has granted location permission and opens the app.");
        // Granted before the activity is built, since MainActivity asks for this permission in its
        // onCreate.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup();

        System.out.println("The phone is at Librairie Saone Terreaux (45.7665, 4.8270), app in foreground:");
        ShadowLocationServices.deliver(45.7665, 4.8270);
        openNextScreen();

        System.out.println("The user goes home (app in background) and walks to Cafe Riviere Part-Dieu (45.7606, 4.8590):");
        // Main is paused and stopped first, so the next fix arrives with no activity resumed and
        // the test expects a notification rather than a screen.
        main.pause().stop();
        ShadowLocationServices.deliver(45.7606, 4.8590);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // get(0) below relies on this wait having seen at least one notification.
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("  notification: \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        // Robolectric records the activity the pending intent starts, and getNextStartedActivity
        // returns it.
        notification.contentIntent.send();
        System.out.println("  tapping it opens " + name(shadowOf(app).getNextStartedActivity()));
        main.restart().resume();

        System.out.println("Back in the app, the user scans the QR code of transmitter 204:");
        PelriviaConfig.getInstance().readQrCode("https://tags.pelrivia.example/qr/204/45.1885/5.7245/x");
        openNextScreen();

        System.out.println("Then the user taps the NFC tag of transmitter 203:");
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
                Uri.parse("https://tags.pelrivia.example/nfc/203/45.1885/5.7245/x"));
        PelriviaConfig.getInstance().readNfc(nfc);
        openNextScreen();
    }

    /** Waits for the screen the SDK starts, shows it as the system would, prints it, closes it. */
    private void openNextScreen() throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment keeps the one
        // found; the one-element array lets the lambda hand it out.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Throws ClassCastException if the started component is not an Activity.
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        main.pause();
        // setup runs create, start and resume; passing the intent lets the screen read its extras.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next[0]).setup();
        TextView title = screen.get().findViewById(R.id.title);
        System.out.println("  screen opened: " + type.getSimpleName() + ", title \"" + (title == null ? "" : title.getText()) + "\"");
        screen.get().onBackPressed();
        // Null unless the screen's back handling started another activity.
        Intent back = shadowOf(app).getNextStartedActivity();
        System.out.println("  back closes it" + (back == null ? "" : " and returns to " + name(back)));
        screen.pause().stop().destroy();
        main.resume();
    }

    private static String name(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is kept.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks about every 10 ms for up to 15 seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Robolectric runs main-thread work only when the looper is idled, so this lets posted
            // work change the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("nothing happened within 15 s");
    }
}
