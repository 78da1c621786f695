/*
 * Tests run SAXStandard as a content handler under a JDK SAX reader, using RSS text wrapped in a
 * channel. They then check the items of the resulting RSSFeed and the handler's last-post date and
 * title. parse builds the document and passes the once value to setOnce before reading. item wraps
 * one item body after a title of T and requires exactly one item.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.parser.RSSFeed;
import app.parser.RSSItem;
import app.parser.SAXStandard;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The parser's rules, on feeds parsed as the app parses them. */
public class SAXStandardTest {
    static SAXStandard parse(String items, int once) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        SAXStandard handler = new SAXStandard();
        handler.setOnce(once);
        reader.setContentHandler(handler);
        // The factory is not namespace-aware by default, so the handler receives prefixed names
        // such as media:content, and the root declares both prefixes so that such items are
        // well-formed.
        reader.parse(new InputSource(new StringReader("<rss xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Feed</title>"
                + items + "</channel></rss>")));
        return handler;
    }

    static RSSItem item(String body) throws Exception {
        RSSFeed feed = parse("<item><title>T</title>" + body + "</item>", 0).getFeed();
        assertEquals(1, feed.getItemCount());
        return feed.getItem(0);
    }

    @Test
    public void imageComesFromTheElementThenContentThenDescriptions() throws Exception {
        // The markup is escaped, so the description holds it as text rather than as child
        // elements.
        String img = "&lt;img class=\"a\" src=\"d.png\"&gt;";
        // A thumbnail wins over media:content, and media:content wins over an image in the
        // description.
        assertEquals("t.png", item("<media:content url=\"c.png\"/><media:thumbnail url=\"t.png\"/><description>" + img + "</description>").getImage());
        assertEquals("e.png", item("<enclosure>e.png</enclosure>").getImage());
        assertEquals("c.png", item("<media:content url=\"c.png\"/><description>" + img + "</description>").getImage());
        RSSItem fromDescription = item("<description>" + img + "&lt;p&gt;Text&lt;/p&gt;</description>");
        assertEquals("d.png", fromDescription.getImage());
        assertEquals("<p>Text</p>", fromDescription.getDescription());
        // With no image in the description, the image is taken from content:encoded, while the
        // description keeps the first text.
        RSSItem fromSecond = item("<description>First</description><content:encoded>" + img.replace("d.png", "s.png") + "</content:encoded>");
        assertEquals("s.png", fromSecond.getImage());
        assertEquals("First", fromSecond.getDescription());
        // A single-quoted src yields no image, so only double-quoted src values are matched.
        assertNull(item("<description>&lt;img src='q.png'&gt;</description>").getImage());
    }

    @Test
    public void footersAreCutAndTheFirstTitleKept() throws Exception {
        // The second title is ignored, the link's surrounding spaces are trimmed, and the
        // paragraph beginning "The post" is cut away.
        RSSItem item = item("<title>Second</title><link> https://a.invalid/x </link>"
                + "<description>Body&lt;p&gt;The post Body appeared first&lt;/p&gt;</description>");
        assertEquals("T", item.getTitle());
        assertEquals("https://a.invalid/x", item.getLink());
        assertEquals("Body", item.getDescription());
        // The space before the cut paragraph survives, so the remaining text is not trimmed.
        assertEquals("Body ", item("<description>Body &lt;p&gt;Published by Someone&lt;/p&gt;</description>").getDescription());
        // An item without a description gives an empty string, not null.
        assertEquals("", item("").getDescription());
    }

    @Test
    public void atomEntriesKeepTheirFirstLink() throws Exception {
        SAXStandard handler = parse("<entry><title>A</title><link rel=\"alternate\" href=\"https://a.invalid/1\"/>"
                + "<link rel=\"replies\" href=\"https://a.invalid/1#c\"/><published>2026-12-11T08:15:00.000+0000</published>"
                + "</entry>", 1);
        RSSItem entry = handler.getFeed().getItem(0);
        assertEquals("https://a.invalid/1", entry.getLink());
        assertEquals("2026-12-11T08:15:00.000+0000", entry.getDate());
        // The entry keeps its date text unchanged, while getLastPostDate holds the same value
        // parsed with the millisecond and offset pattern.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse("2026-12-11T08:15:00.000+0000"), handler.getLastPostDate());
    }

    @Test
    public void lastPostDateIsTheLastItemsAndOnlyWithSetOnce() throws Exception {
        String items = "<item><title>New</title><pubDate>Tue, 15 Dec 2026 18:00:00 +0000</pubDate></item>"
                + "<item><title>Old</title><pubDate>Sun, 13 Dec 2026 09:30:00 +0000</pubDate></item>";
        assertNull(parse(items, 0).getLastPostDate());
        // The expected date is parsed without its offset, in the default time zone.
        Date last = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).parse("Sun, 13 Dec 2026 09:30:00");
        Locale device = Locale.getDefault();
        // A German default locale shows that English day and month names still parse. The finally
        // block restores the device locale so that later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        SAXStandard handler;
        try {
            handler = parse(items, 1);
        } finally {
            Locale.setDefault(device);
        }
        assertEquals(last, handler.getLastPostDate());
        // The last item in document order is reported even though it is the older one.
        assertEquals("Old", handler.getLastTitle());
        assertEquals("Tue, 15 Dec 2026 18:00:00 +0000", handler.getFeed().getItem(0).getDate());
    }
}
