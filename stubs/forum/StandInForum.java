/*
 * Gson fills the in-memory data once from the file, and mount registers this one instance as the
 * handler of every "forum." call, so all requests share its token map and data, each call
 * synchronized on it. A login hands out a random token tied to a user id, and most calls look that
 * token up; an unknown or missing one reads as a guest, whose per-user sets come back as fresh
 * empty sets that keep nothing. Topic lists go through page, which filters, orders by the creation
 * time string with the newest first, and returns the items from start to last inclusive along with
 * the full match count, so start 0 and last 19 give at most 20 topics.
 */
package forum;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for a forum server: an XML-RPC endpoint, mounted on an HTTP server of this machine, over
 * forums, topics, users, subscriptions, read state and conversations kept in memory from a data
 * file (stubs/forum/forum.json). It pages, filters, checks passwords, stores new topics and
 * conversations, and answers an error message where the input is wrong. Texts go out as bytes.
 */
public class StandInForum {
    static class User { String id, name, password; }
    static class Forum { String id, parent, name, description, url; boolean category; }
    static class Topic {
        String id, forum, title, author, created, content;
        int replies, views, likes;
        boolean sticky, announcement, hidden, closed;
        List<String> posters = new ArrayList<>();
    }
    static class Message { String author, time, text; }
    static class Conversation { String id, subject; List<String> participants; List<Message> messages; }

    static class Data {
        List<User> users;
        List<Forum> forums;
        List<Topic> topics;
        Map<String, Set<String>> subscribedTopics, subscribedForums, read;
        List<Conversation> conversations;
    }

    private final Data data;
    private final Map<String, String> tokens = new HashMap<>();

    public StandInForum(File dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
    }

    /**
     * Answers XML-RPC calls ("forum.<method>") at the given path of the server.
     */
    public void mount(HttpServer server, String path) throws Exception {
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(type -> request -> this);
        mapping.addHandler("forum", StandInForum.class);
        XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        };
        rpc.setHandlerMapping(mapping);
        server.createContext(path, exchange -> {
            XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
            config.setEncoding("UTF-8");
            try {
                rpc.execute(config, connection(exchange));
            } catch (Exception ex) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
    }

    private static ServerStreamConnection connection(HttpExchange exchange) {
        return new ServerStreamConnection() {
            public InputStream newInputStream() {
                return exchange.getRequestBody();
            }

            public OutputStream newOutputStream() throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(200, 0);
                return exchange.getResponseBody();
            }

            public void close() {
            }
        };
    }

    // ---- the calls ----

    public Map<String, Object> get_config() {
        return map("guest_search", true, "mark_read", true);
    }

    public synchronized Map<String, Object> login(byte[] name, byte[] password) {
        User user = userNamed(text(name));
        if (user == null || !user.password.equals(text(password))) return failure("Wrong user name or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        return map("result", true, "user_id", user.id, "user_name", bytes(user.name), "token", token);
    }

    public synchronized Map<String, Object> get_forum(String token) {
        String user = tokens.get(token);
        List<Object> forums = new ArrayList<>();
        for (Forum forum : data.forums) forums.add(forum(forum, user));
        return map("result", true, "forums", forums.toArray());
    }

    /**
     * The topics of a forum: mode "TOP" the sticky ones, "ANN" the announcements, "" the rest.
     */
    public synchronized Map<String, Object> get_topic(String forumId, int start, int last, String mode, String token) {
        return page(t -> t.forum.equals(forumId) && ("TOP".equals(mode) ? t.sticky
                : "ANN".equals(mode) ? t.announcement : !t.sticky && !t.announcement), start, last, tokens.get(token));
    }

    public synchronized Map<String, Object> get_subscribed_topic(int start, int last, String token) {
        String user = tokens.get(token);
        if (user == null) return failure("Please sign in to see your subscriptions");
        return page(t -> set(data.subscribedTopics, user).contains(t.id), start, last, user);
    }

    public synchronized Map<String, Object> get_subscribed_forum(String token) {
        String user = tokens.get(token);
        List<Object> forums = new ArrayList<>();
        for (Forum forum : data.forums) if (set(data.subscribedForums, user).contains(forum.id)) forums.add(forum(forum, user));
        return map("result", true, "forums", forums.toArray());
    }

    public synchronized Map<String, Object> get_participated_topic(byte[] userName, int start, int last, String userId) {
        User user = userNamed(text(userName));
        if (user == null) return failure("User not found");
        return page(t -> t.author.equals(user.id) || t.posters.contains(user.id), start, last, user.id);
    }

    public synchronized Map<String, Object> get_unread_topic(int start, int last, String token) {
        String user = tokens.get(token);
        return page(t -> !t.hidden && !set(data.read, user).contains(t.id), start, last, user);
    }

    public synchronized Map<String, Object> get_latest_topic(int start, int last, String token) {
        return page(t -> !t.hidden, start, last, tokens.get(token));
    }

    public synchronized Map<String, Object> get_user_topic(byte[] userName, String userId) {
        User user = userNamed(text(userName));
        if (user == null) return failure("User not found");
        return page(t -> t.author.equals(user.id), 0, Integer.MAX_VALUE - 1, user.id);
    }

    public synchronized Map<String, Object> get_user_reply_post(byte[] userName, String userId) {
        User user = userNamed(text(userName));
        if (user == null) return failure("User not found");
        return page(t -> t.posters.contains(user.id), 0, Integer.MAX_VALUE - 1, user.id);
    }

    public synchronized Map<String, Object> search_topic(byte[] query, int start, int last, String token) {
        String words = text(query).toLowerCase();
        if (words.trim().isEmpty()) return failure("Enter something to search for");
        return page(t -> !t.hidden && (t.title + " " + t.content).toLowerCase().contains(words), start, last, tokens.get(token));
    }

    public synchronized Map<String, Object> subscribe_topic(String topicId, String token) {
        return subscription(topicId, token, true);
    }

    public synchronized Map<String, Object> unsubscribe_topic(String topicId, String token) {
        return subscription(topicId, token, false);
    }

    public synchronized Map<String, Object> new_topic(String forumId, byte[] subject, byte[] body, String token) {
        String user = tokens.get(token);
        if (user == null) return failure("Please sign in to post");
        Forum forum = forum(forumId);
        if (forum == null || forum.category || forum.url != null) return failure("Topics cannot be posted here");
        if (text(subject).trim().isEmpty()) return failure("The topic needs a title");
        Topic topic = new Topic();
        topic.id = forumId + "-" + (data.topics.size() + 1);
        topic.forum = forumId;
        topic.title = text(subject).trim();
        topic.content = text(body);
        topic.author = user;
        topic.created = now();
        data.topics.add(topic);
        set(data.read, user).add(topic.id);
        return map("result", true, "topic_id", topic.id);
    }

    public synchronized Map<String, Object> get_conversations(int start, int last, String token) {
        String user = tokens.get(token);
        if (user == null) return failure("Please sign in to see your messages");
        List<Object> list = new ArrayList<>();
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : data.conversations) if (c.participants.contains(user)) mine.add(0, c);
        for (int i = start; i <= last && i < mine.size(); i++) {
            Conversation c = mine.get(i);
            Message latest = c.messages.get(c.messages.size() - 1);
            Map<String, Object> participants = new HashMap<>();
            for (String id : c.participants) participants.put(id, map("username", bytes(user(id).name), "icon_url", ""));
            list.add(map("conv_id", c.id, "conv_subject", bytes(c.subject), "last_user_id", latest.author,
                    "last_conv_time", date(latest.time), "participants", participants));
        }
        return map("result", true, "total", mine.size(), "list", list.toArray());
    }

    public synchronized Map<String, Object> new_conversation(Object[] userNames, byte[] subject, byte[] body, String token) {
        String user = tokens.get(token);
        if (user == null) return failure("Please sign in to send messages");
        List<String> participants = new ArrayList<>();
        participants.add(user);
        for (Object name : userNames) {
            User recipient = userNamed(text((byte[]) name));
            if (recipient == null) return failure("No user is called " + text((byte[]) name));
            participants.add(recipient.id);
        }
        if (participants.size() < 2 || text(subject).trim().isEmpty()) return failure("A message needs a recipient and a subject");
        Conversation c = new Conversation();
        c.id = "c" + (data.conversations.size() + 1);
        c.subject = text(subject).trim();
        c.participants = participants;
        Message message = new Message();
        message.author = user;
        message.time = now();
        message.text = text(body);
        c.messages = new ArrayList<>(List.of(message));
        data.conversations.add(c);
        return map("result", true, "conv_id", c.id);
    }

    // ---- helpers ----

    private Map<String, Object> subscription(String topicId, String token, boolean subscribe) {
        String user = tokens.get(token);
        if (user == null) return failure("Please sign in to subscribe");
        if (topic(topicId) == null) return failure("No such topic");
        if (subscribe) set(data.subscribedTopics, user).add(topicId);
        else set(data.subscribedTopics, user).remove(topicId);
        return map("result", true);
    }

    /**
     * The topics that pass the filter, newest first, from index start to last.
     */
    private Map<String, Object> page(Predicate<Topic> filter, int start, int last, String user) {
        List<Topic> matching = new ArrayList<>();
        for (Topic topic : data.topics) if (filter.test(topic)) matching.add(topic);
        matching.sort((a, b) -> b.created.compareTo(a.created));
        List<Object> topics = new ArrayList<>();
        for (int i = start; i <= last && i < matching.size(); i++) topics.add(topic(matching.get(i), user));
        return map("result", true, "total_topic_num", matching.size(), "topics", topics.toArray());
    }

    private Map<String, Object> topic(Topic t, String user) {
        return map("topic_id", t.id, "forum_id", t.forum, "topic_title", bytes(t.title), "topic_author_id", t.author,
                "topic_author_name", bytes(user(t.author).name), "post_time", date(t.created), "reply_number", t.replies,
                "view_number", t.views, "like_count", t.likes, "short_content", bytes(t.content), "is_sticky", t.sticky,
                "is_announcement", t.announcement, "is_hidden", t.hidden, "is_closed", t.closed,
                "is_subscribed", set(data.subscribedTopics, user).contains(t.id),
                "new_post", user != null && !set(data.read, user).contains(t.id), "can_reply", user != null && !t.closed);
    }

    private Map<String, Object> forum(Forum f, String user) {
        boolean children = false, unread = false;
        for (Forum other : data.forums) children |= f.id.equals(other.parent);
        for (Topic t : data.topics) unread |= user != null && t.forum.equals(f.id) && !set(data.read, user).contains(t.id);
        Map<String, Object> forum = map("forum_id", f.id, "parent_id", f.parent, "forum_name", bytes(f.name),
                "description", bytes(f.description == null ? "" : f.description), "sub_only", f.category,
                "has_subforums", children, "new_post", unread, "is_subscribed", set(data.subscribedForums, user).contains(f.id));
        if (f.url != null) forum.put("url", f.url);
        return forum;
    }

    private Set<String> set(Map<String, Set<String>> sets, String user) {
        return user == null ? new HashSet<>() : sets.computeIfAbsent(user, u -> new HashSet<>());
    }

    private User userNamed(String name) {
        for (User user : data.users) if (user.name.equalsIgnoreCase(name.trim())) return user;
        return null;
    }

    private User user(String id) {
        for (User user : data.users) if (user.id.equals(id)) return user;
        return null;
    }

    private Forum forum(String id) {
        for (Forum forum : data.forums) if (forum.id.equals(id)) return forum;
        return null;
    }

    private Topic topic(String id) {
        for (Topic topic : data.topics) if (topic.id.equals(id)) return topic;
        return null;
    }

    private static Map<String, Object> failure(String message) {
        return map("result", false, "result_text", bytes(message));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static Date date(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(time);
        } catch (Exception ex) {
            return new Date(0);
        }
    }
}
