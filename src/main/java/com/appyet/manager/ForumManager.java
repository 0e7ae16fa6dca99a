package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import java.util.HashMap;
import java.util.Map;

import app.core.data.model.ConversationPage;
import app.core.data.model.Forum;
import app.core.data.model.Topic;
import app.core.service.result.ServiceResult;

/** The forums of the Forum modules and the client of their server. */
public class ForumManager {
    public final ApplicationContext appContext;
    private final Map<Long, Forum> forums = new HashMap<>();

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized Forum getForum(long moduleId) {
        Forum forum = forums.get(moduleId);
        if (forum == null) {
            forum = new Forum();
            forum.moduleId = moduleId;
            forums.put(moduleId, forum);
        }
        return forum;
    }

    public Topic getTopic(long moduleId, String forumId) {
        Forum forum = getForum(moduleId);
        if (forum.topics != null) {
            for (Topic topic : forum.topics) {
                if (topic.id.equals(forumId)) return topic;
            }
        }
        return null;
    }

    public void loadForums(long moduleId) {
    }

    public boolean isConnected() {
        return false;
    }

    public void connect(String url, String json) {
    }

    public void fetchForums(long moduleId) {
    }

    public void updateForums(long moduleId) {
    }

    public void clearForums(long moduleId) {
    }

    public void clearTopics(long moduleId) {
    }

    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        return ServiceResult.of(false, null, null);
    }
}
