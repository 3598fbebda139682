/*
 * Reads RSS 2.0 documents rooted at rss, turning the children of each item element into FeedItem
 * fields; any element not listed below is ignored.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 2.0. */
public class RssFeedParser extends FeedParser {
	public RssFeedParser(Context context) {
		super(context);
	}

	@Override
	protected String rootName() {
		return "rss";
	}

	@Override
	protected String itemName() {
		return "item";
	}

	@Override
	protected void readItemElement(XmlPullParser parser, String name, FeedItem item) throws Exception {
		switch (name) {
			case "title":
				item.setTitle(parser.nextText().trim());
				break;
			case "link":
				item.setLink(parser.nextText().trim());
				break;
			case "description":
				item.setDescription(parser.nextText().trim());
				break;
			case "pubDate":
				// pubDate is in RFC 822 form, parsed with US day and month names; text that does
				// not match leaves the date null instead of failing the feed.
				item.setPubDate(parseDate(parser.nextText(), "EEE, dd MMM yyyy HH:mm:ss Z"));
				break;
			case "guid":
				item.setGuid(parser.nextText().trim());
				break;
			case "author":
			case "dc:creator":
				item.setAuthor(parser.nextText().trim());
				break;
			case "enclosure":
				// Enclosure and thumbnail values are attributes, read without advancing the
				// parser.
				item.setEnclosureLink(parser.getAttributeValue(null, "url"));
				item.setEnclosureType(parser.getAttributeValue(null, "type"));
				break;
			case "itunes:duration":
				// Expects whole seconds; a value that is not an integer throws, and parse then
				// reports the whole feed as Failed.
				item.setEnclosureDuration(Integer.valueOf(parser.nextText().trim()));
				break;
			case "media:thumbnail":
				item.setImageLink(parser.getAttributeValue(null, "url"));
				break;
			default:
				break;
		}
	}
}
