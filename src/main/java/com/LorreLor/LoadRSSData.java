/*
 * Streams the feed from a single pass of a pull parser. A start tag named item or entry opens an
 * entry and clears five fields, tags inside it fill them, and the matching end tag appends a new
 * Entry. An IO or parse error is logged and the entries gathered so far are returned.
 * onPostExecute then swaps the adapter's list, refreshes it and calls loadFinished.
 */
package com.LorreLor;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.eltatia.common.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a feed (RSS 2.0 items or Atom entries) and hands its entries to the adapter, which then
 * lists them and tells its page the load is done, also when the load failed.
 */
public class LoadRSSData extends AsyncTask<String, Void, List<Entry>> {
    private final String TAG = this.getClass().getSimpleName();
    private final RSSFeedAdapter adapter;

    public LoadRSSData(RSSFeedAdapter rssFeedAdapter) {
        adapter = rssFeedAdapter;
    }

    @Override
    protected List<Entry> doInBackground(String... urls) {
        List<Entry> entries = new ArrayList<Entry>();
        // Only urls[0] is read. Try-with-resources closes the stream whether parsing ends or
        // throws.
        try (InputStream inputStream = new URL(urls[0]).openStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(inputStream, null);
            String title = null, summary = null, link = null, thumbnail = null, updated = null;
            boolean inEntry = false;
            // Depth of the open item or entry tag. Together with the namespace, it admits only a
            // title that is a direct child.
            int entryDepth = 0;
            String entryNamespace = "";
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null on text events, but name is only used once the event is known to
                // be a start or end tag.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (name.equals("item") || name.equals("entry")) {
                        inEntry = true;
                        entryDepth = parser.getDepth();
                        entryNamespace = parser.getNamespace();
                        // Clearing here means a field missing from this entry stays null instead
                        // of carrying over from the previous entry.
                        title = summary = link = thumbnail = updated = null;
                    } else if (!inEntry) {
                        // Outside an entry, tags such as the channel's own title and link are
                        // skipped.
                        continue;
                    } else if (name.equals("title") && parser.getDepth() == entryDepth + 1
                            && parser.getNamespace().equals(entryNamespace)) {
                        // The entry's own title in the feed's namespace, not a child's or a Media RSS
                        // media:title, nested or directly under the entry
                        title = parser.nextText().trim();
                    } else if (name.equals("summary") || name.equals("description")) {
                        // nextText reads up to the end tag. If the element holds child tags it
                        // throws XmlPullParserException, which ends the whole parse. A later match
                        // overwrites an earlier one.
                        summary = parser.nextText().trim();
                    } else if (name.equals("updated") || name.equals("pubDate")) {
                        updated = parser.nextText().trim();
                    } else if (name.equals("link")) {
                        // Atom names its link in href (the page itself when rel is absent or
                        // "alternate"); RSS gives it as text.
                        String href = parser.getAttributeValue(null, "href");
                        // Atom links with other rel values, such as enclosure, set nothing.
                        String rel = parser.getAttributeValue(null, "rel");
                        if (href == null) {
                            link = parser.nextText().trim();
                        } else if (rel == null || rel.equals("alternate")) {
                            link = href;
                        }
                    } else if (thumbnail == null && (name.equals("thumbnail")
                            || (name.equals("enclosure") && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("image/")))) {
                        thumbnail = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && (name.equals("item") || name.equals("entry"))) {
                    inEntry = false;
                    // Any of the five fields may be null here if its tag was absent.
                    entries.add(new Entry(title, summary, link, thumbnail, updated));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.d(TAG, "Unable to load feed " + urls[0] + ": " + e);
        }
        // An empty list, never null, comes back when the fetch fails before any entry is read.
        return entries;
    }

    @Override
    protected void onPostExecute(List<Entry> entries) {
        // The adapter's list is replaced, not merged with the old one.
        adapter.mMessages = entries;
        adapter.notifyDataSetChanged();
        adapter.loadFinished();
    }
}
