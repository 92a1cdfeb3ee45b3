// Stand-in for the JTwitter client's user (see Twitter.java): only the members the app calls.
package winterwell.jtwitter;

public class User {
    private final String screenName;

    User(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }
}
