/*
 * Maps an RSS 2.0 document onto a Feed with the dsl4xml reader. Each item under channel becomes an
 * Entry built from guid, title, description and pubDate, while media:content and enclosure
 * elements become Enclosure objects from their url and type attributes. The channel tag gets no
 * class of its own and only serves as the path to the items.
 */
package com.soldavan.player.rss;

import static com.sjl.dsl4xml.SAXLegacyDocumentReader.attributes;
import static com.sjl.dsl4xml.SAXLegacyDocumentReader.mappingOf;
import static com.sjl.dsl4xml.SAXLegacyDocumentReader.tag;

import com.sjl.dsl4xml.LegacyDocumentReader;
import com.sjl.dsl4xml.support.convert.ThreadSafeDateStringConverter;

import java.io.Reader;

public class RssReader {
	private final LegacyDocumentReader<Feed> reader = mappingOf("rss",
			Feed.class).to(
			tag(
					"channel").with(
					tag(
							"item",
							Entry.class).with(
							tag("guid"),
							tag("title"),
							tag("description"),
							tag("pubDate"),
							tag("media:content", Enclosure.class).with(
									attributes("url", "type")), tag(
									"enclosure", Enclosure.class).with(
									attributes("url", "type")))));

	public RssReader() {
		reader.registerConverters(new ThreadSafeDateStringConverter(
				"EEE, dd MMM yyyy HH:mm:ss"));
	}

	public Feed read(Reader in) {
		return reader.read(in);
	}

}
