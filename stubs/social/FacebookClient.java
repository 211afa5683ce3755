// Stand-in for the Facebook client (the Facebook SDK's sign-in and wall post), which is not rebuilt
// here: it signs nobody in and sends nothing. It takes the post, records it and answers success;
// without an app id it answers failure, as the service refuses an unknown app.
package social;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FacebookClient {

    private static final List<String> posted = new CopyOnWriteArrayList<String>();

    private final String _appId;

    public FacebookClient(String appId) {
        _appId = appId;
    }

    /**
     * "Posts" the attachment (the JSON the app composes) to the user's wall.
     */
    public boolean post(String attachment) {
        if (_appId == null || _appId.length() == 0) return false;
        posted.add(attachment);
        return true;
    }

    /** The attachments posted so far, oldest first. */
    public static List<String> posted() {
        return new ArrayList<String>(posted);
    }
}
