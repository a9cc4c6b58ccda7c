/*
 * Downloads a feed over HTTP and walks it with a pull parser, turning each item or entry element
 * into one ContentValues of column values. parse tracks the open item and passes every start tag
 * inside it to read. read picks the column by element name and takes either an attribute or the
 * element's text. The connection is closed whether parsing succeeds or throws, and errors reach
 * the caller.
 */
package com.mivorio.dev137436.app610400;

import android.content.ContentValues;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an RSS 2.0 or Atom feed and reads its items (entries), each into the columns its
 * values are stored in: title, link, summary, description, content, pubdate (as the feed writes
 * it), media_link, thumb and video_id.
 */
final class FeedParser {

    /** Elements whose text is a column, by their names as written (prefixes kept). */
    private static final String[][] TEXT_COLUMNS = {
            {"title", "title"}, {"link", "link"}, {"summary", "summary"}, {"description", "description"},
            {"media:description", "description"}, {"content", "content"}, {"content:encoded", "content"},
            {"pubDate", "pubdate"}, {"published", "pubdate"}, {"yt:videoId", "video_id"},
    };

    private FeedParser() {
    }

    static List<ContentValues> fetch(final String url) throws IOException, XmlPullParserException {
        final HttpURLConnection connection = HttpUtils.openConnection(url, null, null, 30000, 60000);
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // Names stay as written, e.g. "media:thumbnail".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration or use its default.
            parser.setInput(connection.getInputStream(), null);
            return parse(parser);
        } finally {
            connection.disconnect();
        }
    }

    private static List<ContentValues> parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        final List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        // Events come in document order; text, comments and other non-tag events fall through to
        // the continue below.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            final String name = parser.getName();
            // The END_TAG test comes first, so name, which is null for text events, is only
            // compared on tags. Dropping the item keeps tags between items, such as a channel's
            // title, out of the last item.
            if (event == XmlPullParser.END_TAG && (name.equals("item") || name.equals("entry"))) {
                item = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (name.equals("item") || name.equals("entry")) {
                // The item joins the list at its start tag and is filled in place, so an item with
                // no known children still yields an empty ContentValues.
                item = new ContentValues();
                items.add(item);
            } else if (item != null) {
                read(parser, name, item);
            }
        }
        return items;
    }

    private static void read(final XmlPullParser parser, final String name, final ContentValues item)
            throws IOException, XmlPullParserException {
        // href is read for every element but used only by the link branch; an RSS link has no href
        // and falls through to the text columns.
        final String href = parser.getAttributeValue(null, "href");
        if (name.equals("link") && href != null) {
            // Atom: the page is the alternate link, the media the enclosure.
            final String rel = parser.getAttributeValue(null, "rel");
            // A link without rel counts as alternate; other rel values, such as self, are skipped.
            if (rel == null || rel.equals("alternate")) {
                item.put("link", href);
            } else if (rel.equals("enclosure")) {
                item.put("media_link", href);
            }
        } else if (name.equals("enclosure")) {
            // A missing url attribute puts null into media_link.
            item.put("media_link", parser.getAttributeValue(null, "url"));
        } else if (name.equals("media:thumbnail")) {
            item.put("thumb", parser.getAttributeValue(null, "url"));
        } else if (name.equals("updated")) {
            // Atom's date of change stands in for a missing publication date.
            final String text = parser.nextText();
            // nextText has already moved the parser to the end tag. If published comes later, the
            // TEXT_COLUMNS branch overwrites this value, so the publication date wins in either
            // order.
            if (!item.containsKey("pubdate")) {
                item.put("pubdate", text);
            }
        } else {
            // Each name may appear only once in TEXT_COLUMNS; a second match would call nextText
            // after the parser has left the element.
            for (String[] column : TEXT_COLUMNS) {
                if (column[0].equals(name)) {
                    // nextText throws XmlPullParserException when the element holds child elements
                    // rather than text, which ends the whole fetch. A repeated element overwrites
                    // the earlier value.
                    item.put(column[1], parser.nextText().trim());
                }
            }
        }
    }
}
