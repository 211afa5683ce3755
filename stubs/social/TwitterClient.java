// Stand-in for the Twitter client (OAuth sign-in and status update), which is not rebuilt here: it
// signs nobody in and sends nothing. It takes the tweet, records it and answers success; without a
// consumer key it answers failure, as the service refuses an unknown app.
package social;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwitterClient {

    private static final List<String> posted = new CopyOnWriteArrayList<String>();

    private final String _consumerKey;

    public TwitterClient(String consumerKey) {
        _consumerKey = consumerKey;
    }

    /**
     * "Tweets" the text as the signed-in user's status.
     */
    public boolean updateStatus(String text) {
        if (_consumerKey == null || _consumerKey.length() == 0) return false;
        posted.add(text);
        return true;
    }

    /** The tweets posted so far, oldest first. */
    public static List<String> posted() {
        return new ArrayList<String>(posted);
    }
}
