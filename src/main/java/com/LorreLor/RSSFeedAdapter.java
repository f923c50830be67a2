/*
 * Feeds RSS entries into a ListView and starts the feed download. The constructor reads a JSON
 * config file from the current market directory. It takes the feed URL under "RSSFeedURL" and
 * passes it to a LoadRSSData task together with this adapter. Rows bind from mMessages, which
 * starts empty, so the list shows nothing until entries are added. loadFinished relays completion
 * to the owning fragment so it can hide its spinner.
 */
package com.LorreLor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatia.common.Entry;
import com.eltatia.common.LoadData;
import com.eltatia.common.LoadWebImageView;
import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RSSFeedAdapter extends BaseAdapter {
    /**
     * JSON key whose string value is the feed address.
     */
    private final static String kRSSFeedURL = "RSSFeedURL";
    public Context context;
    /**
     * Public so the fragment's click handler can read the entry at a tapped position.
     */
    public List<Entry> mMessages = new ArrayList<Entry>();
    private final String TAG = this.getClass().getSimpleName();
    private MINPageTypeRSSFeedFragment delegate;

    public RSSFeedAdapter(MINPageTypeRSSFeedFragment rssFeedFragment, String configFileName, Context aContext) {
        super();
        context = aContext;
        delegate = rssFeedFragment;

        // Example: market directory "marketDir" and config "feed.json" give "marketDir/feed.json".
        File configFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, configFileName);

        try {
            JSONObject rssFeedConfig = new JSONObject(LoadData.GetFileAsString(configFile));
            // getString throws JSONException when the key is absent or null; it is caught below
            // and no load task starts.
            String rssFeedURL = rssFeedConfig.getString(kRSSFeedURL);
            // The task receives this adapter, which gives it a path back to loadFinished.
            new LoadRSSData(this).execute(rssFeedURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Null-safe relay to the fragment's loadFinished.
     */
    public void loadFinished() {
    	if (delegate != null) {
    		delegate.loadFinished();
    	}
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so they change when the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row view is rebound; inflation happens only when there is none to reuse.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.activity_rssfeed_list_item, null);
        }

        Entry message = mMessages.get(position);

        TextView textTitle = (TextView) view.findViewById(R.id.textViewRSSFeed);
        textTitle.setText(message.title);

        TextView textMessage = (TextView) view
                .findViewById(R.id.textViewRSSFeed2);
        // The second text line shows the entry's updated field.
        textMessage.setText(message.updated);

        // Each bind starts its own image download. Without a thumbnail the RSS logo is set, which
        // also replaces a reused row's old image, and the row's earlier download no longer sets it.
        if (message.thumbnail != null) {
            ImageView imageIcon = (ImageView) view
                    .findViewById(R.id.imageViewRSSFeed);
            new LoadWebImageView(imageIcon).execute(message.thumbnail);
        } else {
            ImageView imageIcon = (ImageView) view
                    .findViewById(R.id.imageViewRSSFeed);
            imageIcon.setTag(null);
            imageIcon.setImageResource(R.drawable.logo_rss_feed);
        }

        return view;
    }
}
