/*
 * Holds one feed entry's title, description, link, date text and image address as plain fields
 * with getters and setters, and is serialisable.
 */
package app.parser;

import java.io.Serializable;

/**
 * One article of a feed. The date is kept as the feed's own text; the screens parse it.
 */
public class RSSItem implements Serializable {
    /**
     * The UID is fixed, so copies serialised earlier stay readable while it is unchanged.
     */
    private static final long serialVersionUID = 1L;
    private String title;
    private String description;
    private String link;
    private String date;
    private String image;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
