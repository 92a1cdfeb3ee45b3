/*
 * Holds one immutable tweet and two scans over lists of tweets that share the PROGRAM pattern,
 * which takes each hashtag with the text after it up to the next '#'. trending counts hashtags
 * across all tweets, skipping channel names taken from the spinner labels. channelProgram maps
 * each channel tag to the text after it, from STEERING tweets only.
 */
package de.dravevia.android.tools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A stored tweet; time in epoch milliseconds. */
public class Tweet {
    public enum Source { TWITTER, STEERING, TRENDING }

    // a hashtag, and the program that follows it up to the next one: "#ARD Tatort #ZDF Der Alte"
    private static final Pattern PROGRAM = Pattern.compile("#([\\p{L}\\p{N}_]+)([^#]*)");

    public final long id;
    public final long time;
    public final String lang;
    public final String channel;
    public final Source source;
    public final String user;
    public final String text;

    public Tweet(long id, long time, String lang, String channel, Source source, String user, String text) {
        this.id = id;
        this.time = time;
        this.lang = lang;
        this.channel = channel;
        this.source = source;
        this.user = user;
        this.text = text;
    }

    /** The most used hashtag, lower case, without '#'; channel names don't count. null when none. */
    public static String trending(List<Tweet> tweets, String[] spinnerArray) {
        Set<String> channels = new HashSet<String>();
        // Only the first word of each label counts, lower-cased, so "ARD Tatort #krimi" adds just
        // "ard"; a label with no space counts as a whole.
        for (String label : spinnerArray) channels.add(label.split(" ")[0].toLowerCase());
        Map<String, Integer> counts = new HashMap<String, Integer>();
        String best = null;
        for (Tweet tweet : tweets) {
            Matcher m = PROGRAM.matcher(tweet.text);
            while (m.find()) {
                // Tags are compared lower-cased, so #ARD and #ard are both skipped as channels,
                // and #Mord and #mord count together.
                String tag = m.group(1).toLowerCase();
                if (channels.contains(tag)) continue;
                int count = counts.merge(tag, 1, Integer::sum);
                // best changes only when a count strictly passes the leader's, so on a tie the tag
                // that reached that count first stays; with #a #b #b, best is a, then b at 2 over
                // 1.
                if (best == null || count > counts.get(best)) best = tag;
            }
        }
        return best;
    }

    /** Channel to program from the STEERING tweets, which come newest first: the newest wins. */
    public static Map<String, String> channelProgram(List<Tweet> tweets) {
        Map<String, String> programs = new HashMap<String, String>();
        for (Tweet tweet : tweets) {
            if (tweet.source != Source.STEERING) continue;
            Matcher m = PROGRAM.matcher(tweet.text);
            while (m.find()) {
                // putIfAbsent keeps the first program seen per tag, which is the newest only
                // because the list comes newest first. A tag followed straight by another, as in
                // "#ARD #ZDF Der Alte", has empty text and sets nothing for ARD. Keys keep the
                // tag's own case, unlike in trending.
                if (m.group(2).trim().length() > 0) programs.putIfAbsent(m.group(1), m.group(2).trim());
            }
        }
        return programs;
    }
}
