// Stand-in for Urban Airship's message activity (not the real SDK): handles the action
// com.urbanairship.VIEW_RICH_PUSH_MESSAGE with data message:<id>. It shows the inbox message's page
// (its url) or, when the message has none, its title. A message not yet in the
// inbox is shown once a fetch brings it.
package com.urbanairship.messagecenter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

public class MessageActivity extends Activity implements RichPushInbox.Listener {

    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        messageId = data == null ? null : data.getSchemeSpecificPart();
        RichPushInbox inbox = UAirship.shared().getInbox();
        if (inbox.getMessage(messageId) == null) {
            inbox.addListener(this);
            inbox.fetchMessages();
        } else {
            onInboxUpdated();
        }
    }

    @Override
    protected void onDestroy() {
        UAirship.shared().getInbox().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onInboxUpdated() {
        RichPushMessage message = UAirship.shared().getInbox().getMessage(messageId);
        if (message == null) return;
        UAirship.shared().getInbox().removeListener(this);
        setTitle(message.getTitle());
        if (message.getMessageUrl() != null) {
            WebView webView = new WebView(this);
            webView.loadUrl(message.getMessageUrl());
            setContentView(webView);
        } else {
            TextView textView = new TextView(this);
            textView.setText(message.getTitle());
            setContentView(textView);
        }
    }
}
