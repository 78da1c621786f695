package app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Feed files that the tests make, so that no test reads a real site. */
public class Feeds {
    public static final String IMAGE = new File("stubs/feeds/blue.png").toURI().toString();

    public static String rssDate(long millis) {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(millis));
    }

    /** An RSS feed of n items, "name i", each published the given time ago, with an enclosure image. */
    public static String rss(String name, int n, long ageMillis) throws IOException {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < n; i++) {
            items.append("<item><title>").append(name).append(' ').append(i).append("</title>")
                    .append("<link>https://news.invalid/").append(name).append('/').append(i).append("</link>")
                    .append("<pubDate>").append(rssDate(System.currentTimeMillis() - ageMillis)).append("</pubDate>")
                    .append("<description>Text of ").append(name).append(' ').append(i).append("</description>")
                    .append("<enclosure url=\"").append(IMAGE).append("\"/></item>");
        }
        return file("<rss version=\"2.0\"><channel><title>" + name + "</title>" + items + "</channel></rss>");
    }

    public static String file(String xml) throws IOException {
        File file = File.createTempFile("feed", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }
}
