// Stand-in for Urban Airship's rich push inbox (not the real SDK). fetchMessages reads the messages
// from a JSON file at the URL set as stubInboxUrl in assets/airshipconfig.properties:
//   {"messages":[{"id":"m1","title":"Hello","sent":"2024-05-01 10:00:00","url":"http://..."}]}
// ("sent" is UTC in the form yyyy-MM-dd HH:mm:ss; "url" is optional). The download runs on a
// background thread; the new list and the listeners' call happen on the main thread.
package com.urbanairship.richpush;

import android.os.Handler;
import android.os.Looper;

import com.urbanairship.Logger;
import com.urbanairship.util.UAStringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushInbox {

    /** Called on the main thread after the inbox's messages changed. */
    public interface Listener {
        void onInboxUpdated();
    }

    private final String messagesUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private List<RichPushMessage> messages = new ArrayList<>();

    public RichPushInbox(String messagesUrl) {
        this.messagesUrl = messagesUrl;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The messages, newest first. */
    public List<RichPushMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    public RichPushMessage getMessage(String messageId) {
        for (RichPushMessage message : messages) {
            if (message.getMessageId().equals(messageId)) return message;
        }
        return null;
    }

    public void fetchMessages() {
        if (UAStringUtil.isEmpty(messagesUrl)) {
            Logger.error("RichPushInbox - no stubInboxUrl in airshipconfig.properties, nothing to fetch.", null);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<RichPushMessage> fetched = parse(download(messagesUrl));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setMessages(fetched);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("RichPushInbox - failed to fetch messages from " + messagesUrl, e);
                }
            }
        }, "RichPushInbox fetch");
        thread.setDaemon(true);
        thread.start();
    }

    private void setMessages(List<RichPushMessage> fetched) {
        // The fetched list replaces the old one whole and lives only in memory, so nothing
        // survives a restart. The SDK, by contrast, keeps the inbox in a local database.
        messages = fetched;
        for (Listener listener : listeners) listener.onInboxUpdated();
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static List<RichPushMessage> parse(String json) throws Exception {
        SimpleDateFormat sentFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sentFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray array = new JSONObject(json).getJSONArray("messages");
        List<RichPushMessage> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Messages carry no read, unread or deleted state here, unlike the SDK's messages.
            result.add(new RichPushMessage(item.getString("id"), item.getString("title"),
                    sentFormat.parse(item.getString("sent")), item.optString("url", null)));
        }
        Collections.sort(result, new Comparator<RichPushMessage>() {
            @Override
            public int compare(RichPushMessage a, RichPushMessage b) {
                return b.getSentDate().compareTo(a.getSentDate());
            }
        });
        return result;
    }
}
