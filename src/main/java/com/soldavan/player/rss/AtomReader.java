/*
 * Maps an Atom document onto a Feed with the dsl4xml reader. The root feed element becomes the
 * Feed and each entry becomes an Entry filled from its id, updated, title and content children,
 * while media:content and link elements become Enclosure objects built from their attributes. One
 * mapping is built per instance and reused by every read.
 */
package com.soldavan.player.rss;

import static com.sjl.dsl4xml.SAXLegacyDocumentReader.attributes;
import static com.sjl.dsl4xml.SAXLegacyDocumentReader.mappingOf;
import static com.sjl.dsl4xml.SAXLegacyDocumentReader.tag;

import com.sjl.dsl4xml.LegacyDocumentReader;
import com.sjl.dsl4xml.support.convert.ThreadSafeDateStringConverter;

import java.io.Reader;

public class AtomReader {
	private final LegacyDocumentReader<Feed> reader = mappingOf("feed",
			Feed.class).to(
			tag(
					"entry",
					Entry.class).with(
					tag("id"),
					tag("updated"),
					tag("title"),
					tag("content"),
					tag("media:content", Enclosure.class).with(
							attributes("url", "type")), tag("link",
							Enclosure.class).with(
							attributes("href", "rel", "type"))));
	public AtomReader() {
		// Registers the date converter with a pattern that has no zone part, for the updated
		// values in the mapping.
		reader.registerConverters(new ThreadSafeDateStringConverter(
				"yyyy-MM-dd'T'HH:mm:ss"));
	}

	public Feed read(Reader in) {
		return reader.read(in);
	}

}
