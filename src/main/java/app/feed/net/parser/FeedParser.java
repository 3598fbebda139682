package app.feed.net.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a feed's link and reads it as one feed format. The result is Failed when the link
 * does not answer 200 or its document is not of this parser's format.
 */
public abstract class FeedParser {
	protected final Context context;

	protected FeedParser(Context context) {
		this.context = context;
	}

	/** Name of the document's root element. */
	protected abstract String rootName();

	/** Name of the element that holds one item. */
	protected abstract String itemName();

	/** Reads one element of the item at the parser's start tag. */
	protected abstract void readItemElement(XmlPullParser parser, String name, FeedItem item) throws Exception;

	public FeedParseResult parse(Feed feed) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new FeedParseResult(FeedParseResult.Status.Failed, null);
			}
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				parser.nextTag();
				if (!rootName().equals(parser.getName())) {
					return new FeedParseResult(FeedParseResult.Status.Failed, null);
				}
				Feed result = new Feed();
				result.setLink(feed.getLink());
				result.setFeedItems(new ArrayList<>());
				readDocument(parser, result);
				return new FeedParseResult(FeedParseResult.Status.Success, result);
			}
		} catch (Exception ex) {
			return new FeedParseResult(FeedParseResult.Status.Failed, null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void readDocument(XmlPullParser parser, Feed feed) throws Exception {
		FeedItem item = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals(itemName())) {
					item = new FeedItem();
					item.setGuid(parser.getAttributeValue(null, "rdf:about"));
				} else if (item != null) {
					readItemElement(parser, name, item);
				} else if (name.equals("title") && feed.getTitle() == null) {
					feed.setTitle(parser.nextText().trim());
				} else if ((name.equals("url") || name.equals("logo")) && feed.getImageLink() == null) {
					feed.setImageLink(parser.nextText().trim());
				}
			} else if (event == XmlPullParser.END_TAG && item != null && parser.getName().equals(itemName())) {
				if (item.getGuid() == null) {
					item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
				}
				feed.getFeedItems().add(item);
				item = null;
			}
		}
	}

	/** Milliseconds of a date in the given pattern, or null when it does not match. */
	protected static Long parseDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text.trim()).getTime();
		} catch (Exception ex) {
			return null;
		}
	}
}
