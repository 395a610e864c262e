/*
 * Checks RssReader20 against small in-memory documents: both RSS 2.0 channels and Atom feeds come
 * out as a Feed of Entry objects. Each entry carries its id, unescaped title, content, date and
 * Link objects, and an Atom entry also carries media enclosures. Expected dates are built in UTC
 * by a helper, so they name absolute instants. One test pins down that parsing dates does not
 * depend on the default locale; another covers non-feed and malformed input.
 */
package com.soldavan.player.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The feed reader the feed download uses: RSS 2.0 items and Atom entries become entries with
 * their links and enclosures.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    /**
     * Encodes the text as UTF-8 bytes; none of the XML declarations here names another encoding,
     * so accented characters such as the é in the first test come through intact.
     */
    private static Feed read(String xml) throws Exception {
        return new RssReader20().read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Date date(String pattern, String value) throws Exception {
        // The patterns used are numeric only, so this helper still parses correctly while the
        // third test has switched the default locale to German.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Pinning UTC makes each expected value an absolute instant, independent of the machine's
        // time zone, just as the GMT or offset dates in the feeds are.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value);
    }

    @Test
    public void rssItemsBecomeEntriesWithTheirEnclosuresAsLinks() throws Exception {
        // The channel-level title must not become an entry. The title's &amp; must come out
        // unescaped, the CDATA description must stay as markup text, and the enclosure must turn
        // into the item's one link.
        Feed feed = read("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel>"
                + "<title>Channel title is not an entry</title>"
                + "<item><guid>n1</guid><title>Caf\u00e9 &amp; bar</title>"
                + "<description><![CDATA[<p>Soup <b>today</b></p>]]></description>"
                + "<pubDate>Tue, 01 Dec 2026 08:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://h/a.jpg\" type=\"image/jpeg\" length=\"1\"/></item>"
                + "<item><guid>n2</guid><title>Second</title>"
                + "<pubDate>Tue, 01 Dec 2026 08:00:00 GMT</pubDate><atom:updated>2026-12-02T09:30:00Z</atom:updated></item>"
                + "</channel></rss>");

        // Two items give two entries; the channel title is not counted.
        assertEquals(2, feed.size());
        Entry first = feed.get(0);
        assertEquals("n1", first.getId());
        assertEquals("Caf\u00e9 & bar", first.getTitle());
        assertEquals("<p>Soup <b>today</b></p>", first.getContent());
        assertEquals(date("yyyy-MM-dd HH:mm:ss", "2026-12-01 08:00:00"), first.getPubDate());
        List<Link> links = new ArrayList<>();
        for (Link link : first) links.add(link);
        assertEquals(1, links.size());
        assertEquals("image/jpeg", links.get(0).getType());
        assertEquals("http://h/a.jpg", links.get(0).getUrl());
        // For an RSS enclosure the url attribute is returned both by getUrl and by getHref.
        assertEquals("http://h/a.jpg", links.get(0).getHref());

        // the later date element in the document wins
        assertEquals(date("yyyy-MM-dd HH:mm:ss", "2026-12-02 09:30:00"), feed.get(1).getPubDate());
        // An item without a description gives null content, not an empty string.
        assertNull(feed.get(1).getContent());
    }

    @Test
    public void atomEntriesBecomeEntriesWithLinksAndMedia() throws Exception {
        // Atom content of type html is entity-escaped once and must come out as real markup. Links
        // must come back in document order. A media:content element, whether inside media:group or
        // directly under the entry, supplies the enclosure.
        Feed feed = read("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<title>Feed title</title><id>urn:feed</id>"
                + "<entry><id>urn:e1</id><title>Town hall</title><summary>At noon</summary>"
                + "<content type=\"html\">&lt;p&gt;At &lt;i&gt;noon&lt;/i&gt;&lt;/p&gt;</content>"
                + "<published>2026-12-01T10:00:00Z</published>"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"http://h/e1\"/>"
                + "<link rel=\"enclosure\" type=\"video/mp4\" href=\"http://h/e1.mp4\"/>"
                + "<media:group><media:content url=\"http://h/e1.png\" type=\"image/png\"/></media:group></entry>"
                + "<entry><id>urn:e2</id><title>Later</title>"
                + "<media:content url=\"http://h/e2.jpg\" type=\"image/jpeg\"/></entry>"
                + "</feed>");

        assertEquals(2, feed.size());
        Entry entry = feed.get(0);
        assertEquals("urn:e1", entry.getId());
        assertEquals("Town hall", entry.getTitle());
        assertEquals("At noon", entry.getSummary());
        assertEquals("<p>At <i>noon</i></p>", entry.getContent());
        assertEquals(date("yyyy-MM-dd HH:mm:ss", "2026-12-01 10:00:00"), entry.getPubDate());
        List<Link> links = new ArrayList<>();
        for (Link link : entry) links.add(link);
        // Only the two link elements count as links; the media:content elements do not add to this
        // list.
        assertEquals(2, links.size());
        assertEquals("text/html", links.get(0).getType());
        assertEquals("http://h/e1", links.get(0).getHref());
        assertEquals("video/mp4", links.get(1).getType());
        assertEquals("http://h/e1.mp4", links.get(1).getUrl());
        // The enclosure comes from media:content (image/png), not from the link with
        // rel="enclosure" (video/mp4).
        assertEquals("http://h/e1.png", entry.getEnclosure().getUrl());
        assertEquals("image/png", entry.getEnclosure().getType());

        assertEquals("image/jpeg", feed.get(1).getEnclosure().getType());
        // An entry with no date element gives a null date.
        assertNull(feed.get(1).getPubDate());
    }

    @Test
    public void datesKeepTheirZoneWhateverTheDeviceLanguage() throws Exception {
        Locale language = Locale.getDefault();
        // Under a German default locale, day and month names differ from the English ones in RSS
        // dates, so a reader that parsed with the default locale would fail on "Tue, ...".
        Locale.setDefault(Locale.GERMANY);
        try {
            Feed feed = read("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel>"
                    + "<item><guid>n1</guid><pubDate>Tue, 01 Dec 2026 10:00:00 +0200</pubDate></item>"
                    + "<item><guid>n2</guid><atom:updated>2026-12-02T11:30:00+02:00</atom:updated></item>"
                    + "</channel></rss>");

            // A time of 10:00 at +0200 is 08:00 UTC; the next line is likewise 11:30 at +02:00,
            // which is 09:30 UTC.
            assertEquals(date("yyyy-MM-dd HH:mm:ss", "2026-12-01 08:00:00"), feed.get(0).getPubDate());
            assertEquals(date("yyyy-MM-dd HH:mm:ss", "2026-12-02 09:30:00"), feed.get(1).getPubDate());
        } finally {
            // Restored in finally, so later tests in the same JVM keep the original locale even
            // when an assert fails.
            Locale.setDefault(language);
        }
    }

    @Test
    public void otherDocumentsGiveNoEntriesAndBrokenOnesFail() throws Exception {
        // Item elements outside an rss or feed root give no entries, so the result is an empty
        // feed rather than an error.
        assertEquals(0, read("<html><body><item><title>x</title></item></body></html>").size());
        // Truncated XML must throw; any RuntimeException subclass satisfies the assert.
        assertThrows(RuntimeException.class, () -> read("<rss><channel><item><title>cut off"));
    }
}
