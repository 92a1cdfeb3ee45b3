/*
 * Shows a tweet wall for the selected TV channel from the local store and keeps it filled by
 * searching Twitter on a self-adjusting timer. A Handler reposts cycleThread, which starts a
 * LoadTask every cycletime milliseconds. The task searches and inserts tweets in the background.
 * Its UI-thread step then refreshes the list, shows toasts, retunes cycletime and fetchCount, and
 * updates the trending footer and the spinner labels. Fields such as selectedChannel,
 * trendingTopic, trailingTopic, loadTaskLastExecuted and fetchCount are shared between the UI
 * thread and the background step. The store, the Twitter client and the channel list come from
 * static members of SplashActivity.
 */
package de.dravevia.tvtroll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.dravevia.android.tools.AlternatingRowColorCursorAdapter;
import de.dravevia.android.tools.Suggestclient;
import de.dravevia.android.tools.Tweet;

import java.util.List;
import java.util.Map;

import winterwell.jtwitter.User;

@SuppressLint("DefaultLocale")
public class WallActivity extends Activity {
    public static final String TAG = "Wall";
    private static final int FIRST_FETCH = 60;
    private static final int SECOND_FETCH = 20;
    private static final long CYCLETIME_STEP = 5000; // increase/decrease update cycle by this amount
    private static final long CYCLETIME_START = 20000; // initial update cycle
    private static final long MAX_CYCLETIME = 60000; // largest possible update cycle
    private static final long MIN_CYCLETIME = 10000; // smallest possible update cycle
    /**
     * Maps by position onto TO, so "time" fills textCreatedAt and "txt" fills textText; the two
     * arrays must stay the same length and order.
     */
    private static final String[] FROM = { "time", "user", "source", "txt" };
    private static final int[] TO = { R.id.textCreatedAt, R.id.textUser, R.id.textSource, R.id.textText };
    
    // converts the timestamp to a relative time and hides the "TWITTER" source
    static final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
            // Returning true tells the adapter this view is already bound; returning false lets
            // the default text binding fill the user and text columns.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.textCreatedAt) {
                    long timestamp = cursor.getLong(columnIndex);
                    CharSequence relTime = DateUtils.getRelativeTimeSpanString(timestamp);
                    TextView tview = (TextView) view;
                    tview.setText(relTime);
                    return true;
                } else if (view.getId() == R.id.textSource) {
                    String source = cursor.getString(columnIndex);
                    TextView tview = (TextView) view;
                    // hide source if it is just "TWITTER"
                    if ("TWITTER".equals(source)) source = "";
                    tview.setText(source);
                    return true;
                } else return false;
            }
        };
    private TextView footline;
    private ListView listTimeline;
    private Cursor cursor;
    private SimpleCursorAdapter adapter;
    private Spinner spinner;
    private ArrayAdapter<String> spinnerArrayAdapter;

    private Handler cycleHandler;
    private String selectedChannel = "ARD";
    private boolean paused = false;
    private boolean destroyed = false;
    /**
     * Number of results requested by the next search; FIRST_FETCH after creation or a channel
     * change, later between SECOND_FETCH and twice the last arrival count.
     */
    private int fetchCount = FIRST_FETCH;
    private long cycletime = CYCLETIME_START; // milliseconds; 20 seconds
    private long lastSuccessToastTime = 0;
    private String trendingTopic = "";
    private String trailingTopic = "";
    /**
     * Start time of the last real search; 0 means none yet, so the 9-second throttle in LoadTask
     * lets the next load run.
     */
    private long loadTaskLastExecuted = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall);
        spinner = findViewById(R.id.channels_spinner);
        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SplashActivity.spinnerArray);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new SpinnerListener());
        
        // start the update cycle
        fetchCount = FIRST_FETCH;
        cycleHandler = new Handler();
        // onResume follows onCreate and replaces this post, so only one cycle chain is active.
        cycleHandler.postDelayed(cycleThread, cycletime);
        paused = false;
        
        footline = findViewById(R.id.footerLine);
        // The cursor field is still null here, so the list stays empty until refresh supplies a
        // channel cursor.
        adapter = new AlternatingRowColorCursorAdapter(this, R.layout.row, cursor, FROM, TO);
        adapter.setViewBinder(VIEW_BINDER);
        listTimeline = findViewById(R.id.listTweets);
        listTimeline.setAdapter(adapter);
    }


	private void refresh() {
		Cursor cursor = SplashActivity.dao.selectChannel(selectedChannel);
		startManagingCursor(cursor);
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)listTimeline.getAdapter();
		// Releasing the old cursor from activity management first keeps the activity from later
		// requerying or closing a cursor the adapter has already closed.
		stopManagingCursor(adapter.getCursor()); // changeCursor closes it
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting this flag stops cycleThread from posting itself again.
		destroyed = true;
		this.finish();
	}

	
	/**
	 * The task runs asynchronously, so the repost uses the cycletime from before this run's
	 * result; a change made in onPostExecute applies to the cycle after next. While paused nothing
	 * is reposted, and onResume restarts the chain.
	 */
	private final Runnable cycleThread = new Runnable() {
	    public void run() {
	    	if (!paused) {
	    		(new LoadTask()).execute();
	    		if (!destroyed) cycleHandler.postDelayed(cycleThread, cycletime);
	    	}
	    }
	};

	private class SpinnerListener implements AdapterView.OnItemSelectedListener {
		@Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        selectedChannel = parent.getItemAtPosition(pos).toString();
	        // strip away remainings of trendings
	        int p = selectedChannel.indexOf(' ');
	        if (p > 0) selectedChannel = selectedChannel.substring(0,p);
	        refresh();
	        Toast.makeText(WallActivity.this, getString(R.string.new_channel) + ": " + selectedChannel + ", " + getString(R.string.loading_tweets) + "...", Toast.LENGTH_LONG).show();
			footline.setText("");
			trailingTopic = "";
			fetchCount = FIRST_FETCH;
			// Clearing the timestamp lets the load below pass the 9-second throttle, so the new
			// channel loads at once.
			loadTaskLastExecuted = 0;
			(new LoadTask()).execute();
		}
		@Override public void onNothingSelected(AdapterView<?> parent) {
	        // An empty channel makes doInBackground skip the search and report 0 arrivals.
	        selectedChannel = "";
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		refresh();
		(new LoadTask()).execute(); // fetch and display immediately, to refresh this page
		// Removing pending callbacks before posting prevents two cycle chains after pause and
		// resume.
		cycleHandler.removeCallbacks(cycleThread);
		cycleHandler.postDelayed(cycleThread, cycletime);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_wall, menu);
		return true;
	}

    @SuppressLint("DefaultLocale")
	private class LoadTask extends AsyncTask<Void, Void, Integer> {
    	long processingTime = 0;
    	String channelLoad = "";
    	String newTrending = "";
    	String newTrailing = "";
    	Map<String, String> channelProgram = null;
    	boolean executionDenied = false;
    	
        @Override protected Integer doInBackground(Void... params) {
        	// Snapshots of shared state, so onPostExecute reports on the channel this task
        	// searched even if the user switches meanwhile.
        	channelLoad = selectedChannel;
        	newTrending = trendingTopic;
        	newTrailing = trailingTopic;
        	// A load within 9 seconds of the last search returns 0 and is flagged, which
        	// suppresses the "no new tweets" toast.
        	if (System.currentTimeMillis() - loadTaskLastExecuted < 9000) {
        		 executionDenied = true;
        		 return 0; // do not allow to change channels too much;
        	}
        	if (channelLoad.length() > 0) {
            	if (System.currentTimeMillis() - loadTaskLastExecuted > 9000) {
        			loadTaskLastExecuted = System.currentTimeMillis(); 
        			// find the trending topic
                	newTrending = Tweet.trending(SplashActivity.dao.getLatestTweets(channelLoad, Tweet.Source.TWITTER, 1000 * 60 * 30), SplashActivity.spinnerArray);
                	// For example, channel "ARD" with trending "topic" gives "#ARD OR JetztimTV OR
                	// #topic".
                	String searchString = "#" + channelLoad + " OR JetztimTV" + ((newTrending == null || newTrending.length() == 0) ? "" : " OR #" + newTrending);
                	Log.d(TAG, "searchString = " + searchString);
        			try {
        				long timeStart = System.currentTimeMillis();
        				SplashActivity.twitter.setMaxResults(fetchCount);
        				// Lowered right after use, so the next search asks for 20 unless
        				// onPostExecute raises it.
        				fetchCount = SECOND_FETCH;
        				List<winterwell.jtwitter.Status> tweets = SplashActivity.twitter.search(searchString);
    	    			Log.d(TAG, "tweets = " + tweets.size());
    	    			long sizeBefore = SplashActivity.dao.size(channelLoad);
    	    			processingTime = System.currentTimeMillis() - timeStart;
    	    			// Capped so the cycletime formulas, which double processingTime, cannot be
    	    			// pushed past their own bounds by one slow search.
    	    			if (processingTime > MAX_CYCLETIME) processingTime = MAX_CYCLETIME;
        				String searchedTag = "#" + channelLoad.toLowerCase();
        				for (winterwell.jtwitter.Status tweet: tweets) {
        					User user = tweet.getUser();
        				    String lowtext = tweet.text.toLowerCase();
        					Tweet.Source tweetSource;
        					// Tweets from jetztimtv count as STEERING and are stored without a
        					// channel; tweets naming the channel hashtag count as TWITTER; the
        					// rest matched only through JetztimTV or the trending tag count as
        					// TRENDING.
        					if (user.getScreenName().equals("jetztimtv")) {
        						tweetSource = Tweet.Source.STEERING;
        					} else if (lowtext.contains(searchedTag)) {
            					tweetSource = Tweet.Source.TWITTER;
        					} else {
        						tweetSource = Tweet.Source.TRENDING;
        					}
        					SplashActivity.dao.insert(new Tweet(
        							tweet.getId(),
        							tweet.getCreatedAt().getTime(),
        							"de",
        							(tweetSource == Tweet.Source.STEERING) ? "" : channelLoad,
        							tweetSource,
        							user.getScreenName(),
	            					tweet.text));
        				}
        				// New arrivals are the growth of the stored channel size, not
        				// tweets.size(), so tweets the store did not add are not counted.
        				return (int) (SplashActivity.dao.size(channelLoad) - sizeBefore);
    	    		} catch (Throwable e) {
    	    			// Any failure, errors included, falls through to return 0, which
    	    			// onPostExecute treats as no new tweets and so lengthens the cycle.
    	    			Log.d(TAG, "error = " + e.getMessage(), e);
    	    		}
            	}
        	}
			return 0;
        }
        @Override protected void onProgressUpdate(Void... progress) {
        }
        @Override protected void onPostExecute(Integer newArrivals) {
        	Log.d(TAG, "newArrivals = " + newArrivals);
			if (newArrivals.intValue() > 0) {
				Toast.makeText(WallActivity.this, ((newArrivals.intValue() == 1) ?
						(getString(R.string.one_new_tweet_for_channel) + " " + channelLoad) :
							(String.valueOf(newArrivals.intValue()) + " " + getString(R.string.new_tweets_for_channel) + " " + channelLoad)),
						Toast.LENGTH_SHORT).show();
				lastSuccessToastTime = System.currentTimeMillis();
			} else {
				// The "no new tweets" toast appears only if no success toast was shown in the last
				// 20 seconds and the load was not throttled.
				if ((System.currentTimeMillis() - lastSuccessToastTime > 20000) && !executionDenied) Toast.makeText(WallActivity.this, getString(R.string.no_new_tweet_for_channel) + " " + channelLoad, Toast.LENGTH_SHORT).show();
			}
			// update the list
			if (newArrivals.intValue() > 0) {
				refresh();
	            // For example, 15 arrivals ask for 30 results next time; 3 arrivals still ask for
	            // SECOND_FETCH (20).
	            fetchCount = Math.max(SECOND_FETCH, newArrivals.intValue() * 2);
	            // Speeds up on arrivals: with cycletime 20000 and processingTime 1500, max(13333,
	            // max(10000, 3000)) = 13333 ms.
	            cycletime = Math.max((cycletime * 2 / 3), Math.max(MIN_CYCLETIME, processingTime * 2));
	            Log.d(TAG, "cycletime = " + cycletime);
			} else {
	            // Slows down without arrivals: 20000 becomes max(25000, 3000) = 25000 ms, never
	            // above 60000.
	            cycletime = Math.min(Math.max(cycletime + CYCLETIME_STEP, processingTime * 2), MAX_CYCLETIME);
	            Log.d(TAG, "cycletime = " + cycletime);
			}
			// check if there is a new trending topic
			boolean useNewTrending = (newTrending != null) && (!newTrending.equals(trendingTopic));
			if (!useNewTrending) {
	        	newTrending = Tweet.trending(SplashActivity.dao.getLatestTweets(channelLoad, Tweet.Source.TWITTER, 1000 * 60 * 30), SplashActivity.spinnerArray);
				useNewTrending = (newTrending != null) && (!newTrending.equals(trendingTopic));
			}
			// check if there is a new program topic
        	channelProgram = Tweet.channelProgram(SplashActivity.dao.getLatestTweets(null, null, 1000 * 60 * 120));
			if (useNewTrending) {
				Toast.makeText(WallActivity.this, getString(R.string.trending) + ": " + newTrending, Toast.LENGTH_SHORT).show();
				newTrailing = Suggestclient.trails(newTrending);
				footline.setText(newTrailing.length() == 0 ? "" : ("#" + newTrending) + " " + getString(R.string.trailing) + ": " + newTrailing);
				trendingTopic = newTrending;
				trailingTopic = newTrailing;
			} else {
				String program = channelProgram.get(channelLoad);
				// The program only supplies a trail while none is set, so a trail from a trending
				// topic is not overwritten.
				if ((program != null) && (program.length() > 0) && ((trailingTopic == null) || (trailingTopic.length() == 0))) {
					// set the trailing topic to program
					newTrailing = Suggestclient.trails(program);
					footline.setText(newTrailing.length() == 0 ? "" : program + " " + getString(R.string.trailing) + ": " + newTrailing);
					trailingTopic = newTrailing;
				}
			}
			// update spinner
			if ((channelProgram != null) && (channelProgram.size() > 0)) {
				for (Map.Entry<String,String> x: channelProgram.entrySet()) {
					String oldVal = SplashActivity.getSpinner(x.getKey());
					// Labels that already start with the program keep any hashtag appended to
					// them.
					if ((oldVal != null) && (oldVal.startsWith(x.getValue()))) continue;
					SplashActivity.setSpinner(x.getKey(), x.getValue());
				}
				// get the new trending for this channel and set that to the channel item
				String program = channelProgram.get(channelLoad);
				if (useNewTrending) {
					if ((program != null) && (program.length() > 0)) {
						// The channel's label gains the current trending hashtag, e.g. "program
						// #topic", which SpinnerListener strips again on selection.
						SplashActivity.setSpinner(channelLoad, program + " #" + trendingTopic);
					} else {
						SplashActivity.setSpinner(channelLoad,          "#" + trendingTopic);
					}
				}
				spinnerArrayAdapter.notifyDataSetChanged();
			} else {
				if (useNewTrending) SplashActivity.setSpinner(channelLoad, "#" + trendingTopic);
			}
        }
    }
}
