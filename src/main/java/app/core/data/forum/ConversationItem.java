package app.core.data.forum;

import java.util.Date;
import java.util.Map;

public class ConversationItem {
    public String conversationId;
    public String title;
    public String authorId;
    public Date time;
    /**
     * Participant details keyed by user id: "username" as bytes and "icon_url".
     */
    public Map<String, Object> participants;
}
