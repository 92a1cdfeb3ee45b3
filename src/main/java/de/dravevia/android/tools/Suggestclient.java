/*
 * Runs one blocking HTTP request on a worker thread and turns the service's JSON answer into the
 * words that follow the topic in each suggestion. The worker fills a shared StringBuilder, and the
 * calling thread reads it only after join returns, which also makes the worker's writes visible to
 * it. Any failure empties the builder, so the result is then "".
 */
package de.dravevia.android.tools;

import android.util.Log;

import org.json.JSONArray;

import java.net.URLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Asks a search-suggest service (system property suggest.url) what is searched along with a topic. */
public class Suggestclient {
    /** What the suggestions add after the topic, as "heute, münster"; "" when none or on failure. */
    public static String trails(final String topic) {
        final StringBuilder trails = new StringBuilder();
        // the caller is the UI thread, which may not use the network
        Thread request = new Thread(() -> {
            String url = System.getProperty("suggest.url", "https://suggestqueries.google.com/complete/search?client=firefox");
            try {
                // The topic is URL-encoded as UTF-8 and joined with & or ?, depending on whether
                // the base URL already holds a query.
                URLConnection connection = new URL(url + (url.contains("?") ? "&q=" : "?q=") + URLEncoder.encode(topic, "UTF-8")).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                    // ["tatort",["tatort heute","tatort münster"]]
                    JSONArray suggestions = new JSONArray(in.useDelimiter("\\A").next()).getJSONArray(1);
                    for (int i = 0; i < suggestions.length(); i++) {
                        String suggestion = suggestions.getString(i);
                        // Suggestions that don't start with the topic, ignoring case, are skipped;
                        // for "tatort" and "Tatort Münster" the text after the topic's 6
                        // characters is "Münster".
                        if (!suggestion.toLowerCase().startsWith(topic.toLowerCase())) continue;
                        String trail = suggestion.substring(topic.length()).trim();
                        // An empty remainder, as when the suggestion is the topic itself, adds
                        // nothing, and ", " goes only between trails.
                        if (trail.length() > 0) trails.append(trails.length() > 0 ? ", " : "").append(trail);
                    }
                }
            } catch (Exception e) {
                Log.d("Suggest", "no suggestions for " + topic, e);
                // Trails appended before a failure are cleared, so any error gives "".
                trails.setLength(0);
            }
        });
        request.start();
        try {
            request.join(); // the timeouts end it
        } catch (InterruptedException e) {
            // An interrupted wait returns "" at once, while the worker goes on by itself.
            return "";
        }
        return trails.toString();
    }
}
