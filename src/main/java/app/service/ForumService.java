/*
 * Every remote request goes through call, which builds an XML-RPC client for the module's
 * forumUrl, loading that address from the stored module on first use, and calls forum.<method>.
 * Answers come back as maps that the static helpers turn into Topic, Forum, ConversationItem and
 * result objects. Per-module state lives in ForumModule objects created on demand by
 * getForumModule. Subscribed forums and paged subscribed topics are cached in maps until signIn, a
 * subscribe change or resetCache clears them. authenticated and userName are shared by all
 * modules. Page ranges are sent as inclusive start and end indexes.
 */
package app.service;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;

/**
 * The forum client of every forum module: XML-RPC calls over HTTP to the forum at the address in
 * the module's JsonData. It keeps each module's forum tree and subscriptions until they are reset,
 * and acts for the signed-in user with the session token stored for the module.
 */
public class ForumService {
    public static class ActionResult {
        public boolean success;
        public String errorMessage;
    }

    public static class ServiceResult<T> extends ActionResult {
        public T data;
    }

    private final ApplicationContext app;
    /**
     * One ForumModule per module id, created on first request and never removed; resetCache and
     * resetState clear its fields instead.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    private final Map<Long, List<Forum>> subscribedForums = new HashMap<>();
    /**
     * Module id, then page number, then that page's topics.
     */
    private final Map<Long, Map<Integer, List<Topic>>> subscribedTopics = new HashMap<>();
    /**
     * One flag for the whole service rather than per module; resetState on any module clears it.
     */
    private boolean authenticated;
    private String userName;

    public ForumService(ApplicationContext app) {
        this.app = app;
    }

    /**
     * Synchronized so that concurrent callers asking for the same id get the same object.
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            modules.put(moduleId, module);
        }
        return module;
    }

    /**
     * Scans the cached list from get_forum. Returns null when that list has not been fetched or
     * holds no forum with this id.
     */
    public Forum getForum(long moduleId, String forumId) {
        List<Forum> forums = getForumModule(moduleId).forums;
        if (forums != null) {
            for (Forum forum : forums) if (forum.id.equals(forumId)) return forum;
        }
        return null;
    }

    /**
     * The module's forum address, and the session stored for it.
     */
    public void loadForumModule(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        Module stored = app.db.getModule(moduleId);
        // JsonData must be a JSON object with a url string. That value, passed through resolveUrl,
        // is where call sends requests.
        module.forumUrl = app.resolveUrl(JsonParser.parseString(stored.getJsonData()).getAsJsonObject().get("url").getAsString());
        // May be null when no session is stored; token() then sends an empty string.
        module.sessionToken = app.forumSession.getToken(module);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Acts for the given user from now on; null for a guest.
     */
    public void authenticate(String userName, String userId) {
        this.userName = userName;
        authenticated = true;
    }

    public void fetchConfig(long moduleId) throws Exception {
        getForumModule(moduleId).config = call(moduleId, "get_config");
    }

    public void fetchForums(long moduleId) throws Exception {
        getForumModule(moduleId).forums = forums(call(moduleId, "get_forum", token(moduleId)));
    }

    /**
     * Brings the module up to date with the signed-in user: the server's config and the stored
     * session.
     */
    public void syncForumModule(long moduleId) throws Exception {
        ForumModule module = getForumModule(moduleId);
        if (module.config == null) fetchConfig(moduleId);
        // The stored token replaces the module's only when the stored session belongs to the user
        // the client acts for. While userName is null, nothing changes.
        if (userName != null && userName.equals(app.forumSession.getUserName(module)))
            module.sessionToken = app.forumSession.getToken(module);
    }

    /**
     * Drops the forum tree and subscriptions kept for the module.
     */
    public void resetCache(long moduleId) {
        getForumModule(moduleId).forums = null;
        clearSubscribed(moduleId);
        clearSubscribedCache(moduleId);
    }

    /**
     * Drops the server's config, so that it is asked for again, and who the client acts for.
     */
    public void resetState(long moduleId) {
        getForumModule(moduleId).config = null;
        // config is cleared for this module only, but the authenticated flag is cleared for every
        // module.
        authenticated = false;
    }

    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // For page 2 with pageSize 20, the request asks for topics 40 through 59.
        return topics(call(moduleId, "get_topic", forumId, page * pageSize, last(page, pageSize), mode, token(moduleId)));
    }

    public synchronized List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        // A cached page number is answered without a request. The returned copy lets callers
        // change their list without touching the cache.
        Map<Integer, List<Topic>> pages = subscribedTopics.computeIfAbsent(moduleId, id -> new HashMap<>());
        if (!pages.containsKey(page))
            pages.put(page, topics(call(moduleId, "get_subscribed_topic", page * pageSize, last(page, pageSize), token(moduleId))));
        return new ArrayList<>(pages.get(page));
    }

    public synchronized void clearSubscribed(long moduleId) {
        subscribedForums.remove(moduleId);
    }

    public synchronized void clearSubscribedCache(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public synchronized List<Forum> getSubscribedForums(long moduleId) throws Exception {
        if (!subscribedForums.containsKey(moduleId))
            subscribedForums.put(moduleId, forums(call(moduleId, "get_subscribed_forum", token(moduleId))));
        // Returns the cached list itself, not a copy.
        return subscribedForums.get(moduleId);
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // Sent without the session token. The user name goes as UTF-8 bytes and a null user id as
        // an empty string.
        return topics(call(moduleId, "get_participated_topic", bytes(userName), page * pageSize, last(page, pageSize), orEmpty(userId)));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(moduleId, "get_unread_topic", page * pageSize, last(page, pageSize), token(moduleId)));
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(moduleId, "get_latest_topic", page * pageSize, last(page, pageSize), token(moduleId)));
    }

    public ServiceResult<List<Topic>> getStartedByUser(long moduleId, String userName, String userId) throws Exception {
        // No paging and no token are sent. A failure comes back in the result instead of being
        // thrown.
        return topicResult(call(moduleId, "get_user_topic", bytes(userName), orEmpty(userId)));
    }

    public ServiceResult<List<Topic>> getRepliedByUser(long moduleId, String userName, String userId) throws Exception {
        return topicResult(call(moduleId, "get_user_reply_post", bytes(userName), orEmpty(userId)));
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(call(moduleId, "search_topic", bytes(query), page * pageSize, last(page, pageSize), token(moduleId)));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        // The cache is cleared before the request, so the next subscribed-topics read fetches
        // again even if this call fails.
        clearSubscribedCache(moduleId);
        return result(new ActionResult(), call(moduleId, "subscribe_topic", topicId, token(moduleId)));
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        clearSubscribedCache(moduleId);
        return result(new ActionResult(), call(moduleId, "unsubscribe_topic", topicId, token(moduleId)));
    }

    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // A successful answer must carry a list array, because the loop below casts it.
        Map<String, Object> answer = call(moduleId, "get_conversations", page * pageSize, last(page, pageSize), token(moduleId));
        ServiceResult<ConversationPage> result = result(new ServiceResult<>(), answer);
        if (result.success) {
            result.data = new ConversationPage();
            result.data.conversations = new ArrayList<>();
            for (Object entry : (Object[]) answer.get("list")) {
                Map<String, Object> c = (Map<String, Object>) entry;
                ConversationItem item = new ConversationItem();
                item.conversationId = (String) c.get("conv_id");
                item.title = text(c.get("conv_subject"));
                item.authorId = (String) c.get("last_user_id");
                item.time = (Date) c.get("last_conv_time");
                item.participants = (Map<String, Object>) c.get("participants");
                result.data.conversations.add(item);
            }
        }
        return result;
    }

    /**
     * Signs the user in and keeps the session for the module, across starts.
     */
    public ActionResult signIn(long moduleId, String name, String password) throws Exception {
        if (getForumModule(moduleId).forumUrl == null) loadForumModule(moduleId);
        Map<String, Object> answer = call(moduleId, "login", bytes(name), bytes(password));
        ActionResult result = result(new ActionResult(), answer);
        if (result.success) {
            ForumModule module = getForumModule(moduleId);
            // user_name may arrive as bytes, so text decodes it; user_id is read as a string.
            String userName = text(answer.get("user_name")), userId = (String) answer.get("user_id");
            module.sessionToken = (String) answer.get("token");
            // Saved through forumSession so that loadForumModule and syncForumModule can restore
            // the token on later starts.
            app.forumSession.save(module, userName, userId, module.sessionToken);
            authenticate(userName, userId);
            // Subscriptions cached for the previous user are dropped.
            clearSubscribed(moduleId);
            clearSubscribedCache(moduleId);
        }
        return result;
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return result(new ActionResult(), call(moduleId, "new_topic", forumId, bytes(subject), bytes(body), token(moduleId)));
    }

    public ActionResult newConversation(long moduleId, List<String> recipients, String subject, String body) throws Exception {
        Object[] names = new Object[recipients.size()];
        // Each recipient name goes into the array parameter as UTF-8 bytes.
        for (int i = 0; i < names.length; i++) names[i] = bytes(recipients.get(i));
        return result(new ActionResult(), call(moduleId, "new_conversation", names, bytes(subject), bytes(body), token(moduleId)));
    }

    /**
     * A topic's page on the forum's web site.
     */
    public static String buildShareUrl(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
        // With announcement false, topicId "12" and forumId "3", the path "topic/12?forum=3" is
        // resolved against forumUrl.
        return ApplicationContext.resolve(module.forumUrl, (announcement ? "announcement/" : "topic/") + topicId + "?forum=" + forumId);
    }

    private Map<String, Object> call(long moduleId, String method, Object... params) throws Exception {
        ForumModule module = getForumModule(moduleId);
        if (module.forumUrl == null) loadForumModule(moduleId);
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // A new client is built for each call, sending UTF-8 to the module's current address.
        config.setServerURL(new URL(module.forumUrl));
        config.setEncoding("UTF-8");
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The method name gets the "forum." prefix, and the answer must be a struct, because it is
        // cast to a map.
        return (Map<String, Object>) client.execute("forum." + method, params);
    }

    private String token(long moduleId) {
        // Requests made without a session send an empty string as the token.
        return orEmpty(getForumModule(moduleId).sessionToken);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static int last(int page, int pageSize) {
        // The end index is inclusive: page 0 with size 20 gives 0 through 19.
        return page * pageSize + pageSize - 1;
    }

    /**
     * The server's verdict on a call: it failed only where it says result false, with its message.
     */
    private static <R extends ActionResult> R result(R result, Map<String, Object> answer) {
        // Only Boolean.FALSE counts as failure, so an answer with no result field succeeds.
        // errorMessage stays null when there is no result_text.
        result.success = !Boolean.FALSE.equals(answer.get("result"));
        result.errorMessage = text(answer.get("result_text"));
        return result;
    }

    private static ServiceResult<List<Topic>> topicResult(Map<String, Object> answer) {
        ServiceResult<List<Topic>> result = result(new ServiceResult<>(), answer);
        if (result.success) result.data = topicList(answer);
        return result;
    }

    /**
     * The topics of an answer; a failed answer throws with the server's message.
     */
    private static List<Topic> topics(Map<String, Object> answer) throws Exception {
        // Topic lists throw on failure, while topicResult reports failure through its flag.
        if (Boolean.FALSE.equals(answer.get("result"))) throw new Exception(text(answer.get("result_text")));
        return topicList(answer);
    }

    private static List<Topic> topicList(Map<String, Object> answer) {
        List<Topic> topics = new ArrayList<>();
        for (Object entry : (Object[]) answer.get("topics")) {
            Map<String, Object> t = (Map<String, Object>) entry;
            Topic topic = new Topic();
            topic.topicId = (String) t.get("topic_id");
            topic.forumId = (String) t.get("forum_id");
            topic.title = text(t.get("topic_title"));
            topic.authorName = text(t.get("topic_author_name"));
            topic.createdDate = (Date) t.get("post_time");
            topic.replyCount = (Integer) t.get("reply_number");
            topic.viewCount = (Integer) t.get("view_number");
            topic.likeCount = (Integer) t.get("like_count");
            topic.shortContent = text(t.get("short_content"));
            topic.sticky = (Boolean) t.get("is_sticky");
            topic.announcement = (Boolean) t.get("is_announcement");
            topic.hidden = (Boolean) t.get("is_hidden");
            topic.closed = (Boolean) t.get("is_closed");
            topic.subscribed = (Boolean) t.get("is_subscribed");
            // Each topic must include new_post, because it is unboxed here; read is its opposite.
            topic.read = !(Boolean) t.get("new_post");
            topic.canReply = (Boolean) t.get("can_reply");
            topics.add(topic);
        }
        return topics;
    }

    private static List<Forum> forums(Map<String, Object> answer) {
        List<Forum> forums = new ArrayList<>();
        for (Object forum : (Object[]) answer.get("forums")) forums.add(forum((Map<String, Object>) forum));
        return forums;
    }

    private static Forum forum(Map<String, Object> f) {
        Forum forum = new Forum();
        forum.id = (String) f.get("forum_id");
        forum.parentId = (String) f.get("parent_id");
        forum.name = text(f.get("forum_name"));
        forum.description = text(f.get("description"));
        forum.url = (String) f.get("url");
        forum.isCategory = (Boolean) f.get("sub_only");
        forum.hasSubforums = (Boolean) f.get("has_subforums");
        forum.hasNewPosts = (Boolean) f.get("new_post");
        // read is the opposite of new_post, so a forum entry must include new_post.
        forum.read = !forum.hasNewPosts;
        forum.subscribed = (Boolean) f.get("is_subscribed");
        return forum;
    }

    private static byte[] bytes(String text) {
        // A null string is sent as an empty byte array.
        return orEmpty(text).getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        // byte[] values, which is how XML-RPC base64 arrives, are decoded as UTF-8; strings and
        // null pass through unchanged, and any other type fails the cast.
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }
}
