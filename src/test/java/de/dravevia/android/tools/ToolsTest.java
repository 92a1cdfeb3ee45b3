/*
 * Unit tests for the tools package under Robolectric, which supplies the Android context the DAO
 * needs. Tweets get times relative to now, so the age filters hold whatever the clock shows. The
 * tests cover hashtag counting, program mapping, DAO storage and filtering, and the suggest
 * client's failure path.
 */
package de.dravevia.android.tools;

import static de.dravevia.android.tools.Tweet.Source.STEERING;
import static de.dravevia.android.tools.Tweet.Source.TRENDING;
import static de.dravevia.android.tools.Tweet.Source.TWITTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * Only the first words, ARD and ZDF, count as channels for trending; the #krimi inside the
     * label is not excluded.
     */
    private static final String[] CHANNELS = { "ARD Tatort #krimi", "ZDF" };

    private static Tweet tweet(long id, long minutesAgo, String channel, Tweet.Source source, String text) {
        return new Tweet(id, System.currentTimeMillis() - minutesAgo * 60000, "de", channel, source, "user", text);
    }

    @Test
    public void trendingSkipsChannelNamesInAnyCase() {
        // #ARD and #ard are skipped as channels and so is #zdf, mord counts 2 (#Mord, #mord) and
        // krimi counts 1, so mord wins.
        assertEquals("mord", Tweet.trending(Arrays.asList(tweet(1, 0, "ARD", TWITTER, "#ARD #ard #Mord"),
                tweet(2, 0, "ARD", TWITTER, "#zdf #krimi #mord")), CHANNELS));
        // Both tags are channel names in some case, so no tag is left and the result is null.
        assertNull(Tweet.trending(Arrays.asList(tweet(1, 0, "ARD", TWITTER, "#Ard und #ZDF")), CHANNELS));
    }

    @Test
    public void channelProgramTakesTheNewestSteeringTweet() {
        // Tweet 1 is not STEERING. Tweet 2 comes before tweet 3, so ARD is Tatort, and RTL comes
        // only from tweet 3. The TreeMap sorts the keys into a fixed string.
        assertEquals("{ARD=Tatort, RTL=Punkt 12, ZDF=Der Alte}", new TreeMap<>(Tweet.channelProgram(Arrays.asList(
                tweet(1, 1, "ARD", TWITTER, "#ARD Falsch"),
                tweet(2, 2, "", STEERING, "Jetzt: #ARD Tatort #ZDF Der Alte"),
                tweet(3, 50, "", STEERING, "#ARD Tagesschau #RTL Punkt 12")))).toString());
        assertEquals(0, Tweet.channelProgram(Collections.<Tweet>emptyList()).size());
    }

    @Test
    public void daoStoresAnIdOnceAndFiltersByAgeChannelAndSource() {
        TweetDAO dao = new TweetDAO(RuntimeEnvironment.getApplication());
        dao.insert(tweet(1, 1, "ARD", TWITTER, "first"));
        // Same id, so this row is ignored and the text stays "first".
        dao.insert(tweet(1, 1, "ARD", TWITTER, "again"));
        dao.insert(tweet(2, 3, "ARD", TRENDING, "trend"));
        dao.insert(tweet(3, 2, "ZDF", TWITTER, "zdf"));
        dao.insert(tweet(4, 90, "ARD", TWITTER, "old"));
        // Ids 1, 2 and 4 are ARD, and size ignores age.
        assertEquals(3, dao.size("ARD"));
        // The 90-minute tweet is past the hour and id 2 is TRENDING, which leaves only id 1.
        List<Tweet> ard = dao.getLatestTweets("ARD", TWITTER, 3600000);
        assertEquals("1 first", ard.size() + " " + ard.get(0).text);
        List<Tweet> all = dao.getLatestTweets(null, null, 3600000);
        // Newest first: id 1 at 1 minute, id 3 at 2 minutes, id 2 at 3 minutes; id 4 is too old.
        assertEquals("3: 1 3 2", all.size() + ": " + all.get(0).id + " " + all.get(1).id + " " + all.get(2).id);
    }

    @Test
    public void trailsIsEmptyWhenTheServiceCannotBeReached() {
        // Points the client at a loopback port where the test expects no server, so the catch path
        // must give "".
        System.setProperty("suggest.url", "http://localhost:1/");
        assertEquals("", Suggestclient.trails("tatort"));
        System.clearProperty("suggest.url");
    }
}
