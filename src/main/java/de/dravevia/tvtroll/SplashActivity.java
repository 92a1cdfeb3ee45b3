/*
 * Sets up the state the rest of the app reads through static fields (the DAO, the Twitter client
 * and the channel labels), then starts WallActivity and finishes itself. The label helpers find a
 * channel by the first word of its label and read or rewrite the text after it; they need onCreate
 * to have run first.
 */
package de.dravevia.tvtroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.dravevia.android.tools.TweetDAO;

import winterwell.jtwitter.Twitter;

/** The launcher: opens the tweet database and the Twitter client, fills the channels, opens the wall. */
public class SplashActivity extends Activity {
    public static TweetDAO dao;
    public static Twitter twitter;
    // "channel", or "channel program #trending" once known
    public static String[] spinnerArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dao = new TweetDAO(this);
        twitter = new Twitter();
        spinnerArray = new String[] { "ARD", "ZDF", "RTL", "SAT1", "PRO7", "VOX" };
        startActivity(new Intent(this, WallActivity.class));
        finish();
    }

    private static int indexOf(String channel) {
        for (int i = 0; i < spinnerArray.length; i++) {
            // The space appended on both sides matches whole first words only: "ARD" finds "ARD
            // Tatort" but not "ARDX".
            if ((spinnerArray[i] + " ").startsWith(channel + " ")) return i;
        }
        return -1;
    }

    /** The label's text after the channel name; null for an unknown channel. */
    public static String getSpinner(String channel) {
        int i = indexOf(channel);
        // For "ARD Tatort #krimi" this gives "Tatort #krimi", and for a bare "ZDF" it gives "".
        return i < 0 ? null : (spinnerArray[i] + " ").substring(channel.length() + 1).trim();
    }

    public static void setSpinner(String channel, String text) {
        int i = indexOf(channel);
        // An unknown channel changes nothing; a found label is rebuilt from the channel as passed
        // plus the new text.
        if (i >= 0) spinnerArray[i] = channel + " " + text;
    }
}
