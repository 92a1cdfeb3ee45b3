/*
 * Checks WallActivity end to end through Start.launch, which fills the app from the tweet file and
 * the local suggest server. Assertions read the views, the shown toasts, the Wall log tag and the
 * DAO, reached through SplashActivity's static field. Expected numbers follow from the contents of
 * stubs/tweets.tsv and stubs/suggest.txt.
 */
package de.dravevia.tvtroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.dravevia.android.tools.Tweet.Source;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WallActivityTest {
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String footer(WallActivity wall) {
        return ((TextView) wall.findViewById(R.id.footerLine)).getText().toString();
    }

    /**
     * One-hour window; "" matches only rows stored with an empty channel, while null would match
     * any.
     */
    private static int count(String channel, Source source) {
        return SplashActivity.dao.getLatestTweets(channel, source, 3600000).size();
    }

    @Test
    public void startShowsChannelsAndStoredTweetsOfArd() throws Exception {
        WallActivity wall = Start.launch();
        assertEquals(6, ((Spinner) wall.findViewById(R.id.channels_spinner)).getCount());
        assertEquals(7, ((ListView) wall.findViewById(R.id.listTweets)).getCount());
        // Besides the seven ARD rows, none of the cursors the activity manages may be closed after
        // launch.
        assertTrue(shadowOf(wall).getManagedCursors().stream().noneMatch(c -> c.isClosed()));
    }

    @Test
    public void pickingZdfShowsItsTweetsToastAndTrend() throws Exception {
        WallActivity wall = Start.launch();
        ((Spinner) wall.findViewById(R.id.channels_spinner)).setSelection(1);
        // The selection callback is posted, so the looper must idle before the toast and the list
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showedToast("New channel: ZDF, loading tweets..."));
        ListView list = wall.findViewById(R.id.listTweets);
        assertEquals(2, list.getCount());
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.textText).contains("#ZDF"));
        assertEquals("#mord trailing: mit aussicht, im orientexpress", footer(wall));
    }

    @Test
    public void cycleStoresNewLinesBySource() throws Exception {
        // An empty temporary file as the tweet source makes the first load find nothing, and since
        // the search rereads the file on each call, writing to it later feeds the next load.
        File tweets = File.createTempFile("tweets", ".tsv");
        System.setProperty("twitter.tweets", tweets.getPath());
        Start.launch();
        assertTrue(showedToast("No new tweets for channel ARD"));
        // Copies the usual tweet lines in, so the next load finds them all as new.
        Files.write(tweets.toPath(), Files.readAllBytes(new File("stubs/tweets.tsv").toPath()));
        Thread.sleep(9100); // a load within 9 s of the last one is skipped
        // Twenty seconds of looper time gives the activity's timed work room to load again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Cleared before the asserts, so a failing assert cannot leave the temporary path set for
        // later tests in the same JVM.
        System.clearProperty("twitter.tweets");
        assertTrue(showedToast("5 new tweets for channel ARD"));
        assertEquals(3, ShadowLog.getLogsForTag("Wall").stream().filter(l -> l.msg.startsWith("newA")).count());
        // STEERING tweets are looked up with an empty channel, hence "" rather than null.
        assertEquals(2, count("", Source.STEERING));
        assertEquals(4, count("ARD", Source.TWITTER));
        assertEquals(1, count("ARD", Source.TRENDING));
    }

    @Test
    public void trendIsToastedLabelledAndSearched() throws Exception {
        Start.launch();
        assertTrue(showedToast("Trending: krimi"));
        assertEquals("ARD Tatort #krimi", SplashActivity.spinnerArray[0]);
        assertEquals(3, count("ARD", Source.TRENDING));
    }

    @Test
    public void programsOnAirLabelChannelsAndFillTheFooter() throws Exception {
        WallActivity wall = Start.launch();
        assertEquals("ZDF Der Alte", SplashActivity.spinnerArray[1]);
        assertEquals("Tatort trailing: heute, münster", footer(wall));
    }

    @Test
    public void rowsShowRelativeTimeAndSourceInAlternatingColours() throws Exception {
        ListView list = Start.launch().findViewById(R.id.listTweets);
        View first = list.getAdapter().getView(0, null, list);
        // Matches both "1 minute ago" and "12 minutes ago".
        assertTrue(text(first, R.id.textCreatedAt).matches("\\d+ minutes? ago"));
        // Row 0 shows an empty source while row 3 shows TRENDING, so the source column is blank
        // for some sources.
        assertEquals("", text(first, R.id.textSource));
        assertEquals("TRENDING", text(list.getAdapter().getView(3, null, list), R.id.textSource));
        // Rows 0 and 1 must differ in background; the casts hold because setBackgroundColor gives
        // a ColorDrawable.
        assertNotEquals(((ColorDrawable) first.getBackground()).getColor(),
                ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
    }
}
