/*
 * Answers the forum's mobile API calls from an in-memory copy of a JSON data file. reset reloads
 * that file and drops every change made since. call first handles the calls that need no login,
 * then returns a failure result for the rest when no user is signed in. Topic lists are filtered,
 * sorted newest first and cut to a page, and texts go out as UTF-8 bytes.
 */
package stubs;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stub server part: the forum's XML-RPC mobile API, answered from stubs/data/forum.json (users,
 * forum tree, topics, subscriptions, read topics, conversations). Logins are checked against the
 * users; new topics, conversations and subscriptions change the state held in memory until reset.
 * Texts go out as base64 (byte[]); pages are the inclusive row range start..end.
 */
final class ForumApi {
	static final class Data {
		Map<String, String> config;
		List<User> users;
		List<ForumNode> forums;
		List<Topic> topics;
		Map<String, List<String>> subscriptions;
		Map<String, List<String>> forumSubscriptions;
		Map<String, List<String>> read;
		List<Talk> conversations;
	}

	static final class User {
		String id;
		String name;
		String password;
	}

	static final class ForumNode {
		String id;
		String parent;
		String name;
		String description;
		String url;
		boolean category;
		List<String> members;
	}

	static final class Topic {
		String id;
		String forum;
		String title;
		String text;
		String author;
		String time;
		String type;
		List<String> replies;
		int views;
		boolean closed;
	}

	static final class Talk {
		String id;
		String subject;
		String starter;
		List<String> participants;
		String time;
	}

	private final Path file;
	private Data data;

	ForumApi(Path file) throws IOException {
		this.file = file;
		reset();
	}

	synchronized void reset() throws IOException {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			data = new Gson().fromJson(reader, Data.class);
		}
	}

	/** Answers one call; user is the logged-in user of the call's session, or null. */
	synchronized Object call(String method, Object[] p, User user, Map<String, String> sessions, String session) {
		switch (method) {
			case "get_config":
				return new HashMap<>(data.config);
			case "login":
				for (User candidate : data.users) {
					if (candidate.name.equals(text(p[0])) && candidate.password.equals(text(p[1]))) {
						sessions.put(session, candidate.id);
						Map<String, Object> ok = result(true, "");
						ok.put("user_id", candidate.id);
						ok.put("username", bytes(candidate.name));
						return ok;
					}
				}
				return result(false, "Wrong user name or password");
			case "get_forum":
				return children("0", user);
			case "get_topic":
				String mode = (String) p[3];
				return page(topics(t -> t.forum.equals(p[0]) && mode.equals(t.type == null ? "" : t.type.equals("sticky") ? "TOP" : "ANN")),
						p[1], p[2], user);
			case "get_latest_topic":
				return page(topics(t -> true), p[0], p[1], user);
			case "search_topic":
				String query = text(p[0]).toLowerCase();
				return page(topics(t -> t.title.toLowerCase().contains(query) || t.text.toLowerCase().contains(query)), p[1], p[2], user);
			case "get_user_topic":
			case "get_user_reply_post":
				User who = findUser(text(p[0]), (String) p[1]);
				if (who == null) {
					return result(false, "No such user");
				}
				return rows(topics(method.equals("get_user_topic") ? t -> t.author.equals(who.id)
						: t -> t.replies != null && t.replies.contains(who.id)), user).toArray();
			default:
				break;
		}
		if (user == null) {
			return result(false, "Please sign in first");
		}
		switch (method) {
			case "get_participated_topic":
				User member = findUser(text(p[0]), (String) p[4]);
				String memberId = member == null ? user.id : member.id;
				return page(topics(t -> t.author.equals(memberId) || t.replies != null && t.replies.contains(memberId)), p[1], p[2], user);
			case "get_unread_topic":
				return page(topics(t -> isNew(t, user)), p[0], p[1], user);
			case "get_subscribed_topic":
				return page(topics(t -> list(data.subscriptions, user).contains(t.id)), p[0], p[1], user);
			case "get_subscribed_forum":
				List<Object> forums = new ArrayList<>();
				for (ForumNode node : data.forums) {
					if (list(data.forumSubscriptions, user).contains(node.id)) {
						forums.add(forum(node, user));
					}
				}
				Map<String, Object> answer = new HashMap<>();
				answer.put("total_forums_num", forums.size());
				answer.put("forums", forums.toArray());
				return answer;
			case "subscribe_topic":
				list(data.subscriptions, user).add((String) p[0]);
				return result(true, "");
			case "unsubscribe_topic":
				list(data.subscriptions, user).remove((String) p[0]);
				return result(true, "");
			case "new_topic":
				Topic topic = new Topic();
				topic.id = String.valueOf(100 + data.topics.size() + 1);
				topic.forum = (String) p[0];
				topic.title = text(p[1]);
				topic.text = text(p[2]);
				topic.author = user.id;
				topic.time = Instant.now().toString();
				data.topics.add(topic);
				return result(true, "");
			case "get_conversations":
				return conversations(user, (Integer) p[0], (Integer) p[1]);
			case "new_conversation":
				User recipient = findUser(text(((Object[]) p[0])[0]), null);
				if (recipient == null) {
					return result(false, "No such user");
				}
				Talk talk = new Talk();
				talk.id = String.valueOf(data.conversations.size() + 1);
				talk.subject = text(p[1]);
				talk.starter = user.id;
				talk.participants = List.of(user.id, recipient.id);
				talk.time = Instant.now().toString();
				data.conversations.add(talk);
				return result(true, "");
			default:
				throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	private Object[] children(String parent, User user) {
		List<Object> nodes = new ArrayList<>();
		for (ForumNode node : data.forums) {
			if (node.parent.equals(parent)) {
				Map<String, Object> map = forum(node, user);
				map.put("parent_id", node.parent);
				map.put("description", bytes(node.description == null ? "" : node.description));
				map.put("sub_only", node.category);
				map.put("can_access", node.members == null || user != null && node.members.contains(user.id));
				// In this stub no forum is ever reported as protected, whatever the data file
				// holds.
				map.put("is_protected", false);
				if (node.url != null) {
					map.put("url", node.url);
				}
				map.put("child", children(node.id, user));
				nodes.add(map);
			}
		}
		return nodes.toArray();
	}

	private Map<String, Object> forum(ForumNode node, User user) {
		Map<String, Object> map = new HashMap<>();
		map.put("forum_id", node.id);
		map.put("forum_name", bytes(node.name));
		map.put("new_post", !topics(t -> t.forum.equals(node.id) && isNew(t, user)).isEmpty());
		return map;
	}

	private boolean isNew(Topic topic, User user) {
		return user != null && !topic.author.equals(user.id) && !list(data.read, user).contains(topic.id);
	}

	/** Topics that match, the latest activity first. */
	private List<Topic> topics(Predicate<Topic> filter) {
		List<Topic> topics = new ArrayList<>();
		for (Topic topic : data.topics) {
			if (filter.test(topic)) {
				topics.add(topic);
			}
		}
		topics.sort(Comparator.comparing((Topic t) -> t.time).reversed());
		return topics;
	}

	private Map<String, Object> page(List<Topic> topics, Object start, Object end, User user) {
		Map<String, Object> answer = new HashMap<>();
		answer.put("total_topic_num", topics.size());
		int from = Math.min((Integer) start, topics.size());
		answer.put("topics", rows(topics.subList(from, Math.max(from, Math.min((Integer) end + 1, topics.size()))), user).toArray());
		return answer;
	}

	private List<Object> rows(List<Topic> topics, User user) {
		List<Object> rows = new ArrayList<>();
		for (Topic topic : topics) {
			Map<String, Object> row = new HashMap<>();
			row.put("forum_id", topic.forum);
			row.put("topic_id", topic.id);
			row.put("topic_title", bytes(topic.title));
			row.put("short_content", bytes(topic.text));
			row.put("topic_author_id", topic.author);
			row.put("topic_author_name", bytes(findUser(null, topic.author).name));
			row.put("icon_url", "");
			// last_reply_time repeats the topic's own time even when the topic has replies, so
			// here it never moves past post_time.
			row.put("post_time", Date.from(Instant.parse(topic.time)));
			row.put("last_reply_time", Date.from(Instant.parse(topic.time)));
			row.put("reply_number", topic.replies == null ? 0 : topic.replies.size());
			row.put("view_number", topic.views);
			// like_count is fixed at 0 here, and icon_url is always empty.
			row.put("like_count", 0);
			row.put("new_post", isNew(topic, user));
			row.put("is_subscribed", user != null && list(data.subscriptions, user).contains(topic.id));
			row.put("can_subscribe", user != null);
			row.put("is_closed", topic.closed);
			row.put("is_deleted", false);
			rows.add(row);
		}
		return rows;
	}

	private Map<String, Object> conversations(User user, int start, int end) {
		List<Object> list = new ArrayList<>();
		List<Talk> mine = new ArrayList<>();
		for (Talk talk : data.conversations) {
			if (talk.participants.contains(user.id)) {
				mine.add(talk);
			}
		}
		mine.sort(Comparator.comparing((Talk t) -> t.time).reversed());
		for (Talk talk : mine.subList(Math.min(start, mine.size()), Math.min(end + 1, mine.size()))) {
			Map<String, Object> row = new HashMap<>();
			row.put("conv_id", talk.id);
			row.put("conv_subject", bytes(talk.subject));
			row.put("last_user_name", findUser(null, talk.starter).name);
			row.put("last_conv_time", Date.from(Instant.parse(talk.time)));
			Map<String, Object> participants = new LinkedHashMap<>();
			for (String id : talk.participants) {
				Map<String, Object> participant = new HashMap<>();
				participant.put("username", bytes(findUser(null, id).name));
				participant.put("icon_url", "");
				participants.put(findUser(null, id).name, participant);
			}
			row.put("participants", participants);
			list.add(row);
		}
		Map<String, Object> answer = result(true, "");
		answer.put("conversation_count", mine.size());
		answer.put("list", list.toArray());
		return answer;
	}

	User findUser(String name, String id) {
		for (User user : data.users) {
			if (user.name.equals(name) || user.id.equals(id)) {
				return user;
			}
		}
		return null;
	}

	private static List<String> list(Map<String, List<String>> map, User user) {
		return map.computeIfAbsent(user.id, id -> new ArrayList<>());
	}

	private static Map<String, Object> result(boolean ok, String message) {
		Map<String, Object> result = new HashMap<>();
		result.put("result", ok);
		result.put("result_text", bytes(message));
		return result;
	}

	private static String text(Object value) {
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
	}

	private static byte[] bytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}
}
