/*
 * Each subclass supplies only the root and item element names. parse opens the feed's link, checks
 * the HTTP status and confirms the root element. It then walks every event: a FeedItem starts at
 * each item start tag, is filled from child elements through readElement, and is added at the
 * matching end tag. Elements outside items supply only the feed title. Any exception becomes a
 * Failed result, and the connection is closed on every path.
 */
package app.feed.parser.syndication;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.util.AppLog;

/**
 * Fetches a feed's link over HTTP and reads its items with XmlPullParser. Each format names its
 * root element, its item element and how a date is written.
 */
public abstract class SyndicationParser {
    public final Context context;
    private final String rootName;
    private final String itemName;

    protected SyndicationParser(Context context, String rootName, String itemName) {
        this.context = context;
        this.rootName = rootName;
        this.itemName = itemName;
    }

    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // 15 seconds for connecting and 15 for each read wait, so a dead host ends in Failed
            // instead of hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // 304 gives NoChange with no feed; any status other than 200 gives Failed.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.ResultCodeEnum.NoChange, null);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.ResultCodeEnum.Failed, null);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names such as content:encoded and
                // dc:date stay literal names, and the element switch matches them as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                // nextTag skips the prolog and stops at the first start tag, the root, which must
                // equal rootName.
                parser.nextTag();
                if (!rootName.equals(parser.getName())) {
                    return new ParseResult(ParseResult.ResultCodeEnum.Failed, null);
                }
                Feed result = new Feed();
                result.setLink(feed.getLink());
                List<FeedItem> items = new ArrayList<>();
                FeedItem item = null;
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text events, so the comparisons below put the known
                    // string first.
                    String name = parser.getName();
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (itemName.equals(name)) {
                            item = new FeedItem();
                            // The guid is seeded from rdf:about, present on RDF items; a later
                            // guid or id child overrides it.
                            item.setGuid(parser.getAttributeValue(null, "rdf:about"));
                        } else if (item != null) {
                            // Inside an item each start tag goes to readElement, which reads text
                            // for the names it knows and ignores others.
                            readElement(parser, name, item);
                        } else if ("title".equals(name) && result.getTitle() == null) {
                            result.setTitle(parser.nextText().trim());
                        }
                    } else if (parser.getEventType() == XmlPullParser.END_TAG && itemName.equals(name) && item != null) {
                        items.add(item);
                        item = null;
                    }
                }
                result.setFeedItems(items);
                return new ParseResult(ParseResult.ResultCodeEnum.Success, result);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
            return new ParseResult(ParseResult.ResultCodeEnum.Failed, null);
        } finally {
            // Runs on every return path, the early status returns included.
            if (connection != null) connection.disconnect();
        }
    }

    /** Reads one element inside an item; the parser stands on its start tag. */
    private void readElement(XmlPullParser parser, String name, FeedItem item) throws Exception {
        switch (name) {
            case "title":
                item.setTitle(parser.nextText().trim());
                break;
            case "link": {
                // Atom links carry href, and rel="enclosure" marks media. An RSS link holds its
                // URL as text instead.
                String rel = parser.getAttributeValue(null, "rel");
                String href = parser.getAttributeValue(null, "href");
                if ("enclosure".equals(rel)) {
                    setEnclosure(parser, item, href);
                } else if (href != null) {
                    // The first href wins, so an entry with several links keeps the one listed
                    // first.
                    if (item.getLink() == null) item.setLink(href);
                } else {
                    item.setLink(parser.nextText().trim());
                }
                break;
            }
            case "description":
            case "summary":
            case "content":
            case "content:encoded":
                // Content elements always overwrite, while description or summary only fill an
                // empty slot. Description followed by content:encoded keeps the content, and so
                // does the reverse order.
                if (item.getDescription() == null || name.startsWith("content")) item.setDescription(parser.nextText().trim());
                break;
            case "guid":
            case "id":
                item.setGuid(parser.nextText().trim());
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "dc:date":
                // The first date wins, so an entry with published before updated keeps published.
                if (item.getPubDate() == null) item.setPubDate(parseDate(parser.nextText().trim()));
                break;
            case "enclosure":
                setEnclosure(parser, item, parser.getAttributeValue(null, "url"));
                break;
            case "itunes:duration":
                item.setEnclosureDuration(parseDuration(parser.nextText().trim()));
                break;
            default:
                break;
        }
    }

    private static void setEnclosure(XmlPullParser parser, FeedItem item, String url) {
        item.setEnclosureLink(url);
        item.setEnclosureType(parser.getAttributeValue(null, "type"));
        String length = parser.getAttributeValue(null, "length");
        // A missing or empty length gives null.
        item.setEnclosureLength(length == null || length.isEmpty() ? null : Long.valueOf(length.trim()));
    }

    /** Seconds from "ss", "mm:ss" or "hh:mm:ss". */
    static Integer parseDuration(String text) {
        int seconds = 0;
        for (String part : text.split(":")) {
            // For "1:02:03": 1, then 1*60+2 = 62, then 62*60+3 = 3723 seconds.
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }

    /** RFC 822 (RSS) or ISO 8601 (Atom, RDF); null when neither reads it. */
    static Date parseDate(String text) {
        // Tried in order, first success wins. Locale.US lets English day and month names parse on
        // any device, and XXX reads both Z and +01:00 offsets.
        String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                // parse accepts a leading match and ignores trailing text, so the date-only
                // pattern still yields the day of an ISO string the others reject.
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
