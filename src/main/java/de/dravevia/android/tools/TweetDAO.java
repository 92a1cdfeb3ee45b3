/*
 * Wraps one SQLite table of tweets in the app's private database; the constructor creates the
 * table if needed, so every other method relies on it. insert writes a Tweet, size and
 * selectChannel read one channel as a count and as a cursor for a list, and getLatestTweets
 * rebuilds Tweet objects for the scans in Tweet.
 */
package de.dravevia.android.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** The app's tweets: time in epoch milliseconds, source as its Source name. */
public class TweetDAO {
    private final SQLiteDatabase db;

    public TweetDAO(Context context) {
        db = context.openOrCreateDatabase("tweets.db", Context.MODE_PRIVATE, null);
        // insert's seven placeholders and getLatestTweets' indexes 0 to 6 rely on this column
        // order; _id holds the tweet id, the column name Android's CursorAdapter needs.
        db.execSQL("CREATE TABLE IF NOT EXISTS tweets (_id INTEGER PRIMARY KEY, time INTEGER, lang TEXT,"
                + " channel TEXT, source TEXT, user TEXT, txt TEXT)");
    }

    public void insert(Tweet tweet) {
        // OR IGNORE leaves a row whose _id already exists untouched, so a tweet fetched twice
        // keeps its first text.
        db.execSQL("INSERT OR IGNORE INTO tweets VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {
                tweet.id, tweet.time, tweet.lang, tweet.channel, tweet.source.name(), tweet.user, tweet.text });
    }

    public long size(String channel) {
        return DatabaseUtils.queryNumEntries(db, "tweets", "channel = ?", new String[] { channel });
    }

    public Cursor selectChannel(String channel) {
        // Newest first; the cursor stays open, and closing it is up to the caller.
        return db.query("tweets", new String[] { "_id", "time", "user", "source", "txt" },
                "channel = ?", new String[] { channel }, null, null, "time DESC");
    }

    /** Tweets newer than now less maxAgeMillis, newest first; a null channel or source matches any. */
    public List<Tweet> getLatestTweets(String channel, Tweet.Source source, long maxAgeMillis) {
        List<String> args = new ArrayList<String>();
        // The cutoff is now minus maxAgeMillis; with 3600000, a tweet 90 minutes old fails time >
        // cutoff.
        args.add(String.valueOf(System.currentTimeMillis() - maxAgeMillis));
        if (channel != null) args.add(channel);
        if (source != null) args.add(source.name());
        // Each optional filter adds its clause and its argument in the same order, so the
        // placeholders line up with args.
        Cursor c = db.query("tweets", null, "time > ?" + (channel != null ? " AND channel = ?" : "")
                + (source != null ? " AND source = ?" : ""), args.toArray(new String[0]), null, null, "time DESC");
        List<Tweet> tweets = new ArrayList<Tweet>();
        while (c.moveToNext()) {
            tweets.add(new Tweet(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3),
                    Tweet.Source.valueOf(c.getString(4)), c.getString(5), c.getString(6)));
        }
        c.close();
        return tweets;
    }
}
