/*
 * Stand-in for the sjxp library's default rule (com.thebuzzmedia.sjxp), which no registry serves:
 * written from the project's callers (rss.RssReader20).
 */
package com.thebuzzmedia.sjxp.rule;

import com.thebuzzmedia.sjxp.XMLParser;

/**
 * A rule whose handlers do nothing; callers override the handler of their rule's type.
 */
public class DefaultRule<T> implements IRule<T> {
    private final Type type;
    private final String locationPath;
    private final String[] attributeNames;

    public DefaultRule(Type type, String locationPath, String... attributeNames) {
        if (type == null || locationPath == null || !locationPath.startsWith("/")) {
            throw new IllegalArgumentException("a rule needs a type and an absolute path: " + locationPath);
        }
        if (type == Type.ATTRIBUTE && (attributeNames == null || attributeNames.length == 0)) {
            throw new IllegalArgumentException("an attribute rule needs attribute names: " + locationPath);
        }
        this.type = type;
        this.locationPath = locationPath;
        this.attributeNames = attributeNames == null ? new String[0] : attributeNames;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getLocationPath() {
        return locationPath;
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }

    @Override
    public void handleTag(XMLParser<T> parser, boolean isStartTag, T userObject) {
    }

    @Override
    public void handleParsedAttribute(XMLParser<T> parser, int index, String value, T userObject) {
    }

    @Override
    public void handleParsedCharacters(XMLParser<T> parser, String text, T userObject) {
    }
}
