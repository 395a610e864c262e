/*
 * Stand-in for the dsl4xml library's SAX document reader (com.sjl.dsl4xml), which no registry
 * serves: written from the project's callers (rss.RssReader, rss.AtomReader). A mapping names the
 * elements to read; each is matched by its qualified name ("media:content") under its parent.
 * - tag(name, Type) makes a new Type for the element, fills it from the element's own mappings and
 *   hands it to the enclosing object through set<Name>/add<Name> or set<Type>/add<Type>;
 * - tag(name) with mappings reads the element's children into the enclosing object;
 * - tag(name) alone sets the element's text through the enclosing object's set<Name>;
 * - attributes(names) set each present attribute through set<Name>.
 * Elements and properties the mapping or the class does not name are skipped.
 */
package com.sjl.dsl4xml;

import com.sjl.dsl4xml.support.StringConverter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

public class SAXLegacyDocumentReader<T> implements LegacyDocumentReader<T> {

    /** A part of a mapping: a tag or an attribute list. */
    public interface Content {
    }

    public static class Tag implements Content {
        final String name;
        final Class<?> type;
        final List<Tag> tags = new ArrayList<>();
        final List<String> attributes = new ArrayList<>();

        Tag(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        public Tag with(Content... contents) {
            for (Content c : contents) {
                if (c instanceof Tag) {
                    tags.add((Tag) c);
                } else {
                    attributes.addAll(((AttributeList) c).names);
                }
            }
            return this;
        }

        Tag child(String qName) {
            for (Tag t : tags) {
                if (t.name.equals(qName)) return t;
            }
            return null;
        }

        boolean isText() {
            return type == null && tags.isEmpty() && attributes.isEmpty();
        }
    }

    public static class AttributeList implements Content {
        final List<String> names;

        AttributeList(String... names) {
            this.names = Arrays.asList(names);
        }
    }

    public static <R> SAXLegacyDocumentReader<R> mappingOf(String rootTag, Class<R> type) {
        return new SAXLegacyDocumentReader<>(new Tag(rootTag, type));
    }

    public static Tag tag(String name) {
        return new Tag(name, null);
    }

    public static Tag tag(String name, Class<?> type) {
        return new Tag(name, type);
    }

    public static AttributeList attributes(String... names) {
        return new AttributeList(names);
    }

    private final Tag root;
    private final List<StringConverter<?>> converters = new ArrayList<>();

    private SAXLegacyDocumentReader(Tag root) {
        this.root = root;
    }

    public SAXLegacyDocumentReader<T> to(Content... contents) {
        root.with(contents);
        return this;
    }

    @Override
    public void registerConverters(StringConverter<?>... converters) {
        this.converters.addAll(Arrays.asList(converters));
    }

    /** Reads the document; a malformed document, a root other than the mapped one or a type that cannot be made throws. */
    @Override
    @SuppressWarnings("unchecked")
    public T read(Reader in) {
        final Object[] result = new Object[1];
        // one frame per open element: its mapping (null when skipped), its object, its text
        final Deque<Object[]> frames = new ArrayDeque<>();
        DefaultHandler handler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
                Tag tag;
                Object target;
                if (frames.isEmpty()) {
                    if (!root.name.equals(qName)) {
                        throw new SAXException("root element is " + qName + ", not " + root.name);
                    }
                    tag = root;
                    target = newInstance(root.type);
                    result[0] = target;
                } else {
                    Object[] parent = frames.peek();
                    tag = parent[0] == null ? null : ((Tag) parent[0]).child(qName);
                    target = tag == null ? null : tag.type != null ? newInstance(tag.type) : parent[1];
                }
                if (tag != null) {
                    for (String name : tag.attributes) {
                        String value = attrs.getValue(name);
                        if (value != null) setProperty(target, name, value);
                    }
                }
                frames.push(new Object[] {tag, target, new StringBuilder()});
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (!frames.isEmpty()) ((StringBuilder) frames.peek()[2]).append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                Object[] frame = frames.pop();
                Tag tag = (Tag) frame[0];
                if (tag == null || frames.isEmpty()) return;
                Object parent = frames.peek()[1];
                if (tag.isText()) {
                    setProperty(parent, tag.name, frame[2].toString());
                } else if (tag.type != null) {
                    attach(parent, tag.name, frame[1]);
                }
            }
        };
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.newSAXParser().parse(new InputSource(in), handler);
        } catch (Exception e) {
            throw new RuntimeException("cannot read the document: " + e.getMessage(), e);
        }
        return (T) result[0];
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot make a " + type.getName(), e);
        }
    }

    /** "media:content" -> "MediaContent" */
    private static String property(String name) {
        StringBuilder sb = new StringBuilder();
        boolean upper = true;
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c)) {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    private void setProperty(Object target, String name, String value) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals("set" + property(name)) || m.getParameterCount() != 1) continue;
            Class<?> type = m.getParameterTypes()[0];
            Object converted;
            if (type == String.class) {
                converted = value;
            } else {
                StringConverter<?> converter = null;
                for (StringConverter<?> c : converters) {
                    if (c.canConvertTo(type)) converter = c;
                }
                if (converter == null) continue;
                converted = converter.convert(value);
            }
            invoke(m, target, converted);
            return;
        }
    }

    private static void attach(Object parent, String tagName, Object child) {
        for (String name : new String[] {property(tagName), child.getClass().getSimpleName()}) {
            for (Method m : parent.getClass().getMethods()) {
                if ((m.getName().equals("add" + name) || m.getName().equals("set" + name))
                        && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(child)) {
                    invoke(m, parent, child);
                    return;
                }
            }
        }
    }

    private static void invoke(Method m, Object target, Object value) {
        try {
            m.invoke(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot call " + m, e);
        }
    }
}
