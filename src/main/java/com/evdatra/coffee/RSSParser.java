package com.evdatra.coffee;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.List;

/**
 * SAX handler for an RSS 2.0 document: each item element appends one RSSItem to the list, with
 * its title, description, pubDate and link. Text outside items makes no item.
 */
public class RSSParser extends DefaultHandler {
	private final List<RSSItem> list;
	private RSSItem item = null;
	private final StringBuilder text = new StringBuilder();

	public RSSParser(List<RSSItem> list) {
		this.list = list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if (name(localName, qName).equals("item"))
			item = new RSSItem();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String sName = name(localName, qName);
		if (item == null)
			return;
		String sText = text.toString().trim();
		if (sName.equals("item")) {
			list.add(item);
			item = null;
		} else if (sName.equals("title")) {
			item.rssTitle = sText;
		} else if (sName.equals("description")) {
			item.rssDescription = sText;
		} else if (sName.equals("pubDate")) {
			item.rssDate = sText;
		} else if (sName.equals("link")) {
			item.rssLink = sText;
		}
	}

	private static String name(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
