/*
 * Shared holder the forum screens use to pass on the selected conversation.
 */
package com.appyet.context;

import app.core.data.model.Conversation;

/** What the forum screens pass on to each other. */
public class ForumSession {
    public Conversation selectedConversation;
}
