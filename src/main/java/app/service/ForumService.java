package app.service;

import com.appyet.context.ApplicationContext;

import java.util.List;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;

/**
 * The forum client of every forum module.
 */
public class ForumService {
    public static class ServiceResult<T> {
        public boolean success;
        public String errorMessage;
        public T data;
    }

    public static class ActionResult {
        public boolean success;
        public String errorMessage;
    }

    private final ApplicationContext app;

    public ForumService(ApplicationContext app) {
        this.app = app;
    }

    private static UnsupportedOperationException later() {
        return new UnsupportedOperationException("Forum client: issue 5");
    }

    public ForumModule getForumModule(long moduleId) { throw later(); }
    public Forum getForum(long moduleId, String forumId) { throw later(); }
    public void loadForumModule(long moduleId) { throw later(); }
    public boolean isAuthenticated() { throw later(); }
    public void authenticate(String userName, String userId) { throw later(); }
    public void fetchConfig(long moduleId) { throw later(); }
    public void fetchForums(long moduleId) { throw later(); }
    public void syncForumModule(long moduleId) { throw later(); }
    public void resetCache(long moduleId) { throw later(); }
    public void resetState(long moduleId) { throw later(); }
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) { throw later(); }
    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) { throw later(); }
    public void clearSubscribed(long moduleId) { throw later(); }
    public void clearSubscribedCache(long moduleId) { throw later(); }
    public List<Forum> getSubscribedForums(long moduleId) { throw later(); }
    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) { throw later(); }
    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) { throw later(); }
    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) { throw later(); }
    public ServiceResult<List<Topic>> getStartedByUser(long moduleId, String userName, String userId) { throw later(); }
    public ServiceResult<List<Topic>> getRepliedByUser(long moduleId, String userName, String userId) { throw later(); }
    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) { throw later(); }
    public ActionResult subscribeTopic(long moduleId, String topicId) { throw later(); }
    public ActionResult unsubscribeTopic(long moduleId, String topicId) { throw later(); }
    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) { throw later(); }

    public static String buildShareUrl(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
        throw later();
    }
}
