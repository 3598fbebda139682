package app.core.data.forum;

/** A row of a topic list: a (subscribed) forum or a topic. */
public class ForumItem extends ForumTopic {
	public enum ItemType {
		Forum, Topic
	}

	public ItemType type;
	public String forumName;
}
