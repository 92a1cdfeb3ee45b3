// Stand-in for the JTwitter client's tweet (see Twitter.java): only the members the app calls.
package winterwell.jtwitter;

import java.util.Date;

public class Status {
    public final String text;
    private final long id;
    private final Date createdAt;
    private final User user;

    Status(long id, Date createdAt, User user, String text) {
        this.id = id;
        this.createdAt = createdAt;
        this.user = user;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public User getUser() {
        return user;
    }
}
