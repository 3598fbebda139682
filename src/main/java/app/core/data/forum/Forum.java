package app.core.data.forum;

/** One node of a forum's tree: a category, a forum or a link. */
public class Forum {
	public String id;
	public String parentId;
	public String name;
	public String url;
	public boolean isCategory;
	public boolean canAccess = true;
	public boolean hasNewPost;
}
