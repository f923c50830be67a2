// Stand-in for Urban Airship's rich push (inbox) message (not the real SDK): one entry of the
// stand-in inbox's JSON file.
package com.urbanairship.richpush;

import java.util.Date;

public class RichPushMessage {
    private final String messageId;
    private final String title;
    private final Date sentDate;
    private final String messageUrl;

    RichPushMessage(String messageId, String title, Date sentDate, String messageUrl) {
        this.messageId = messageId;
        this.title = title;
        this.sentDate = sentDate;
        this.messageUrl = messageUrl;
    }

    public String getMessageId() { return messageId; }

    public String getTitle() { return title; }

    public Date getSentDate() { return sentDate; }

    /** The message body's URL, or null when the file gave none. */
    public String getMessageUrl() { return messageUrl; }
}
