/*
 * Stand-in for the dsl4xml library's reader interface (com.sjl.dsl4xml), which no registry serves:
 * written from the project's callers (rss.RssReader, rss.AtomReader).
 */
package com.sjl.dsl4xml;

import com.sjl.dsl4xml.support.StringConverter;

import java.io.Reader;

/**
 * Reads a document into a new object of the mapped type.
 */
public interface LegacyDocumentReader<T> {

    /** Converters turn element text and attribute values into the types the setters take. */
    void registerConverters(StringConverter<?>... converters);

    T read(Reader in);
}
