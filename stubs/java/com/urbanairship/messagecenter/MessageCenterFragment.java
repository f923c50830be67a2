// Stand-in for Urban Airship's message center fragment (not the real SDK): a support Fragment whose
// view is a ListView of the inbox messages' titles, refilled whenever the inbox changes.
package com.urbanairship.messagecenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;

public class MessageCenterFragment extends Fragment implements RichPushInbox.Listener {

    private ArrayAdapter<String> adapter;

    public MessageCenterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        listView.setAdapter(adapter);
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
        adapter.clear();
        for (RichPushMessage message : UAirship.shared().getInbox().getMessages()) {
            adapter.add(message.getTitle());
        }
    }
}
