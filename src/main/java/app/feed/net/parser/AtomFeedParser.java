/*
 * Reads Atom documents rooted at feed, making one FeedItem for each entry element and filling its
 * title, link, guid, date, description and author from the entry's child elements.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom 1.0. */
public class AtomFeedParser extends FeedParser {
	public AtomFeedParser(Context context) {
		super(context);
	}

	@Override
	protected String rootName() {
		return "feed";
	}

	@Override
	protected String itemName() {
		return "entry";
	}

	@Override
	protected void readItemElement(XmlPullParser parser, String name, FeedItem item) throws Exception {
		switch (name) {
			case "title":
				item.setTitle(parser.nextText().trim());
				break;
			case "link":
				// Only rel enclosure fills the enclosure; a link with no rel or rel alternate
				// becomes the item link, and other rels such as self are skipped. The values are
				// attributes, so the parser is not advanced.
				String rel = parser.getAttributeValue(null, "rel");
				if ("enclosure".equals(rel)) {
					item.setEnclosureLink(parser.getAttributeValue(null, "href"));
					item.setEnclosureType(parser.getAttributeValue(null, "type"));
				} else if (rel == null || "alternate".equals(rel)) {
					item.setLink(parser.getAttributeValue(null, "href"));
				}
				break;
			case "id":
				item.setGuid(parser.nextText().trim());
				break;
			case "published":
			case "updated":
				// The first of published or updated that parses wins; when its text does not match
				// the pattern, the date stays null and a later one is tried.
				if (item.getPubDate() == null) {
					item.setPubDate(parseDate(parser.nextText(), "yyyy-MM-dd'T'HH:mm:ssXXX"));
				}
				break;
			case "summary":
			case "content":
				// Whichever of summary or content comes first sets the description.
				if (item.getDescription() == null) {
					item.setDescription(parser.nextText().trim());
				}
				break;
			case "name":
				// Every name element inside the entry sets the author, so the last one wins.
				item.setAuthor(parser.nextText().trim());
				break;
			default:
				break;
		}
	}
}
