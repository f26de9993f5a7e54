/*
 * Keeps each forum module's signed-in user name, id and token in private shared preferences, under
 * keys prefixed by the module's moduleId so that modules never share a login. The selected topic
 * and the current conversation are plain fields that last only as long as this object.
 */
package app.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ConversationItem;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;

/**
 * The signed-in user of each forum module (name, id and token), kept across starts, and the
 * topic and conversation the user last opened.
 */
public class ForumSession {
    private final SharedPreferences store;
    public ForumItem selectedItem;
    public ConversationItem currentConversation;

    public ForumSession(Context context) {
        store = context.getSharedPreferences("forum_session", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        // Null until save has stored a name for this module.
        return store.getString(module.moduleId + ".userName", null);
    }

    public String getUserId(ForumModule module) {
        return store.getString(module.moduleId + ".userId", null);
    }

    public String getToken(ForumModule module) {
        return store.getString(module.moduleId + ".token", null);
    }

    /**
     * Writing all three values in one edit keeps them together; apply updates memory at once and
     * writes to disk later.
     */
    public void save(ForumModule module, String userName, String userId, String token) {
        store.edit().putString(module.moduleId + ".userName", userName).putString(module.moduleId + ".userId", userId)
                .putString(module.moduleId + ".token", token).apply();
    }
}
