// Stand-in for the JTwitter client and Twitter's search, which can't be had here. search reads
// the file named by the system property twitter.tweets (default stubs/tweets.tsv) at each call;
// a line: id TAB minutes ago TAB screen name TAB text.
package winterwell.jtwitter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Twitter {
    private int maxResults = 20;

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /** The tweets whose text or screen name holds a term of the query ("a OR b"), any case, newest first. */
    public List<Status> search(String query) throws IOException {
        List<Status> found = new ArrayList<Status>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("twitter.tweets", "stubs/tweets.tsv")), StandardCharsets.UTF_8)) {
            String[] field = line.split("\t", 4);
            // Other search syntax, such as quotes, a leading minus or from:, is matched here as
            // plain text, unlike Twitter's search, which reads these as operators.
            for (String term : query.toLowerCase().split(" or ")) {
                if (field.length == 4 && (field[2] + "\t" + field[3]).toLowerCase().contains(term)) {
                    Date createdAt = new Date(System.currentTimeMillis() - Long.parseLong(field[1]) * 60000);
                    found.add(new Status(Long.parseLong(field[0]), createdAt, new User(field[2]), field[3]));
                    break;
                }
            }
        }
        found.sort((a, b) -> b.getCreatedAt().compareTo(a.getCreatedAt()));
        return found.subList(0, Math.min(maxResults, found.size()));
    }
}
