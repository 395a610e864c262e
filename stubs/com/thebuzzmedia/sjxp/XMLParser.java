/*
 * Stand-in for the sjxp library's streaming parser (com.thebuzzmedia.sjxp), which no registry
 * serves: written from the project's callers (rss.RssReader20). It walks the document with the
 * platform's XML pull parser and hands each element to the rules whose path it matches.
 */
package com.thebuzzmedia.sjxp;

import com.thebuzzmedia.sjxp.rule.IRule;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLParser<T> {
    private final Map<String, List<IRule<T>>> tagRules = new HashMap<>();
    private final Map<String, List<IRule<T>>> attributeRules = new HashMap<>();
    private final Map<String, List<IRule<T>>> characterRules = new HashMap<>();

    @SafeVarargs
    public XMLParser(IRule<T>... rules) {
        if (rules == null || rules.length == 0) {
            throw new IllegalArgumentException("no rules");
        }
        for (IRule<T> rule : rules) {
            Map<String, List<IRule<T>>> byPath;
            switch (rule.getType()) {
                case TAG: byPath = tagRules; break;
                case ATTRIBUTE: byPath = attributeRules; break;
                default: byPath = characterRules; break;
            }
            byPath.computeIfAbsent(rule.getLocationPath(), k -> new ArrayList<>()).add(rule);
        }
    }

    /**
     * Parses the stream (read in the given encoding, or as the document declares when null) and
     * calls the matching rules with userObject. Throws XMLParserException on malformed XML or a
     * read error.
     */
    public void parse(InputStream in, String encoding, T userObject) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, encoding);

            Deque<String> paths = new ArrayDeque<>();
            Deque<StringBuilder> texts = new ArrayDeque<>();
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.nextToken()) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String path = (paths.isEmpty() ? "" : paths.peek()) + "/" + step(xpp.getNamespace(), xpp.getName());
                        paths.push(path);
                        texts.push(new StringBuilder());
                        for (IRule<T> rule : rules(tagRules, path)) {
                            rule.handleTag(this, true, userObject);
                        }
                        for (IRule<T> rule : rules(attributeRules, path)) {
                            String[] names = rule.getAttributeNames();
                            for (int i = 0; i < names.length; i++) {
                                String value = attribute(xpp, names[i]);
                                if (value != null) {
                                    rule.handleParsedAttribute(this, i, value, userObject);
                                }
                            }
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case XmlPullParser.ENTITY_REF:
                        if (!texts.isEmpty() && xpp.getText() != null) {
                            texts.peek().append(xpp.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG: {
                        String path = paths.pop();
                        String text = texts.pop().toString();
                        if (!text.isEmpty()) {
                            for (IRule<T> rule : rules(characterRules, path)) {
                                rule.handleParsedCharacters(this, text, userObject);
                            }
                        }
                        for (IRule<T> rule : rules(tagRules, path)) {
                            rule.handleTag(this, false, userObject);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (!paths.isEmpty()) {
                throw new XMLParserException("the document ends inside " + paths.peek(), null);
            }
        } catch (XmlPullParserException | IOException e) {
            throw new XMLParserException("cannot parse the document: " + e.getMessage(), e);
        }
    }

    private List<IRule<T>> rules(Map<String, List<IRule<T>>> byPath, String path) {
        List<IRule<T>> rules = byPath.get(path);
        return rules == null ? List.of() : rules;
    }

    private static String step(String namespace, String name) {
        return namespace == null || namespace.isEmpty() ? name : "[" + namespace + "]" + name;
    }

    /** The attribute's value; a name may be written "[uri]local" for a namespaced attribute. */
    private static String attribute(XmlPullParser xpp, String name) {
        String namespace = null;
        if (name.startsWith("[") && name.indexOf(']') > 0) {
            namespace = name.substring(1, name.indexOf(']'));
            name = name.substring(name.indexOf(']') + 1);
        }
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String ns = xpp.getAttributeNamespace(i);
            boolean sameNs = namespace == null ? ns == null || ns.isEmpty() : namespace.equals(ns);
            if (sameNs && name.equals(xpp.getAttributeName(i))) {
                return xpp.getAttributeValue(i);
            }
        }
        return null;
    }
}
