/*
 * Talks to a forum server through XML-RPC and turns its answers into the app's forum models, for
 * every forum module. One client and one session cookie serve all modules: call builds the client
 * on first use from that call's module, and its transport sends the stored cookie with each
 * request and replaces it from each Set-Cookie. For each module it keeps a ForumModuleInfo with
 * config, session and a flat forum tree, plus caches of subscribed topic pages and forums kept
 * until the clear methods drop them. getForum finds nothing before loadForums, and the user-based
 * lists fall back to the session's name and id, empty before a login.
 */
package app.core.service;

import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleForum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import app.core.data.forum.Forum;
import app.core.data.forum.ForumModuleInfo;
import app.core.data.forum.ForumSession;
import app.core.data.forum.ForumTopic;
import app.forum.model.Conversation;
import app.forum.model.ConversationPage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's client of the forum's XML-RPC mobile API. Texts travel as base64 (byte[]) or plain
 * strings; pages are asked for as the inclusive range start..end of rows. The session of a login
 * is kept in the cookie the server sets.
 */
public class ForumService {
	/**
	 * success and message come from the answer's result and result_text; data is set only by
	 * signIn, the started-by and replied-by lists and getConversations.
	 */
	public static class ServiceResult<T> {
		public boolean success;
		public T data;
		public String message;
	}

	/**
	 * Answer of subscribeTopic and unsubscribeTopic, read like ServiceResult but without data.
	 */
	public static class SubscribeResult {
		public boolean success;
		public String message;
	}

	private final ApplicationContext appContext;
	/**
	 * One entry per module id, created by getModuleInfo and never removed; the clear methods only
	 * null fields inside it.
	 */
	private final Map<Long, ForumModuleInfo> modules = new HashMap<>();
	/**
	 * Module id to page index to topics; a null page means the server refused it, and it is
	 * fetched again on the next call.
	 */
	private final Map<Long, Map<Integer, List<ForumTopic>>> subscribedTopics = new HashMap<>();
	/**
	 * A module maps to null both when it was never refreshed and when the server refused.
	 */
	private final Map<Long, List<Forum>> subscribedForums = new HashMap<>();
	/**
	 * Shared by every module; call builds it only while it is null.
	 */
	private XmlRpcClient client;
	/**
	 * The name=value part of the last Set-Cookie answer, sent back on every request of every
	 * module.
	 */
	private String cookie;

	public ForumService(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	/** The module's forum, set up from its metadata on first use. */
	public synchronized ForumModuleInfo getModuleInfo(long moduleId) {
		// On first use the URL and request path are copied from the metadata entry with the same
		// module id; with several matches the last wins, and with none both stay null.
		ForumModuleInfo info = modules.get(moduleId);
		if (info == null) {
			info = new ForumModuleInfo();
			info.moduleId = moduleId;
			for (MetadataModuleForum forum : appContext.metadata.MetadataModuleForums) {
				if (forum.ModuleId == moduleId) {
					info.forumUrl = forum.ForumUrl;
					info.forumRequest = forum.ForumRequest;
				}
			}
			modules.put(moduleId, info);
		}
		return info;
	}

	public void initModule(long moduleId) {
		getModuleInfo(moduleId);
	}

	public boolean isClientReady() {
		return client != null;
	}

	/**
	 * Builds a client for url followed directly by request, with no separator added, and replaces
	 * any earlier client while keeping the stored cookie.
	 */
	public void initClient(String url, String request) throws IOException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(url + request));
		XmlRpcClient rpc = new XmlRpcClient();
		rpc.setConfig(config);
		// The factory makes a transport for each request, and each transport reads and writes the
		// enclosing cookie field, so all requests share one session.
		rpc.setTransportFactory(() -> new XmlRpcSunHttpTransport(rpc) {
			@Override
			protected URLConnection newURLConnection(URL url) throws IOException {
				URLConnection connection = super.newURLConnection(url);
				if (cookie != null) {
					connection.setRequestProperty("Cookie", cookie);
				}
				return connection;
			}

			@Override
			protected InputStream getInputStream() throws XmlRpcException {
				InputStream in = super.getInputStream();
				// Attributes after the first semicolon are dropped, e.g. "sid=abc; path=/" is
				// stored as "sid=abc"; an answer without Set-Cookie keeps the old cookie.
				String setCookie = getURLConnection().getHeaderField("Set-Cookie");
				if (setCookie != null) {
					cookie = setCookie.split(";", 2)[0];
				}
				return in;
			}
		});
		client = rpc;
	}

	private Object call(long moduleId, String method, Object... params) throws Exception {
		// The client is built from this module's forumConfig URL; after that the calls of every
		// module go to the same server.
		if (client == null) {
			ForumModuleInfo info = getModuleInfo(moduleId);
			initClient(appContext.forumConfig.getForumUrl(info), appContext.forumConfig.getForumRequest(info));
		}
		return client.execute(method, params);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> struct(Object value) {
		return (Map<String, Object>) value;
	}

	private static String text(Object value) {
		if (value == null) {
			return null;
		}
		// Base64 values arrive as byte[] and are decoded as UTF-8; anything else is printed, e.g.
		// an Integer 7 becomes "7".
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
	}

	private static byte[] bytes(String value) {
		// byte[] is sent by XML-RPC as base64; a null value throws NullPointerException.
		return value.getBytes(StandardCharsets.UTF_8);
	}

	private static boolean flag(Object value) {
		// Only a Boolean true counts; the string "1" or the integer 1 reads as false.
		return Boolean.TRUE.equals(value);
	}

	private static int number(Object value) {
		// Anything but an Integer, including null or a numeric string, reads as 0.
		return value instanceof Integer ? (Integer) value : 0;
	}

	public void loadConfig(long moduleId) throws Exception {
		// Replaces the module's config, which the feature checks of ForumModuleInfo read.
		getModuleInfo(moduleId).config = struct(call(moduleId, "get_config"));
	}

	/** Logs in with the stored user name and password, else as a guest. */
	public void login(long moduleId) throws Exception {
		SharedPreferences prefs = credentials(moduleId);
		String userName = prefs.getString("UserName", null);
		// With no stored name, or a sign-in the server refuses, the module gets a guest session
		// with null name and id; an exception from signIn propagates and leaves the session
		// unchanged.
		if (userName == null || !signIn(moduleId, userName, prefs.getString("Password", "")).success) {
			getModuleInfo(moduleId).session = new ForumSession();
		}
	}

	/** Logs in; on success the session is the user's and the credentials are stored. */
	public ServiceResult<ForumSession> signIn(long moduleId, String userName, String password) throws Exception {
		Map<String, Object> answer = struct(call(moduleId, "login", bytes(userName), bytes(password)));
		ServiceResult<ForumSession> result = result(answer);
		if (result.success) {
			ForumSession session = new ForumSession();
			session.userId = text(answer.get("user_id"));
			session.userName = text(answer.get("username"));
			getModuleInfo(moduleId).session = session;
			// Credentials are stored only after a successful login, in the module's own
			// preferences file, so login can repeat them later.
			credentials(moduleId).edit().putString("UserName", userName).putString("Password", password).apply();
			result.data = session;
		}
		return result;
	}

	private SharedPreferences credentials(long moduleId) {
		// Mode 0 is MODE_PRIVATE; there is one file per module id, e.g. forum_5.
		return appContext.getSharedPreferences("forum_" + moduleId, 0);
	}

	private static <T> ServiceResult<T> result(Map<String, Object> answer) {
		ServiceResult<T> result = new ServiceResult<>();
		// Success needs result to be Boolean true; the message may be null.
		result.success = flag(answer.get("result"));
		result.message = text(answer.get("result_text"));
		return result;
	}

	public void loadForums(long moduleId) throws Exception {
		List<Forum> forums = new ArrayList<>();
		// get_forum answers with the top-level nodes; each is flattened together with its nested
		// children into one list.
		for (Object node : (Object[]) call(moduleId, "get_forum")) {
			addForum(forums, struct(node));
		}
		getModuleInfo(moduleId).forums = forums;
	}

	private static void addForum(List<Forum> forums, Map<String, Object> node) {
		// Depth first, with the parent added before its children, so every parent comes before its
		// descendants in the list.
		forums.add(forum(node));
		if (node.get("child") != null) {
			for (Object child : (Object[]) node.get("child")) {
				addForum(forums, struct(child));
			}
		}
	}

	private static Forum forum(Map<String, Object> node) {
		Forum forum = new Forum();
		forum.id = text(node.get("forum_id"));
		forum.parentId = text(node.get("parent_id"));
		forum.name = text(node.get("forum_name"));
		forum.url = text(node.get("url"));
		// A sub_only node is stored as a category.
		forum.isCategory = flag(node.get("sub_only"));
		// Only an explicit Boolean false refuses access; a missing can_access leaves the forum
		// open.
		forum.canAccess = !Boolean.FALSE.equals(node.get("can_access"));
		forum.hasNewPost = flag(node.get("new_post"));
		return forum;
	}

	public Forum getForum(long moduleId, String forumId) {
		// Linear search of the flat tree; null before loadForums, after clearForumCache or for an
		// unknown id.
		List<Forum> forums = getModuleInfo(moduleId).forums;
		if (forums != null) {
			for (Forum forum : forums) {
				if (forum.id.equals(forumId)) {
					return forum;
				}
			}
		}
		return null;
	}

	public void clearForumCache(long moduleId) {
		getModuleInfo(moduleId).forums = null;
	}

	public void clearModuleCache(long moduleId) {
		// The client and cookie are not touched.
		getModuleInfo(moduleId).config = null;
		getModuleInfo(moduleId).session = null;
	}

	/** Topics of a forum; mode "TOP" gives the sticky ones, "ANN" the announcements. */
	public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		// Rows are requested as the inclusive range page*pageSize to (page+1)*pageSize-1, e.g.
		// page 2 of size 20 is rows 40 to 59; a refusal gives null.
		return topics(call(moduleId, "get_topic", forumId, page * pageSize, (page + 1) * pageSize - 1, mode));
	}

	/** Pages are kept until cleared; a refused page (a guest's, null) is asked for again. */
	public synchronized List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		// Pages are keyed by their index alone, so one pageSize must be kept until
		// clearSubscribedTopics.
		Map<Integer, List<ForumTopic>> pages = subscribedTopics.computeIfAbsent(moduleId, id -> new HashMap<>());
		if (pages.get(page) == null) {
			pages.put(page, topics(call(moduleId, "get_subscribed_topic", page * pageSize, (page + 1) * pageSize - 1)));
		}
		return pages.get(page);
	}

	public synchronized void clearSubscribedTopics(long moduleId) {
		subscribedTopics.remove(moduleId);
	}

	/** Fetches the subscribed forums; a refusal (a guest) leaves none (null). */
	public void refreshSubscribedForums(long moduleId) throws Exception {
		Map<String, Object> answer = struct(call(moduleId, "get_subscribed_forum"));
		// A struct without forums is a refusal and stores null, replacing any earlier list.
		List<Forum> forums = null;
		if (answer.get("forums") != null) {
			forums = new ArrayList<>();
			for (Object node : (Object[]) answer.get("forums")) {
				forums.add(forum(struct(node)));
			}
		}
		subscribedForums.put(moduleId, forums);
	}

	public List<Forum> getSubscribedForums(long moduleId) {
		return subscribedForums.get(moduleId);
	}

	/** Topics the user took part in; without a user name, the signed-in user's. */
	public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
		ForumSession session = getModuleInfo(moduleId).session;
		// Sends the base64 name, the row range, an empty string and the user id; a guest with no
		// given values sends an empty name and id.
		return topics(call(moduleId, "get_participated_topic", bytes(userName != null ? userName : sessionName(session)),
				page * pageSize, (page + 1) * pageSize - 1, "", userId != null ? userId : sessionId(session)));
	}

	private static String sessionName(ForumSession session) {
		// Empty when there is no session or the session is a guest's.
		return session == null || session.userName == null ? "" : session.userName;
	}

	private static String sessionId(ForumSession session) {
		return session == null || session.userId == null ? "" : session.userId;
	}

	public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics(call(moduleId, "get_unread_topic", page * pageSize, (page + 1) * pageSize - 1));
	}

	public List<ForumTopic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics(call(moduleId, "get_latest_topic", page * pageSize, (page + 1) * pageSize - 1));
	}

	public ServiceResult<List<ForumTopic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
		return userTopics(moduleId, "get_user_topic", userName, userId);
	}

	public ServiceResult<List<ForumTopic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
		return userTopics(moduleId, "get_user_reply_post", userName, userId);
	}

	private ServiceResult<List<ForumTopic>> userTopics(long moduleId, String method, String userName, String userId) throws Exception {
		ForumSession session = getModuleInfo(moduleId).session;
		Object answer = call(moduleId, method, bytes(userName != null ? userName : sessionName(session)),
				userId != null ? userId : sessionId(session));
		// A bare array is a success with its rows; anything else must be a struct and goes through
		// result, so it fails unless result is true, and data stays null.
		if (answer instanceof Object[]) {
			ServiceResult<List<ForumTopic>> result = new ServiceResult<>();
			result.success = true;
			result.data = topicList((Object[]) answer);
			return result;
		}
		return result(struct(answer));
	}

	public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		// The query goes as base64; a null query throws NullPointerException.
		return topics(call(moduleId, "search_topic", bytes(query), page * pageSize, (page + 1) * pageSize - 1));
	}

	public SubscribeResult subscribeTopic(long moduleId, String topicId) throws Exception {
		return subscription(call(moduleId, "subscribe_topic", topicId));
	}

	public SubscribeResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
		return subscription(call(moduleId, "unsubscribe_topic", topicId));
	}

	private static SubscribeResult subscription(Object answer) {
		SubscribeResult result = new SubscribeResult();
		// Topic ids go as plain strings; the answer's result and result_text give the outcome.
		result.success = flag(struct(answer).get("result"));
		result.message = text(struct(answer).get("result_text"));
		return result;
	}

	/** The "topics" of an answer; a refusal (result false) gives null. */
	private static List<ForumTopic> topics(Object answer) {
		Map<String, Object> map = struct(answer);
		// Null both for an explicit refusal and for an answer without topics; an empty array still
		// gives an empty list.
		if (Boolean.FALSE.equals(map.get("result")) || map.get("topics") == null) {
			return null;
		}
		return topicList((Object[]) map.get("topics"));
	}

	private static List<ForumTopic> topicList(Object[] rows) {
		List<ForumTopic> topics = new ArrayList<>();
		for (Object row : rows) {
			Map<String, Object> node = struct(row);
			ForumTopic topic = new ForumTopic();
			topic.forumId = text(node.get("forum_id"));
			topic.topicId = text(node.get("topic_id"));
			topic.title = text(node.get("topic_title"));
			topic.shortContent = text(node.get("short_content"));
			topic.authorId = text(node.get("topic_author_id"));
			topic.authorName = text(node.get("topic_author_name"));
			// The display name starts as the author name.
			topic.authorDisplayName = topic.authorName;
			topic.avatarUrl = text(node.get("icon_url"));
			// XML-RPC dateTime values arrive as Date; a missing one stays null.
			topic.postTime = (Date) node.get("post_time");
			topic.lastReplyTime = (Date) node.get("last_reply_time");
			topic.replyCount = number(node.get("reply_number"));
			topic.viewCount = number(node.get("view_number"));
			topic.likeCount = number(node.get("like_count"));
			topic.hasNewPost = flag(node.get("new_post"));
			topic.isSubscribed = flag(node.get("is_subscribed"));
			topic.canSubscribe = flag(node.get("can_subscribe"));
			topic.isClosed = flag(node.get("is_closed"));
			topic.isDeleted = flag(node.get("is_deleted"));
			topics.add(topic);
		}
		return topics;
	}

	@SuppressWarnings("unchecked")
	public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
		Map<String, Object> answer = struct(call(moduleId, "get_conversations", page * pageSize, (page + 1) * pageSize - 1));
		ServiceResult<ConversationPage> result = result(answer);
		// A list makes the page a success whatever result said; without a list, success is only
		// what result reported.
		if (answer.get("list") != null) {
			result.success = true;
			result.data = new ConversationPage();
			result.data.conversations = new ArrayList<>();
			for (Object row : (Object[]) answer.get("list")) {
				Map<String, Object> node = struct(row);
				Conversation conversation = new Conversation();
				conversation.id = text(node.get("conv_id"));
				conversation.title = text(node.get("conv_subject"));
				conversation.username = text(node.get("last_user_name"));
				conversation.date = (Date) node.get("last_conv_time");
				conversation.extras = (HashMap<String, Object>) node.get("participants");
				result.data.conversations.add(conversation);
			}
		}
		return result;
	}

	public ServiceResult<String> newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
		// Only success and message are filled; data stays null.
		return result(struct(call(moduleId, "new_topic", forumId, bytes(subject), bytes(text))));
	}

	public ServiceResult<String> newConversation(long moduleId, String recipient, String subject, String text) throws Exception {
		// The recipient goes as a one-element array of base64 names; data stays null.
		return result(struct(call(moduleId, "new_conversation", new Object[]{bytes(recipient)}, bytes(subject), bytes(text))));
	}

	/** Web address of a topic (an announcement has its own page). */
	public static String getTopicUrl(ForumModuleInfo info, String topicId, String title, String forumId, boolean isAnnouncement) {
		// No separator is added: forumUrl "F/" and topic 12 give "F/topic/12", or
		// "F/announcement/12" for an announcement.
		return info.forumUrl + (isAnnouncement ? "announcement/" : "topic/") + topicId;
	}

	public static String getConversationUrl(ForumModuleInfo info, String conversationId) {
		return info.forumUrl + "conversation/" + conversationId;
	}
}
