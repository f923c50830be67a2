package com.eltatia.common;

public class Entry {
    private final String TAG = this.getClass().getSimpleName();
// just a wrapper class for an entry in an RSS feed
public String title;
public String summary;
public String link;
public String thumbnail;
public String updated;


/**
 * Stores each argument as given, and no field is checked for null.
 */
public Entry(String argTitle, String argSummary, String argLink, String argThumbnail, String argUpdated) {
    title = argTitle;
    summary = argSummary;
    link = argLink;
    thumbnail = argThumbnail;
    updated = argUpdated;
}

    }
