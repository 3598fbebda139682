package app.core.data.forum;

import java.util.List;
import java.util.Map;

/** What the app knows of one Forum module: its server, configuration, session and tree. */
public class ForumModuleInfo {
	public long moduleId;
	public String forumUrl;
	public String forumRequest;
	/** The server's get_config answer, null until loaded. */
	public Map<String, Object> config;
	/** The session of the last login, null until logged in (as a user or as a guest). */
	public ForumSession session;
	/** The whole forum tree, flat, each node naming its parent. */
	public List<Forum> forums;

	public boolean isSignedIn() {
		return session != null && session.userName != null;
	}

	public boolean isGuestSearchEnabled() {
		return isConfigSet("guest_search");
	}

	public boolean isUnreadSupported() {
		return isConfigSet("can_unread");
	}

	/** Whether the server says which forums the user may not open. */
	public boolean checksPermissions() {
		return isConfigSet("check_permissions");
	}

	private boolean isConfigSet(String key) {
		return config != null && "1".equals(String.valueOf(config.get(key)));
	}
}
