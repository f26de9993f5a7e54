package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * What the app knows of one forum module: its address, the server's config, the forum tree and
 * the signed-in user's session.
 */
public class ForumModule {
    public long moduleId;
    public String forumUrl;
    public Map<String, Object> config;
    public List<Forum> forums;
    public String sessionToken;

    public boolean isLoggedIn() {
        return sessionToken != null;
    }

    /**
     * The server tracks read state per user, so rows without new posts can be dimmed.
     */
    public boolean isNewPostTrackingEnabled() {
        return config != null && Boolean.TRUE.equals(config.get("mark_read"));
    }

    public boolean isGuestSearchAllowed() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }
}
