/*
 * Serializable record of an item's title, description, date and link, all held as public strings.
 */
package com.evdatra.coffee;

public class RSSItem implements java.io.Serializable {
    public String rssTitle;
    public String rssDescription;
    public String rssDate;
    public String rssLink;

    public RSSItem(){
    	super();
    }
}
