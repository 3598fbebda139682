package app.core.data.forum;

/** A login: userName and userId are null for a guest. */
public class ForumSession {
	public String userId;
	public String userName;
}
