/*
 * Stand-in for the dsl4xml library's date converter (com.sjl.dsl4xml), which no registry serves:
 * written from the project's callers (rss.RssReader, rss.AtomReader).
 */
package com.sjl.dsl4xml.support.convert;

import com.sjl.dsl4xml.support.StringConverter;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads dates with one SimpleDateFormat pattern, one format per thread. Like DateFormat.parse, it
 * reads the leading match and ignores what follows; text that does not match gives null.
 */
public class ThreadSafeDateStringConverter implements StringConverter<Date> {
    private final ThreadLocal<SimpleDateFormat> format;

    public ThreadSafeDateStringConverter(final String pattern) {
        format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
    }

    @Override
    public boolean canConvertTo(Class<?> type) {
        return type.isAssignableFrom(Date.class);
    }

    @Override
    public Date convert(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return format.get().parse(value.trim(), new ParsePosition(0));
    }
}
