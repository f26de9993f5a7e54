package app.core.data.forum;

import java.util.List;

public class ConversationPage {
    public int totalCount;
    public List<ConversationItem> conversations;
}
