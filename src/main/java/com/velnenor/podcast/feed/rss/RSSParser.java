/*
 * Turns an RSS 2.0 feed read from a stream into a Channel holding its Items, in one forward pass
 * of an XmlPullParser. parse sets up a namespace-aware parser and hands it to parseRSS. parseRSS
 * keeps a stack of open element local names and sends each start tag's attributes and each text
 * node to the current Item.Builder when an item element is open, or to the single Channel.Builder
 * otherwise. The prefixes itunes and media pick alternate setters whose values the builders can
 * prefer. Each closed item is built and added to the channel, and the feed URL is set just before
 * the channel is built.
 */
package com.velnenor.podcast.feed.rss;

import com.velnenor.podcast.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The RSS parser.
 *
 */
public class RSSParser {

    /**
     * Local element names. With namespace awareness on, itunes:image is reported as name "image"
     * with prefix "itunes", so where the namespace matters these are matched together with the
     * prefix.
     */
    private static final String ELEMENT_ITUNES = "itunes";
    private static final String ELEMENT_MEDIA = "media";
    private static final String ELEMENT_CONTENT = "content";
    private static final String ELEMENT_THUMBNAIL = "thumbnail";
    private static final String ELEMENT_DURATION = "duration";
    private static final String ELEMENT_IMAGE = "image";
    private static final String ELEMENT_RSS = "rss";
    private static final String ELEMENT_ITEM = "item";
    private static final String ELEMENT_ENCLOSURE = "enclosure";
    private static final String ELEMENT_TITLE = "title";
    private static final String ELEMENT_LINK = "link";
    private static final String ELEMENT_DESCRIPTION = "description";
    private static final String ELEMENT_URL = "url";
    private static final String ELEMENT_PUBDATE = "pubDate";
    private static final String ELEMENT_GUID = "guid";
    private static final String ELEMENT_SUMMARY = "summary";
    private static final String ELEMENT_AUTHOR = "author";
    private static final String ELEMENT_TEXTINPUT = "textInput";

    private static final String ATTRIBUTE_VER = "version";
    private static final String ATTRIBUTE_URL = "url";
    private static final String ATTRIBUTE_HREF = "href";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_LENGTH = "length";
    private static final String ATTRIBUTE_DURATION = "duration";
    private static final String ATTRIBUTE_FILESIZE = "fileSize";

    /**
     * The only accepted value of the rss version attribute; any other value, or a missing
     * attribute (null), rejects the whole feed.
     */
    private static final String RSS_PROPER_VER = "2.0";

    /**
     * Parses RSS XML.
     * @param in InputStream.
     * @param uriString Feed URL.
     * @return Channel instance if succeeded to parse RSS, otherwise null.
     */
    public static Channel parse(InputStream in, final String uriString) {
        Logger.d("parse");
        Channel channel = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness is what makes getName return the local name and getPrefix the
            // prefix that parseRSS checks; without it names like "media:content" would never match
            // the constants.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // A null encoding leaves detection of the input encoding to the parser.
            parser.setInput(in, null);
            channel = parseRSS(parser, uriString);
        } catch (final XmlPullParserException e) {
            Logger.e("parse", e);
        } catch (final IOException e) {
            Logger.e("parse", e);
        }
        return channel;
    }

    private static Channel parseRSS(final XmlPullParser parser, String uriString)
            throws XmlPullParserException, IOException {
        Logger.d("parseRSS");

        // True only between an accepted rss start tag and its end tag. Any text event while it is
        // false makes parseRSS return null, so text before rss or after it closes rejects the
        // feed.
        boolean isProperRSS = false;
        int eventType = parser.getEventType();
        // Prefix of the most recently started element, updated only on start tags. Text events use
        // it as the prefix of the element that owns the text; after <media:title> it is "media",
        // for an unprefixed tag it is null.
        String elementNSPrefix = null;
        // Local names of the open elements, innermost on top; contains(ELEMENT_ITEM) tells whether
        // the current position is inside an item at any depth.
        Stack<String> elementStack = new Stack<String>();
        Channel.Builder channelBuilder = new Channel.Builder();
        Item.Builder itemBuilder = new Item.Builder();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    elementNSPrefix = parser.getPrefix();

                    if (ELEMENT_RSS.equals(name)) {
                        String attribValue = parser.getAttributeValue(null, ATTRIBUTE_VER);
                        if (!RSS_PROPER_VER.equals(attribValue)) {
                            return null;
                        }
                        isProperRSS = true;
                    } else if (ELEMENT_ITEM.equals(name)) {
                        // A fresh builder for every item, so no values carry over from the
                        // previous item.
                        itemBuilder = new Item.Builder();
                    } else if (ELEMENT_IMAGE.equals(name)) {
                        String attribValue = parser.getAttributeValue(null, ATTRIBUTE_HREF);
                        // Only itunes:image takes its URL from the href attribute; a plain image
                        // element is handled through the text of its url child.
                        if (ELEMENT_ITUNES.equals(elementNSPrefix)) {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setITunesImageUrl(attribValue);
                            } else {
                                channelBuilder.setITunesImageUrl(attribValue);
                            }
                        }
                    } else if (ELEMENT_ENCLOSURE.equals(name)) {
                        // Enclosures outside an item are ignored. When an item has several,
                        // setEnclosure replaces the stored one only if the stored type is
                        // unsupported and the new one is supported.
                        if (elementStack.contains(ELEMENT_ITEM)) {
                            itemBuilder.setEnclosure(parser.getAttributeValue(null, ATTRIBUTE_URL),
                                                     parser.getAttributeValue(null, ATTRIBUTE_TYPE),
                                                     parser.getAttributeValue(null, ATTRIBUTE_LENGTH));
                        }
                    } else if (ELEMENT_CONTENT.equals(name)) {
                        // Only media:content inside an item is used
                        if (ELEMENT_MEDIA.equals(elementNSPrefix)
                                && elementStack.contains(ELEMENT_ITEM)) {
                            // A missing attribute arrives as null; for fileSize and duration,
                            // Long.parseLong(null) throws NumberFormatException, which the builder
                            // treats like any unparsable number.
                            itemBuilder.setMediaContent(
                                    parser.getAttributeValue(null, ATTRIBUTE_URL),
                                    parser.getAttributeValue(null, ATTRIBUTE_TYPE),
                                    parser.getAttributeValue(null, ATTRIBUTE_FILESIZE),
                                    parser.getAttributeValue(null, ATTRIBUTE_DURATION));
                        }
                    } else if (ELEMENT_THUMBNAIL.equals(name)
                            && ELEMENT_MEDIA.equals(elementNSPrefix)) {
                        if (elementStack.contains(ELEMENT_ITEM)) {
                            itemBuilder.setMediaThumbnailUrl(parser
                                    .getAttributeValue(null, ATTRIBUTE_URL));
                        } else {
                            channelBuilder.setMediaThumbnailUrl(parser
                                    .getAttributeValue(null, ATTRIBUTE_URL));
                        }
                    }

                    // Pushed only after the checks above, so an item start tag does not yet see
                    // itself on the stack.
                    elementStack.push(name);
                    break;

                case XmlPullParser.END_TAG:
                    final String elementName = parser.getName();
                    if (ELEMENT_ITEM.equals(elementName)) {
                        // Returns null when neither media:content nor an enclosure supplied a URL.
                        final Item item = itemBuilder.build();
                        // An item without a content URL is discarded.
                        if (item != null) {
                            // The item added comes from a second build call on the same builder,
                            // with the same values as the one checked.
                            channelBuilder.addItem(itemBuilder.build());
                        }
                    } else if (ELEMENT_RSS.equals(elementName)) {
                        // After rss closes, any further text event makes the method return null.
                        isProperRSS = false;
                    }
                    // Every end tag pops exactly what its start tag pushed, so for well-formed
                    // input the stack always equals the open elements.
                    elementStack.pop();
                    break;

                case XmlPullParser.TEXT:
                    if (!isProperRSS) {
                        return null;
                    }

                    // Text outside of any element
                    if (elementStack.empty()) {
                        break;
                    }

                    // textInput tag does not belong to anywhere. Just ignore.
                    if (elementStack.contains(ELEMENT_TEXTINPUT)) {
                        break;
                    }

                    final String elementText = parser.getText();
                    // The innermost open element, the one whose text this is.
                    final String tagName = elementStack.peek();

                    if (ELEMENT_TITLE.equals(tagName)) {
                        // The title of an image block is skipped so it cannot overwrite the item
                        // or channel title.
                        if (elementStack.contains(ELEMENT_IMAGE)) {
                            break;
                        }
                        // media:title is stored separately; Item.Builder uses it in place of the
                        // plain title whenever it is non-empty.
                        if (ELEMENT_MEDIA.equals(elementNSPrefix)) { // Higher priority over
                                                                     // non-media ns
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setMediaTitle(elementText);
                            } else {
                                channelBuilder.setMediaTitle(elementText);
                            }
                        } else {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setTitle(elementText);
                            } else {
                                channelBuilder.setTitle(elementText);
                            }
                        }
                    } else if (ELEMENT_LINK.equals(tagName)) {
                        if (elementStack.contains(ELEMENT_IMAGE)) {
                            break;
                        }
                        if (elementStack.contains(ELEMENT_ITEM)) {
                            itemBuilder.setLink(elementText);
                        } else {
                            channelBuilder.setLink(elementText);
                        }
                    } else if (ELEMENT_DESCRIPTION.equals(tagName)) {
                        // media:description is kept apart from the plain description; for items,
                        // Item.Builder ranks itunes:summary first, then media:description, then
                        // description.
                        if (ELEMENT_MEDIA.equals(elementNSPrefix)) {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setMediaDescription(elementText);
                            } else {
                                channelBuilder.setMediaDescription(elementText);
                            }
                        } else {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setDescription(elementText);
                            } else {
                                channelBuilder.setDescription(elementText);
                            }
                        }
                    } else if (ELEMENT_URL.equals(tagName)) {
                        // url text counts only inside an image element, and then goes to the item
                        // or the channel depending on where that image sits.
                        if (elementStack.contains(ELEMENT_IMAGE)) {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setImageUrl(elementText);
                            } else {
                                channelBuilder.setImageUrl(elementText);
                            }
                        }
                    } else if (ELEMENT_PUBDATE.equals(tagName)) {
                        if (elementStack.contains(ELEMENT_ITEM)) {
                            itemBuilder.setPubDate(elementText);
                        } else {
                            channelBuilder.setPubDate(elementText);
                        }
                    } else if (ELEMENT_GUID.equals(tagName)) {
                        // A guid outside an item is ignored; an item without one takes its content
                        // URL as guid in Item.Builder.
                        if (elementStack.contains(ELEMENT_ITEM)) {
                            itemBuilder.setGuid(elementText);
                        }
                    } else if (ELEMENT_SUMMARY.equals(tagName)) {
                        if (ELEMENT_ITUNES.equals(elementNSPrefix)) {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setITunesSummary(elementText);
                            } else {
                                channelBuilder.setITunesSummary(elementText);
                            }
                        }
                    } else if (ELEMENT_DURATION.equals(tagName)) {
                        // Only itunes:duration inside an item is kept. Item.Builder reads it as
                        // seconds, m:s or h:m:s; for example "1:02:03" becomes (3600 + 120 + 3) *
                        // 1000 = 3723000 ms.
                        if (ELEMENT_ITUNES.equals(elementNSPrefix)) {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setITunesDuration(elementText);
                            }
                        }
                    } else if (ELEMENT_AUTHOR.equals(tagName)) {
                        // itunes:author and plain author fill separate fields; Item.Builder
                        // prefers the itunes value when it is non-empty.
                        if (ELEMENT_ITUNES.equals(elementNSPrefix)) {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setITunesAuthor(elementText);
                            } else {
                                channelBuilder.setITunesAuthor(elementText);
                            }
                        } else {
                            if (elementStack.contains(ELEMENT_ITEM)) {
                                itemBuilder.setAuthor(elementText);
                            } else {
                                channelBuilder.setAuthor(elementText);
                            }
                        }
                    }

                    break;

                default:
                    break;
            }
            // Advances to the next event; the loop ends only at END_DOCUMENT or through one of the
            // early null returns.
            eventType = parser.next();
        }

        // The feed URL comes from the caller, not from the XML, so it is set after the whole
        // document has been read.
        channelBuilder.setUrl(uriString);
        return channelBuilder.build();
    }
}
