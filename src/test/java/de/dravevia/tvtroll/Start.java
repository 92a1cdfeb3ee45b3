/*
 * Drives the whole app inside Robolectric and serves as the launch helper for WallActivityTest.
 * launch starts a local suggest server unless a URL is already set, makes AsyncTask work run at
 * once, runs SplashActivity and builds the WallActivity it started. run then selects a channel,
 * lets time pass on both the real clock and the looper, and prints toasts, labels, rows and the
 * footer.
 */
package de.dravevia.tvtroll;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import suggest.SuggestServer;

/** The start, with Robolectric as the host: the app on -Dchannel for -Dseconds, then what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static WallActivity launch() throws Exception {
        // Starting the server sets suggest.url, so later launches in the same JVM reuse the first
        // server.
        if (System.getProperty("suggest.url") == null) SuggestServer.start("stubs/suggest.txt");
        // Runnable::run as the executor runs each AsyncTask's background work on the thread that
        // starts it, with no pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // WallActivity is built from the Intent SplashActivity actually started, taken from its
        // shadow; setup takes it through create, start and resume.
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Idling the main looper runs what start-up posted before the caller reads any view.
        shadowOf(Looper.getMainLooper()).idle();
        return wall;
    }

    @Test
    public void run() throws Exception {
        WallActivity wall = launch();
        Spinner spinner = wall.findViewById(R.id.channels_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Labels may have gained a program and a trend, so the channel is matched as the
            // label's first word; with the default, ARD is chosen.
            if ((spinner.getItemAtPosition(i) + " ").startsWith(System.getProperty("channel", "ARD") + " ")) spinner.setSelection(i);
        }
        for (int s = Integer.getInteger("seconds", 25); s > 0; s--) {
            // Each step sleeps one real second for the wall clock, then advances the looper by one
            // second so that timed callbacks fire.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read by reflection from the shadow's text field.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        System.out.println("spinner: " + String.join(", ", SplashActivity.spinnerArray));
        ListView list = wall.findViewById(R.id.listTweets);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built fresh by the adapter, with no view to reuse, and so get the same
            // binding and colour the list would show.
            View row = list.getAdapter().getView(i, null, list);
            String line = "row:";
            for (int id : new int[] { R.id.textCreatedAt, R.id.textUser, R.id.textSource, R.id.textText }) {
                line += " | " + ((TextView) row.findViewById(id)).getText();
            }
            System.out.println(line);
        }
        System.out.println("footer: " + ((TextView) wall.findViewById(R.id.footerLine)).getText());
    }
}
