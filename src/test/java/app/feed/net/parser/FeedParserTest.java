/*
 * Checks the RSS, Atom and RDF parsers against feeds served by a local stub server that is started
 * once before the tests. Each test points a Feed's link at a path on that server and parses it.
 * The items helper asserts Success before returning the items, so a failed parse shows up as a
 * status mismatch instead of a null pointer. The last test checks that an HTML page, a missing
 * path and a feed in another format all give Failed.
 */
package app.feed.net.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
	/**
	 * The Robolectric application, used as the parsers' context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		// Static and @BeforeClass, so the server is up before any test in the class runs.
		stubs.StubServer.start();
	}

	private static Feed feed(String path) {
		Feed feed = new Feed();
		// The port must match the one the stub server listens on.
		feed.setLink("http://localhost:18765" + path);
		return feed;
	}

	private static List<FeedItem> items(FeedParseResult result) {
		assertEquals(FeedParseResult.Status.Success, result.getStatus());
		return result.getFeed().getFeedItems();
	}

	@Test
	public void rssReadsItemsDatesAuthorsAndEnclosures() {
		List<FeedItem> news = items(new RssFeedParser(context).parse(feed("/feeds/news.rss")));
		assertEquals(3, news.size());
		FeedItem first = news.get(0);
		assertEquals("City opens new concert hall", first.getTitle());
		assertEquals("news-1", first.getGuid());
		assertEquals("Amina", first.getAuthor());
		// Dates are compared as epoch milliseconds, so the parser must turn the feed's date into
		// the exact UTC instant.
		assertEquals(Instant.parse("2026-12-14T09:00:00Z").toEpochMilli(), (long) first.getPubDate());
		FeedParseResult podcast = new RssFeedParser(context).parse(feed("/feeds/podcast.rss"));
		assertEquals("http://localhost:18765/img/cast.png", podcast.getFeed().getImageLink());
		FeedItem episode = items(podcast).get(0);
		assertEquals("http://localhost:18765/media/episode1.mp3", episode.getEnclosureLink());
		assertEquals("audio/mpeg", episode.getEnclosureType());
		assertEquals(Integer.valueOf(1800), episode.getEnclosureDuration());
		// An episode without a duration gives null, not 0.
		assertNull(items(podcast).get(1).getEnclosureDuration());
	}

	@Test
	public void atomReadsAlternateLinksAndEitherDate() {
		FeedParseResult result = new AtomFeedParser(context).parse(feed("/feeds/tech.atom"));
		assertEquals("Tech Notes", result.getFeed().getTitle());
		List<FeedItem> entries = items(result);
		assertEquals("http://localhost:18765/tech/microphones", entries.get(0).getLink());
		assertEquals("urn:tech:1", entries.get(0).getGuid());
		assertEquals("Baraka", entries.get(0).getAuthor());
		assertEquals(Instant.parse("2026-12-13T12:00:00Z").toEpochMilli(), (long) entries.get(0).getPubDate());
		// As the test name says, an entry's date may come from either Atom date element; both
		// entries must yield their own instant.
		assertEquals(Instant.parse("2026-12-15T07:45:00Z").toEpochMilli(), (long) entries.get(1).getPubDate());
	}

	@Test
	public void rdfTakesTheGuidFromRdfAboutAndTheDateFromDcDate() {
		FeedParseResult result = new RdfFeedParser(context).parse(feed("/feeds/science.rdf"));
		assertEquals("Science Wire", result.getFeed().getTitle());
		FeedItem item = items(result).get(0);
		// As the test name says, the RDF item's guid comes from rdf:about and its date from
		// dc:date.
		assertEquals("http://localhost:18765/science/rhythm", item.getGuid());
		assertEquals("Neema", item.getAuthor());
		assertEquals(Instant.parse("2026-12-12T09:00:00Z").toEpochMilli(), (long) item.getPubDate());
	}

	@Test
	public void aPageAMissingLinkOrAnotherFormatFails() {
		for (FeedParser parser : new FeedParser[]{new RssFeedParser(context), new AtomFeedParser(context), new RdfFeedParser(context)}) {
			assertEquals(FeedParseResult.Status.Failed, parser.parse(feed("/pages/index.html")).getStatus());
			assertEquals(FeedParseResult.Status.Failed, parser.parse(feed("/feeds/missing.rss")).getStatus());
		}
		// A parser must reject a feed in another format. SyncManager's loop relies on this when it
		// tries the parsers in order on an untyped feed.
		assertEquals(FeedParseResult.Status.Failed, new RssFeedParser(context).parse(feed("/feeds/tech.atom")).getStatus());
		assertEquals(FeedParseResult.Status.Failed, new AtomFeedParser(context).parse(feed("/feeds/science.rdf")).getStatus());
	}
}
