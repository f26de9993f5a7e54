/*
 * Holds one page of private conversations as ConversationItem rows.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationPage {
    public List<ConversationItem> conversations;
}
