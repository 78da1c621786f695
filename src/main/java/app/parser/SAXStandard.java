/*
 * Turns an RSS or Atom document into an RSSFeed of RSSItem objects through SAX callbacks.
 * startElement picks a parse state from each element's local name and reads href and url
 * attributes, characters buffers text only while inside an item or entry, and endElement copies
 * that text into the current item. When an item closes, an image is chosen from an attribute, a
 * content url or the first img tag in the description, the description is trimmed, and the item is
 * added to the feed. Along the way the handler tracks the latest item title and, when once is 1, a
 * parsed publish date.
 */
package app.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXStandard extends DefaultHandler{
	/**
	 * Replaced by each startDocument, so getFeed returns the feed of the most recent parse.
	 */
	RSSFeed feed;
    RSSItem item;
    /**
     * Set only in the pubdate branch of characters, and only when once is 1 and a title has been
     * stored; otherwise it keeps its earlier value or null.
     */
    Date lastpostdate;
    String lasttitle;
    
    /**
     * characters buffers text for the title, link, description and image states; the pubdate state
     * passes text straight to the item.
     */
    final int state_unknown = 0;
    final int state_title = 1;
    final int state_description = 2;
    final int state_link = 3;
    final int state_pubdate = 4;
    final int state_image = 5;
    
    final int state_content = 6;
   
    
    int currentState = state_unknown;
    /**
     * Cleared at every start tag, so only text after the last opening tag reaches endElement.
     */
    private final StringBuilder mStringBuilder = new StringBuilder();

    /**
     * tempImage holds a url attribute from a content element, used only if the item closes with no
     * image; tempDesc holds a later description or encoded text, searched for an img tag.
     */
    String tempImage = "";
    String tempDesc = "";
    
    /**
     * dateFormat2 reads RSS-style dates and is tried first; dateFormat3 reads ISO-style dates with
     * milliseconds and a zone offset.
     */
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    
    
    int once = 0;
    
    /**
     * itemFound is true between an item's start and end, so channel-level title, link and image
     * text is ignored; imageFound stops element text from replacing an image already found.
     */
    boolean itemFound = false;
    boolean imageFound = false;
    
    public RSSFeed getFeed(){
    	return feed;
    }
    
    public void setOnce(int Once)
    {
    	once=Once;
    }
    
    public Date getLastPostDate()
    {
    	return lastpostdate; 
    }
    
    public String getLastTitle()
    {
    	return lasttitle; 
    }

    @Override
    public void startDocument() throws SAXException {
        feed = new RSSFeed();
        item = new RSSItem();
        // Marker meaning no item title yet; the pubdate branch does not record lastpostdate while
        // lasttitle is still this value.
        lasttitle="1";
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	mStringBuilder.setLength(0);
        // A new <item> or <entry> block starts with a fresh item
    	
        if (localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("entry")) {
        	itemFound = true;
        	item = new RSSItem();
            currentState = state_unknown;
        } else if (localName.equalsIgnoreCase("title")) {
        	if(currentState != state_content)
        	{
        		currentState = state_title;
        	}
        } else if (localName.equalsIgnoreCase("description") || localName.equalsIgnoreCase("encoded")) {
        	currentState = state_description;
        } else if (localName.equalsIgnoreCase("link")) {
        	currentState = state_link;
        	// An Atom entry gives its address in href; the first one is kept.
        	if(itemFound && item.getLink() == null)
        	{
        		item.setLink(attributes.getValue("href"));
        	}
        } else if ((localName.equalsIgnoreCase("pubdate") || localName.equalsIgnoreCase("published") || localName.equalsIgnoreCase("date")) && !qName.contains("atom")) {
        	currentState = state_pubdate;
        } else if (localName.equalsIgnoreCase("thumbnail") || localName.equalsIgnoreCase("image") || localName.equalsIgnoreCase("enclosure")) {
        	currentState = state_image;
        	if(itemFound)
        	{
        		// Any earlier image is overwritten with this url attribute, which may be null;
        		// imageFound is set only when a value was present.
        		item.setImage(attributes.getValue("url"));
        		if(item.getImage() != null)
        		{
        			imageFound = true;
        		}
        	}
        } else if (localName.equalsIgnoreCase("content")) {
        	// endElement has no content branch, so of a content element only its url attribute is
        	// kept.
        	currentState = state_image;
        	if(itemFound)
        	{
        		// Atom <content> carries no url attribute
        		String url = attributes.getValue("url");
        		if(url != null)
        		{
        			tempImage = url;
        		}
        	}
        } else {
        	currentState = state_unknown;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("entry")) {
        	if(itemFound)
            {
	        	
	        	// Fallback order: an image already set, then a content url, then the first img src
	        	// in the description, then the first in tempDesc; e.g. '<p><img class="a"
	        	// src="x.jpg"></p>' yields x.jpg.
	        	if(item.getImage() == null && !tempImage.equals(""))
	            {
	            	item.setImage(tempImage);
	            	tempImage = "";
	            }
	            else if(item.getImage() == null && tempImage.equals(""))
	            {
	            	// A null description makes matcher throw, and the empty catch then leaves the
	            	// item without an image.
	            	try{
	            		String theRegex = "<img[^>]* src=\"([^\"]*)\"[^>]*>";
	            		Pattern p = Pattern.compile(theRegex);
	            		Matcher m = p.matcher(item.getDescription());
	            		if(m.find()){
	            			item.setImage(m.group(1));
	            		}else if(item.getImage() == null && !tempDesc.equals(""))
		            	{
		            		Matcher m2 = p.matcher(tempDesc);
		            		if(m2.find()){
		            			item.setImage(m2.group(1));
		            		}
		            	}
	            	}catch (Exception e){ }
	            }
	        	
	        	if(item.getDescription() == null)
	            {
	            	item.setDescription("");
	            }
	        	
	            // Strips every img tag matched by the same pattern, then cuts the text from a
	            // '<p>The post ' or '<p>Published by' paragraph to the end.
	            item.setDescription(item.getDescription().replaceAll("<img[^>]* src=\"([^\"]*)\"[^>]*>", "").trim());
	            int index = item.getDescription().indexOf("<p>The post ");
	            
	            if (index != -1)
	            {
	            	String shortened = item.getDescription().substring(0, index);
	            	item.setDescription(shortened);
	            }
	            
	            int index2 = item.getDescription().indexOf("<p>Published by");
	            
	            if (index2 != -1)
	            {
	            	String shortened2 = item.getDescription().substring(0, index2);
	            	item.setDescription(shortened2);
	            }
	            
	        	feed.addItem(item);
	            // Resets per-item state so the next item starts with no pending content url, extra
	            // description or image flag.
	            tempDesc = "";
	            tempImage = "";
	            itemFound = false;
	            imageFound= false;
            }
        } else if (localName.equalsIgnoreCase("description") || localName.equalsIgnoreCase("encoded")) {
        	if(itemFound)
            {
	        	// The first description or encoded element of an item wins; a later one, e.g.
	        	// encoded after description, goes only to tempDesc for the image search.
	        	if(item.getDescription() == null)
	        	{
	        		item.setDescription(mStringBuilder.toString().trim());
	        	}
	        	else
	        	{
	        		tempDesc = mStringBuilder.toString().trim();
	        	}
            }
        } else if (localName.equalsIgnoreCase("title")) {
        	if(itemFound)
            {
        		// Only an item's first title is kept; lasttitle follows the most recent item title
        		// in the document.
        		if(currentState != state_content && item.getTitle() == null)
        		{
	        		item.setTitle(mStringBuilder.toString().trim());
	        		lasttitle = mStringBuilder.toString().trim();
        		}
            }
        } else if (localName.equalsIgnoreCase("link")) {
        	// An empty link, as in Atom, keeps the href read in startElement.
        	if(itemFound && mStringBuilder.length() > 0)
            {
        		item.setLink(mStringBuilder.toString().trim());
            }
        } else if (localName.equalsIgnoreCase("thumbnail") || localName.equalsIgnoreCase("image") || localName.equalsIgnoreCase("enclosure")){
        	if(itemFound)
            {
        		if(!imageFound && mStringBuilder.length() > 0){
	        		item.setImage(mStringBuilder.toString().trim());
	        		if(item.getImage() != null)
	        		{
	        			imageFound = true;
	        		}
            	}
            }
        }
        // With the state back at unknown, text between this end tag and the next start tag is not
        // buffered.
        currentState = state_unknown;
    }    
    
    @Override 
    public void characters(char[] ch, int start, int length) {

    	String strCharacters = new String(ch, start, length);
    	if(itemFound)
        {
	        // One element's text may arrive over several calls, so buffered states append; pubdate
	        // instead sets the item date from each chunk.
	        switch (currentState) {
		        case state_title:
		        	mStringBuilder.append(ch, start, length);
		            break;
		        case state_link:
		        	mStringBuilder.append(ch, start, length);
		            break;
		        case state_description:
		        	mStringBuilder.append(ch, start, length);
		        	break;
		        case state_image:
		        	mStringBuilder.append(ch, start, length);
		        	break;
		        case state_pubdate:
		        	item.setDate(strCharacters);
		        	// Parses only when once is 1 and lasttitle is no longer the marker set in
		        	// startDocument.
		        	if(once == 1 && lasttitle != "1")
		        	{
		        		try{
		        			// The RSS layout is tried, then the ISO layout; if both fail,
		        			// lastpostdate keeps its earlier value.
		        			lastpostdate=dateFormat2.parse(strCharacters.replace(" +0000", ""));
		        		}catch (ParseException e) {
		        			e.printStackTrace();
		        			try{
		        				lastpostdate=dateFormat3.parse(strCharacters.replace(" +0000", ""));
		        			} catch (ParseException f) {
		        				f.printStackTrace();
		        			}
		        		}
	        		}
		        	break;
	        }
        }
    }
}
