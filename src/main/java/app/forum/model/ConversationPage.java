package app.forum.model;

import java.util.List;

public class ConversationPage {
	public List<Conversation> conversations;
}
