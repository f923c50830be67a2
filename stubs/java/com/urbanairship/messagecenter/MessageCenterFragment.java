// Stand-in for Urban Airship's message center fragment (not the real SDK): a support Fragment whose
// view is a ListView of the inbox messages' titles, refilled whenever the inbox changes. A tapped
// row opens that message's screen (action com.urbanairship.VIEW_RICH_PUSH_MESSAGE, data
// message:<id>, in the app's own package).
package com.urbanairship.messagecenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows show only each message's title, unlike the SDK's message list, which also shows read state
 * and sent date; the row position maps straight into messages, so the list and the adapter must be
 * refilled together.
 */
public class MessageCenterFragment extends Fragment implements RichPushInbox.Listener {

    private ArrayAdapter<String> adapter;
    private List<RichPushMessage> messages = new ArrayList<>();

    public MessageCenterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent("com.urbanairship.VIEW_RICH_PUSH_MESSAGE")
                        .setData(Uri.fromParts("message", messages.get(position).getMessageId(), null))
                        .setPackage(getContext().getPackageName()));
            }
        });
        UAirship.shared().getInbox().addListener(this);
        onInboxUpdated();
        return listView;
    }

    @Override
    public void onDestroyView() {
        UAirship.shared().getInbox().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onInboxUpdated() {
        messages = UAirship.shared().getInbox().getMessages();
        adapter.clear();
        for (RichPushMessage message : messages) {
            adapter.add(message.getTitle());
        }
    }
}
