/*
 * Reads RSS 1.0 documents rooted at rdf:RDF with the RSS 2.0 item rules; each item's guid starts
 * as its rdf:about attribute.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 1.0 (RDF): the RSS 2.0 item elements, with its date in dc:date. */
public class RdfFeedParser extends RssFeedParser {
	public RdfFeedParser(Context context) {
		super(context);
	}

	@Override
	protected String rootName() {
		return "rdf:RDF";
	}

	@Override
	protected void readItemElement(XmlPullParser parser, String name, FeedItem item) throws Exception {
		// dc:date uses the ISO 8601 pattern with zone offset, and each one overwrites the date.
		if (name.equals("dc:date")) {
			item.setPubDate(parseDate(parser.nextText(), "yyyy-MM-dd'T'HH:mm:ssXXX"));
		} else {
			super.readItemElement(parser, name, item);
		}
	}
}
