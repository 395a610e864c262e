/*
 * Stand-in for the dsl4xml library's value converter (com.sjl.dsl4xml), which no registry serves.
 */
package com.sjl.dsl4xml.support;

/**
 * Turns the text of an element or attribute into a value of one type.
 */
public interface StringConverter<T> {

    boolean canConvertTo(Class<?> type);

    T convert(String value);
}
