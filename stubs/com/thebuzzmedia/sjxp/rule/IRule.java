/*
 * Stand-in for the sjxp library's rule interface (com.thebuzzmedia.sjxp), which no registry
 * serves: written from the project's callers (rss.RssReader20).
 */
package com.thebuzzmedia.sjxp.rule;

import com.thebuzzmedia.sjxp.XMLParser;

/**
 * A rule matches one element path ("/a/b", a namespaced step written "[uri]local") and is told
 * about that element's start and end tags, its named attributes or its text.
 */
public interface IRule<T> {

    enum Type {
        /** handleTag at each start and end tag of the element. */
        TAG,
        /** handleParsedAttribute for each of the rule's attribute names the element carries. */
        ATTRIBUTE,
        /** handleParsedCharacters once, at the end tag, with the element's own text. */
        CHARACTER
    }

    Type getType();

    String getLocationPath();

    String[] getAttributeNames();

    void handleTag(XMLParser<T> parser, boolean isStartTag, T userObject);

    void handleParsedAttribute(XMLParser<T> parser, int index, String value, T userObject);

    void handleParsedCharacters(XMLParser<T> parser, String text, T userObject);
}
