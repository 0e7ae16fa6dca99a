/*
 * One page of conversations; the list is null until something sets it.
 */
package app.core.data.model;

import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations;
}
