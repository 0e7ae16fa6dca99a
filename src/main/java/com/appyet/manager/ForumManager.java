/*
 * Keeps a Forum object and a session token per Forum module, plus one XML-RPC client shared by all
 * modules. getForum builds each Forum once from ForumConfig. loadForums and updateForums read and
 * write a JSON cache of the topic tree, and fetchForums fetches the tree from the server. Every
 * server request goes through call, which reconnects when the forum's url differs from the
 * client's and puts the module's token first. Failures become unsuccessful ServiceResults that
 * carry a message only for server faults.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.core.data.model.Conversation;
import app.core.data.model.ConversationPage;
import app.core.data.model.Forum;
import app.core.data.model.Topic;
import app.core.service.result.ServiceResult;
import app.core.util.AppLog;

/**
 * The forums of the Forum modules and the XML-RPC client of their server. Server methods take the
 * session token ("" for a guest) first; a refusal is a fault whose message is shown as is.
 */
@SuppressWarnings("unchecked")
public class ForumManager {
    public final ApplicationContext appContext;
    /**
     * Built once per module and never rebuilt, so later JsonData changes are not picked up.
     */
    private final Map<Long, Forum> forums = new HashMap<>();
    /**
     * Set by signIn; a module without an entry calls as a guest with "".
     */
    private final Map<Long, String> tokens = new HashMap<>();
    /**
     * Connected to the url stored beside it; using modules on different servers in turn reconnects
     * each time.
     */
    private XmlRpcClient client;
    private String url;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized Forum getForum(long moduleId) {
        // Synchronized, so two threads asking for the same module share one Forum.
        Forum forum = forums.get(moduleId);
        if (forum == null) {
            forum = new Forum();
            forum.moduleId = moduleId;
            forum.json = appContext.forumConfig.getJson(forum);
            forum.url = appContext.forumConfig.getUrl(forum);
            forums.put(moduleId, forum);
        }
        return forum;
    }

    public Topic getTopic(long moduleId, String forumId) {
        Forum forum = getForum(moduleId);
        // topics stays null until loadForums or fetchForums fills it, and then null is returned.
        if (forum.topics != null) {
            for (Topic topic : forum.topics) {
                if (topic.id.equals(forumId)) return topic;
            }
        }
        return null;
    }

    /**
     * The shape written to and read from the per-module JSON file.
     */
    private static class Cache {
        Map<String, Object> info;
        List<Topic> topics;
    }

    private File cacheFile(long moduleId) {
        // One file per module, for example forum-5.json in the app's files folder.
        return new File(appContext.getFilesDir(), "forum-" + moduleId + ".json");
    }

    /** The cached tree, if any, into forum.topics and forum.forumInfo. */
    public void loadForums(long moduleId) throws IOException {
        File file = cacheFile(moduleId);
        // No cache file leaves the forum unchanged; read errors propagate to the caller.
        if (!file.exists()) return;
        try (Reader reader = new FileReader(file)) {
            Cache cache = new Gson().fromJson(reader, Cache.class);
            Forum forum = getForum(moduleId);
            forum.topics = cache.topics;
            forum.forumInfo = cache.info;
        }
    }

    public synchronized boolean isConnected() {
        return client != null;
    }

    public synchronized void connect(String url, String json) throws IOException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // A malformed url throws here, before client is replaced, so the previous client stays.
        config.setServerURL(new URL(url));
        // Ten seconds to connect and twenty seconds to wait for a reply.
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(20000);
        client = new XmlRpcClient();
        client.setConfig(config);
        this.url = url;
    }

    private Object call(long moduleId, String method, Object... params) throws Exception {
        Forum forum = getForum(moduleId);
        XmlRpcClient c;
        // Only the connect check is locked; execute runs outside the lock, so calls can run in
        // parallel.
        synchronized (this) {
            if (!isConnected() || !Objects.equals(url, forum.url)) connect(forum.url, forum.json);
            c = client;
        }
        Object[] all = new Object[params.length + 1];
        // For example, call(5, "forum.topics", "12") with no token sends ["", "12"].
        all[0] = tokens.getOrDefault(moduleId, "");
        System.arraycopy(params, 0, all, 1, params.length);
        return c.execute(method, all);
    }

    /** The tree and the forum's info from the server. */
    public void fetchForums(long moduleId) throws Exception {
        // Both requests are made before the forum is touched, so a failure in either leaves the
        // old info and topics in place.
        Map<String, Object> info = (Map<String, Object>) call(moduleId, "forum.info");
        List<Topic> topics = topics(call(moduleId, "forum.tree"));
        Forum forum = getForum(moduleId);
        forum.forumInfo = info;
        forum.topics = topics;
    }

    /** Caches the tree. */
    public void updateForums(long moduleId) throws IOException {
        // Writes the current fields, nulls included, over any earlier cache file.
        Forum forum = getForum(moduleId);
        Cache cache = new Cache();
        cache.info = forum.forumInfo;
        cache.topics = forum.topics;
        try (Writer writer = new FileWriter(cacheFile(moduleId))) {
            new Gson().toJson(cache, writer);
        }
    }

    /** Drops the cached tree and the forum's info, so that the next load fetches. */
    public void clearForums(long moduleId) {
        // The result of delete is ignored; the in-memory topics stay until clearTopics.
        cacheFile(moduleId).delete();
        getForum(moduleId).forumInfo = null;
    }

    public void clearTopics(long moduleId) {
        getForum(moduleId).topics = null;
    }

    private static List<Topic> topics(Object array) {
        List<Topic> list = new ArrayList<>();
        // The reply must be an array of maps, otherwise the casts throw.
        for (Object o : (Object[]) array) {
            Map<String, Object> m = (Map<String, Object>) o;
            Topic topic = new Topic();
            topic.id = (String) m.get("id");
            topic.parentId = (String) m.get("parent");
            topic.title = (String) m.get("title");
            topic.link = (String) m.get("link");
            topic.author = (String) m.get("author");
            // category is true only for an explicit true; accessible is true unless the server
            // sends false, so a missing flag means accessible.
            topic.category = Boolean.TRUE.equals(m.get("category"));
            topic.accessible = !Boolean.FALSE.equals(m.get("accessible"));
            list.add(topic);
        }
        return list;
    }

    /** A failure with the server's message, or none when the server did not answer. */
    private static <T> ServiceResult<T> failure(Exception ex) {
        AppLog.error(ex);
        // Only a fault with a nonzero code counts as a refusal; transport errors, reply-shape
        // errors and faults with code 0 all give a null message.
        boolean refused = ex instanceof XmlRpcException && ((XmlRpcException) ex).code != 0;
        return ServiceResult.of(false, refused ? ex.getMessage() : null, null);
    }

    public ServiceResult<Void> signIn(long moduleId, String userName, String password) {
        try {
            Map<String, Object> session = (Map<String, Object>) call(moduleId, "forum.signIn", userName, password);
            // The token is kept only after a successful reply, and later calls for this module
            // send it.
            tokens.put(moduleId, (String) session.get("token"));
            getForum(moduleId).userName = userName;
            return ServiceResult.of(true, null, null);
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    public ServiceResult<List<Topic>> getTopics(long moduleId, String forumId) {
        try {
            // The topics of one forum, parsed the same way as the tree.
            return ServiceResult.of(true, null, topics(call(moduleId, "forum.topics", forumId)));
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    public ServiceResult<List<Topic>> searchTopics(long moduleId, String query) {
        try {
            return ServiceResult.of(true, null, topics(call(moduleId, "forum.search", query)));
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    /** One page of the signed-in user's conversations, newest first. */
    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        try {
            ConversationPage result = new ConversationPage();
            result.conversations = new ArrayList<>();
            // page and pageSize go to the server as they are, and conversations keep the server's
            // order.
            for (Object o : (Object[]) call(moduleId, "forum.conversations", page, pageSize)) {
                Map<String, Object> m = (Map<String, Object>) o;
                Conversation conversation = new Conversation();
                conversation.id = (String) m.get("id");
                conversation.author = (String) m.get("author");
                conversation.title = (String) m.get("title");
                // The date is cast directly, so the server must send an XML-RPC dateTime.
                conversation.date = (Date) m.get("date");
                conversation.participants = (Map<String, Object>) m.get("participants");
                result.conversations.add(conversation);
            }
            return ServiceResult.of(true, null, result);
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    /** The messages of a conversation, each with author, date and text. */
    public ServiceResult<List<Map<String, Object>>> getMessages(long moduleId, String conversationId) {
        try {
            List<Map<String, Object>> messages = new ArrayList<>();
            // Each message map is kept exactly as the server sent it.
            for (Object o : (Object[]) call(moduleId, "forum.messages", conversationId)) messages.add((Map<String, Object>) o);
            return ServiceResult.of(true, null, messages);
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    public ServiceResult<String> newConversation(long moduleId, String[] recipients, String subject, String message) {
        try {
            // Recipients go as one array; the result is the string the server returns.
            return ServiceResult.of(true, null, (String) call(moduleId, "forum.newConversation", recipients, subject, message));
        } catch (Exception ex) {
            return failure(ex);
        }
    }
}
