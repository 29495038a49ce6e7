package com.evvonia.messangi.android.sdk.vo;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the flat XML of the server's answers: a root element whose entries hold one text element
 * per field, for example {@code <messages><message><id>7</id>...</message></messages>}.
 */
class XmlEntries {

    private static final String ns = null;

    /** The parser positioned on the root element; an empty or broken document throws. */
    static XmlPullParser open(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        parser.nextTag();
        return parser;
    }

    /** Every entry of the root element, as field name to text; other elements are skipped. */
    static List<Map<String, String>> readList(String in, String root, String entry) throws XmlPullParserException, IOException {
        XmlPullParser parser = open(in);
        parser.require(XmlPullParser.START_TAG, ns, root);
        List<Map<String, String>> entries = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(entry)) {
                entries.add(readEntry(parser, entry));
            } else {
                readEntry(parser, parser.getName());
            }
        }
        return entries;
    }

    /** The text children of the current element; an empty element gives "", a nested one is skipped. */
    static Map<String, String> readEntry(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        Map<String, String> fields = new HashMap<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            StringBuilder text = new StringBuilder();
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.TEXT:
                        if (depth == 1) text.append(parser.getText());
                        break;
                }
            }
            fields.put(name, text.toString());
        }
        return fields;
    }
}
