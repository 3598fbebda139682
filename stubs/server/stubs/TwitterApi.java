/*
 * Answers four Twitter v1.1 GET endpoints from tweets.json with only a few tweet fields; any other
 * path gives null.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stub server part: the Twitter REST endpoints that the Twitter Kit stand-in calls, answered from
 * stubs/data/tweets.json, newest tweet first: a user's timeline, a search over the words, a
 * collection's entries and a list's statuses. An unknown user, collection or list answers 404,
 * a request without the app's authorization 401.
 */
final class TwitterApi {
	static final class Data {
		List<Tweet> tweets;
		List<User> users;
		Map<String, List<Long>> collections;
		List<TwitterList> lists;
	}

	static final class Tweet {
		long id;
		String user;
		String text;
		String created_at;
	}

	static final class User {
		String screen_name;
		String name;
	}

	static final class TwitterList {
		String slug;
		String owner;
		List<String> members;
	}

	private final Data data;

	TwitterApi(Path file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			data = new Gson().fromJson(reader, Data.class);
		}
	}

	/** The JSON answer to a GET of the path below /twitter/1.1/, or null for 404. */
	JsonElement get(String path, String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
			}
		}
		switch (path) {
			case "statuses/user_timeline.json":
				String name = params.get("screen_name");
				return user(name) == null ? null : tweets(t -> t.user.equals(name));
			case "search/tweets.json":
				// Unlike Twitter's search, each word matches any substring of the text, ignoring
				// case, count and paging parameters are ignored, and the answer lacks
				// search_metadata.
				String[] words = params.getOrDefault("q", "").toLowerCase().split("\\s+");
				JsonObject search = new JsonObject();
				search.add("statuses", tweets(t -> {
					for (String word : words) {
						if (!t.text.toLowerCase().contains(word)) {
							return false;
						}
					}
					return true;
				}));
				return search;
			case "collections/entries.json":
				List<Long> ids = data.collections.get(params.get("id"));
				if (ids == null) {
					return null;
				}
				JsonObject byId = new JsonObject();
				JsonArray timeline = new JsonArray();
				for (Long id : ids) {
					for (JsonElement tweet : tweets(t -> t.id == id)) {
						byId.add(String.valueOf(id), tweet);
						JsonObject entry = new JsonObject();
						JsonObject ref = new JsonObject();
						// Entries carry only the tweet id, without the sort_index and the users
						// object of Twitter's answer.
						ref.addProperty("id", String.valueOf(id));
						entry.add("tweet", ref);
						timeline.add(entry);
					}
				}
				JsonObject objects = new JsonObject();
				objects.add("tweets", byId);
				JsonObject response = new JsonObject();
				response.add("timeline", timeline);
				JsonObject collection = new JsonObject();
				collection.add("objects", objects);
				collection.add("response", response);
				return collection;
			case "lists/statuses.json":
				for (TwitterList list : data.lists) {
					if (list.slug.equals(params.get("slug")) && list.owner.equals(params.get("owner_screen_name"))) {
						return tweets(t -> list.members.contains(t.user));
					}
				}
				return null;
			default:
				return null;
		}
	}

	private User user(String screenName) {
		for (User user : data.users) {
			if (user.screen_name.equals(screenName)) {
				return user;
			}
		}
		return null;
	}

	private JsonArray tweets(Predicate<Tweet> filter) {
		List<Tweet> matching = new ArrayList<>();
		for (Tweet tweet : data.tweets) {
			if (filter.test(tweet)) {
				matching.add(tweet);
			}
		}
		matching.sort((a, b) -> Long.compare(b.id, a.id));
		JsonArray array = new JsonArray();
		for (Tweet tweet : matching) {
			JsonObject json = new JsonObject();
			json.addProperty("id", tweet.id);
			json.addProperty("id_str", String.valueOf(tweet.id));
			json.addProperty("text", tweet.text);
			json.addProperty("created_at", tweet.created_at);
			JsonObject user = new JsonObject();
			user.addProperty("screen_name", tweet.user);
			user.addProperty("name", user(tweet.user).name);
			json.add("user", user);
			array.add(json);
		}
		return array;
	}
}
