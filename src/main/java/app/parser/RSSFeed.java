package app.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of one feed, or of the merged master feed, in the order they were added.
 */
public class RSSFeed implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<RSSItem> itemlist = new ArrayList<RSSItem>();
    private String feedURL;

    public void addItem(RSSItem item) {
        itemlist.add(item);
    }

    public RSSItem getItem(int location) {
        return itemlist.get(location);
    }

    public int getItemCount() {
        return itemlist.size();
    }

    public String getFeedURL() {
        return feedURL;
    }

    public void setFeedURL(String url) {
        feedURL = url;
    }
}
