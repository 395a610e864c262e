/*
 * Parses an Atom or an RSS 2.0 feed from a byte stream into one Feed, using a rule parser keyed by
 * absolute element paths. Atom and media-extension paths are namespace-qualified, while RSS paths
 * are plain. Each rule reacts to a start tag, to element text or to chosen attributes. The tag
 * rules for entry, item, link and enclosure create the current Entry or Link, and the text and
 * attribute rules then write into those shared fields, which depends on the document nesting these
 * children inside them. Rule state and the date formats are instance fields, so an instance
 * handles one parse at a time.
 */
package com.soldavan.player.rss;

import com.thebuzzmedia.sjxp.XMLParser;
import com.thebuzzmedia.sjxp.rule.DefaultRule;
import com.thebuzzmedia.sjxp.rule.IRule;
import com.thebuzzmedia.sjxp.rule.IRule.Type;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RssReader20 {

	// Atom
	private IRule<Feed> entry = new DefaultRule<Feed>(Type.TAG, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry") {
		// Only the start tag matters: a new Entry is added to the feed at once and stays current
		// until the next entry starts.
		@Override
		public void handleTag(XMLParser<Feed> parser, boolean start, Feed feed) {
			if (start) {
				currentEntry = new Entry();
				feed.addEntry(currentEntry);
			}
		}
	};

	/**
	 * Both published and updated write pubDate. When an entry has both, the one parsed later wins,
	 * and an unparseable value leaves the earlier date in place.
	 */
	private IRule<Feed> published = new DefaultRule<Feed>(Type.CHARACTER, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]published") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			try {
				currentEntry.setPubDate(parseAtomDate(value));
			} catch (ParseException e) {
				// ignore
			}
		}
	};

	private IRule<Feed> updated = new DefaultRule<Feed>(Type.CHARACTER, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]updated") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			try {
				currentEntry.setPubDate(parseAtomDate(value));
			} catch (ParseException e) {
				// ignore
			}
		}
	};

	private IRule<Feed> title = new DefaultRule<Feed>(Type.CHARACTER, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]title") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			currentEntry.setTitle(value);
		}
	};

	private IRule<Feed> contentType = new DefaultRule<Feed>(Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content", "type") {
		@Override
		public void handleParsedAttribute(XMLParser<Feed> parser, int attrIndex, String value, Feed feed) {
			currentEntry.setContentType(value);
		}
	};

	private IRule<Feed> contentText = new DefaultRule<Feed>(Type.CHARACTER, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			currentEntry.setContent(value);
		}
	};
	
	/**
	 * Each link start tag appends a fresh Link to the current entry, and linkAttr then fills it,
	 * so one entry can collect several links.
	 */
	private IRule<Feed> link = new DefaultRule<Feed>(Type.TAG, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]link") {
		@Override
		public void handleTag(XMLParser<Feed> parser, boolean start, Feed feed) {
			if (start) {
				currentLink = new Link();
				currentEntry.addLink(currentLink);
			}
			super.handleTag(parser, start, feed);
		}
	};

	private IRule<Feed> linkAttr = new DefaultRule<Feed>(Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]link", "type", "rel", "href") {
		@Override
		public void handleParsedAttribute(XMLParser<Feed> parser, int attrIndex, String value, Feed feed) {
			// attrIndex follows the order of the names given to this rule: 0 is type, 1 is rel, 2
			// is href.
			switch (attrIndex) {
			case 0:
				currentLink.setType(value);
				break;
			case 1:
				currentLink.setRel(value);
				break;
			case 2:
				currentLink.setHref(value);
				break;
			}
		}
	};
	
	private IRule<Feed> id = new DefaultRule<Feed>(Type.CHARACTER, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]id") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			currentEntry.setId(value);
		}
	};

	/**
	 * Media content inside a media group and directly under the entry both set the entry's single
	 * media URL and type. Whichever is parsed last overwrites the earlier values.
	 */
	private IRule<Feed> mediaGroupedAttr = new DefaultRule<Feed>(Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://search.yahoo.com/mrss/]group/[http://search.yahoo.com/mrss/]content", "url", "type") {
		@Override
		public void handleParsedAttribute(XMLParser<Feed> parser, int attrIndex, String value, Feed feed) {
			switch (attrIndex) {
			case 0:
				currentEntry.setMediaUrl(value);
				break;
			case 1:
				currentEntry.setMediaType(value);
				break;
			}
		}
	};
	
	private IRule<Feed> mediaAttr = new DefaultRule<Feed>(Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://search.yahoo.com/mrss/]content", "url", "type") {
		@Override
		public void handleParsedAttribute(XMLParser<Feed> parser, int attrIndex, String value, Feed feed) {
			switch (attrIndex) {
			case 0:
				currentEntry.setMediaUrl(value);
				break;
			case 1:
				currentEntry.setMediaType(value);
				break;
			}
		}
	};

	private IRule<Feed> summary = new DefaultRule<Feed>(Type.CHARACTER, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			currentEntry.setSummary(value);
		}
	};

	// RSS 2.0
	private IRule<Feed> item = new DefaultRule<Feed>(Type.TAG, "/rss/channel/item") {
		@Override
		public void handleTag(XMLParser<Feed> parser, boolean start, Feed feed) {
			// Works like the Atom entry rule: each RSS item start adds a new Entry and makes it
			// current.
			if (start) {
				currentEntry = new Entry();
				feed.addEntry(currentEntry);
			}
		}
	};

	private IRule<Feed> guid = new DefaultRule<Feed>(Type.CHARACTER, "/rss/channel/item/guid") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			currentEntry.setId(value);
		}
	};
	
	private IRule<Feed> rssTitle = new DefaultRule<Feed>(Type.CHARACTER, "/rss/channel/item/title") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			currentEntry.setTitle(value);
		}
	};

	private IRule<Feed> description = new DefaultRule<Feed>(Type.CHARACTER, "/rss/channel/item/description") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			currentEntry.setContent(value);
		}
	};

	private IRule<Feed> pubDate = new DefaultRule<Feed>(Type.CHARACTER, "/rss/channel/item/pubDate") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			// RSS dates go through parseRssDate. On failure the entry keeps whatever pubDate it
			// already had.
			try {
				currentEntry.setPubDate(parseRssDate(value));
			} catch (ParseException e) {
				// ignore
			}
		}
	};

	/**
	 * An Atom updated element inside an RSS item also sets pubDate, using the Atom date rules.
	 */
	private IRule<Feed> rssUpdated = new DefaultRule<Feed>(Type.CHARACTER, "/rss/channel/item/[http://www.w3.org/2005/Atom]updated") {
		@Override
		public void handleParsedCharacters(XMLParser<Feed> parser, String value, Feed feed) {
			try {
				currentEntry.setPubDate(parseAtomDate(value));
			} catch (ParseException e) {
				// ignore
			}
		}
	};

	/**
	 * Each enclosure is stored as a Link with rel preset to enclosure, because the attribute rule
	 * reads only url and type. Its url goes through setUrl, while Atom links use setHref.
	 */
	private IRule<Feed> enclosure = new DefaultRule<Feed>(Type.TAG, "/rss/channel/item/enclosure") {
		@Override
		public void handleTag(XMLParser<Feed> parser, boolean start, Feed feed) {
			if (start) {
				currentLink = new Link();
				currentLink.setRel("enclosure");
				currentEntry.addLink(currentLink);
			}
			super.handleTag(parser, start, feed);
		}
	};

	private IRule<Feed> enclosureAttr = new DefaultRule<Feed>(Type.ATTRIBUTE, "/rss/channel/item/enclosure", "url", "type") {
		@Override
		public void handleParsedAttribute(XMLParser<Feed> parser, int attrIndex, String value, Feed feed) {
			switch (attrIndex) {
			case 0:
				currentLink.setUrl(value);
				break;
			case 1:
				currentLink.setType(value);
				break;
			}
		}
	};
	
	/**
	 * Shared cursors that the tag rules write and the text and attribute rules read. Both are null
	 * until the first entry or link starts.
	 */
	private Entry currentEntry;
	private Link currentLink;

	/**
	 * DateFormat.parse(String) reads only the leading match. It takes the dates that carry no
	 * zone, and reads them in the default time zone.
	 */
	private DateFormat atomDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Used only after parseAtomDate has rewritten the zone into the colon-free signed offset that
	 * Z accepts.
	 */
	private DateFormat atomZonedDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	/**
	 * Group 1 keeps date and time to the second, and any fraction of a second falls outside the
	 * groups. Group 2 is Z, z or a signed hour-minute offset with or without a colon. Trailing
	 * whitespace is allowed.
	 */
	private static final Pattern ATOM_ZONED_DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?([Zz]|[+-]\\d{2}:?\\d{2})\\s*");

	// Sat, 07 Sep 2002 00:00:01 GMT
	private DateFormat rssDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

	/**
	 * The z letter reads zone names such as GMT. Locale.US keeps day and month names in English
	 * whatever the device locale is.
	 */
	private DateFormat rssZonedDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	/**
	 * Trimmed input that matches the zoned pattern is rebuilt as the seconds-precision time plus a
	 * colon-free offset, with Z or z read as +0000. For example, a value ending in .250+05:30
	 * becomes its seconds part followed by +0530. Anything else falls back to atomDateFormat.
	 */
	private Date parseAtomDate(String value) throws ParseException {
		Matcher m = ATOM_ZONED_DATE.matcher(value.trim());
		if (!m.matches()) {
			return atomDateFormat.parse(value);
		}
		String zone = m.group(2);
		zone = zone.equalsIgnoreCase("Z") ? "+0000" : zone.replace(":", "");
		return atomZonedDateFormat.parse(m.group(1) + zone);
	}

	/**
	 * Tries the zoned form first. If that fails, the zone-less form reads the leading date and
	 * time in the default time zone.
	 */
	private Date parseRssDate(String value) throws ParseException {
		try {
			return rssZonedDateFormat.parse(value.trim());
		} catch (ParseException e) {
			return rssDateFormat.parse(value);
		}
	}

	/**
	 * Declared after every rule because field initializers run in declaration order, so each rule
	 * already holds its object when it is handed to the parser.
	 */
	private XMLParser<Feed> parser = new XMLParser<Feed>(
			//RSS
			item, guid, 
			pubDate, enclosure, enclosureAttr, rssUpdated, rssTitle, description, 
			
			//Atom
			entry, id, summary, 
			published, updated, contentType, contentText, title, 
			link, linkAttr, 
			mediaAttr, mediaGroupedAttr 	
			
			);

	/**
	 * Each call fills a new Feed. The stream is read as UTF-8, and parser errors reach the caller
	 * as exceptions.
	 */
	public Feed read(InputStream in) throws Exception {
		Feed feed = new Feed();
		parser.parse(in, "utf-8", feed);
		return feed;
	}

}
