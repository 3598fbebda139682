package app.core.data.forum;

import app.forum.model.Conversation;

/** What the forum screens last opened, for the screen that shows it. */
public class ForumState {
	public ForumItem selectedItem;
	public Conversation selectedConversation;
}
