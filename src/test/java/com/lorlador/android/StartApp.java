/*
 * Drives the launch the way the system would. The splash activity is built with the server URL
 * already stored, and the main looper runs until the splash asks for another activity. That
 * intent's target class is then built and set up with the same intent. Afterwards the visible
 * texts of that screen are printed, and a server started here is stopped.
 */
package com.lorlador.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlador.android.activities.SplashScreenActivity;
import com.lorlador.stubserver.LorladorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does, in Robolectric, against the replacement server (the one
 * at -Dlorlador.server=URL, else one started here), and prints what the first screen holds.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // When the property is unset, a server is started here and kept so it can be stopped at
        // the end.
        String url = System.getProperty("lorlador.server");
        LorladorServer server = null;
        if (url == null) {
            server = TestSupport.startServer();
            url = server.baseUrl();
        }
        // Stored before the splash is built, so the app reads this URL when it starts.
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setServerUrl(url);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Unlike peek, this takes the intent off the queue.
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(screen, next).setup().get();
        // A condition that holds at once still idles the main looper once after the check, letting
        // the new screen's queued work finish.
        TestSupport.waitFor(() -> true);
        System.out.println("Server: " + url);
        System.out.println("First screen: " + screen.getSimpleName());
        print(first.getWindow().getDecorView(), "  ");
        if (server != null) {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // A view that is gone or invisible hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so they print as well; empty text is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Children keep the same indent, so the output is a flat list in depth-first order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
