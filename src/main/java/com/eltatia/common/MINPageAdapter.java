/*
 * Fills the navigation drawer list: position 0 is a header built from the shared app
 * configuration, and each later position shows one page definition offset by one. getItemViewType
 * picks the type, onCreateViewHolder inflates the matching layout, and the ViewHolder constructor
 * finds that layout's views and records holderid, which onBindViewHolder uses to decide what to
 * fill. getItemCount also updates defaultSectionHeaderIndex, which isPageItem and
 * isDefaultSectionHeader read, so their answers reflect the list size as of the last count.
 */
package com.eltatia.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * This is the adapter used to format each cell of the navigation drawer's sectionView.  These
 * views are inflated, and the correct information is placed in the appropriate place.
 */
public class MINPageAdapter extends RecyclerView.Adapter<MINPageAdapter.ViewHolder>
{
    /**
     * These values serve both as the RecyclerView view type and as the holderid stored on each
     * ViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public int appInfoPosition = 0;
    public int defaultSectionHeaderIndex = 0;
    private final String TAG = this.getClass().getSimpleName();

    /**
     * The caller's list is kept by reference, so its contents are read afresh on each count and
     * bind.
     */
    private ArrayList<MINPageDefinition> pageDefinitionArray;
    public Context context;


    MINPageAdapter(Context context, ArrayList<MINPageDefinition> pagesArray)
    {
        this.context = context;
        pageDefinitionArray = pagesArray;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        // used for the header section
        ImageView appNavImageView;
        CircleImageView appImageView;
        TextView appNameTextView;
        Button optionsButton;
        Button shareButton;
        Button purchaseButton;
        // used for page cell section
        ImageView pageImageView;
        TextView pageTitleTextView;
        TextView pageDescriptionTextView;

        int holderid;

        /**
         * Only the views for the given type are looked up; the other type's fields stay null,
         * which is why binding branches on holderid.
         */
        public ViewHolder(View itemView, int viewType)
        {
            super(itemView);

            if (viewType == TYPE_HEADER)
            {
                appNavImageView = (ImageView) itemView.findViewById(R.id.navdrawer_image);
                appImageView = (CircleImageView) itemView.findViewById(R.id.app_image);
                appNameTextView = (TextView) itemView.findViewById(R.id.appNameTextView);
                optionsButton = (Button) itemView.findViewById(R.id.optionsButton);
                shareButton = (Button) itemView.findViewById(R.id.shareButton);
                purchaseButton = (Button) itemView.findViewById(R.id.purchaseButton);
                appImageView.setBorderWidth(0);
                holderid = TYPE_HEADER;
            }
            else if (viewType == TYPE_ITEM)
            {
                pageImageView = (ImageView) itemView.findViewById(R.id.pageImageView);
                pageTitleTextView = (TextView) itemView.findViewById(R.id.pageNameTextView);
                pageDescriptionTextView = (TextView) itemView.findViewById(R.id.pageDescriptionTextView);

                // Row colours are applied once when the holder is created, not on bind, so a
                // recycled row keeps the style colours from its creation.
                itemView.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().pageBackgroundColor);
                pageTitleTextView.setTextColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().pageTitleTextColor);
                pageDescriptionTextView.setTextColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().pageDescriptionTextColor);

                holderid = TYPE_ITEM;
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = null;

        if (viewType == TYPE_HEADER)
        {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_drawer_header, parent, false);
        }
        else if (viewType == TYPE_ITEM)
        {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_drawer_row_item, parent, false);
        }

        // getItemViewType returns only TYPE_HEADER or TYPE_ITEM, so itemView is always inflated here.
        return new ViewHolder(itemView, viewType);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        if (viewHolder.holderid == TYPE_HEADER)
        {
            // The header image, region name, icon and button visibility are all reapplied on every
            // bind from the current shared configuration.
            viewHolder.appNavImageView.setImageDrawable(appConfig.getCurrentStyleTemplate().tbPageHeaderImage);

            if (appConfig.getCurrentRegion() != null && appConfig.getCurrentRegion().regionName != null)
            {
                viewHolder.appNameTextView.setText(appConfig.getCurrentRegion().regionName);
            }
            else
            {
                // Shown when there is no current region or it has no name.
                viewHolder.appNameTextView.setText("Uninitialized");
            } // end If


            // The icon file is the last path component of regionIcon placed in the region
            // directory, so "a/b/icon.png" is looked up as icon.png there; if any part is null or
            // the file is absent, the launcher icon is used.
            if (appConfig.getCurrentRegion() != null && appConfig.getCurrentRegion().regionIcon != null && appConfig.currentRegionDirectoryOnDevice != null)
            {
                String appGraphicFilename = MINFileUtils.lastPathComponent(appConfig.getCurrentRegion().regionIcon);
                File appGraphicFile = new File(appConfig.currentRegionDirectoryOnDevice, appGraphicFilename);

                if (appGraphicFile.exists())
                {
                    Uri graphicUri = Uri.parse(String.valueOf(appGraphicFile));
                    viewHolder.appImageView.setImageURI(graphicUri);
                }
                else
                {
                    viewHolder.appImageView.setImageResource(R.drawable.ic_launcher);
                } // end If
            }
            else
            {
                viewHolder.appImageView.setImageResource(R.drawable.ic_launcher);
            } // end If

            viewHolder.optionsButton.setTextColor(Color.WHITE);

            // The purchase button is shown only when a purchase config exists and its Android flag
            // is true; otherwise it is removed from layout with GONE.
            if (appConfig.getInAppPurchaseConfig() != null && appConfig.getInAppPurchaseConfig().inAppPurchaseEnabledForAndroid == true)
            {
                viewHolder.purchaseButton.setVisibility(View.VISIBLE);
                viewHolder.purchaseButton.setTextColor(Color.WHITE);
            }
            else
            {
                viewHolder.purchaseButton.setVisibility(View.GONE);
            } // end If


            // The share button appears only when a non-blank store URL is configured.
            String googlePlayStoreURL = appConfig.getGooglePlayStoreURL();

            if (!StringUtils.isNullOrBlank(googlePlayStoreURL))
            {
                viewHolder.shareButton.setVisibility(View.VISIBLE);
                viewHolder.shareButton.setTextColor(Color.WHITE);
            }
            else
            {
                viewHolder.shareButton.setVisibility(View.GONE);
            }
        }
        else if (viewHolder.holderid ==  TYPE_ITEM)
        {

            // Adjust for header position
            MINPageDefinition pageDefinition = pageDefinitionArray.get(position - 1);

            // Page images are looked up in the market directory, not the region directory used for
            // the header icon.
            String pathToImage = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketDirectoryOnDevice, pageDefinition.pageImageName);

            // createFromPath returns null when the file can't be decoded, which clears the image
            // view.
            Drawable drawable = Drawable.createFromPath(pathToImage);

            viewHolder.pageImageView.setImageDrawable(drawable);
            viewHolder.pageTitleTextView.setText(pageDefinition.pageName);
            viewHolder.pageDescriptionTextView.setText(pageDefinition.pageDescription);
        } // end If
    } // end onBindViewHolder()


    @Override
    public int getItemCount()
    {
        // One extra row for the header: with 4 pages this returns 5 and sets
        // defaultSectionHeaderIndex to 5, one past the last bindable position.
        defaultSectionHeaderIndex = pageDefinitionArray.size() + 1;
        return (defaultSectionHeaderIndex);
    }



    @Override
    public int getItemViewType(int position)
    {
        // Only position 0 gets the header type; every other position is a page row.
        return position == 0? TYPE_HEADER : TYPE_ITEM;
    }


    /*
        True for rows after the header that hold a page
     */
    public boolean isPageItem(int location)
    {
        // Example with 4 pages after getItemCount: positions 1 to 4 are true, while 0 and 5 are
        // false. Before any count call the index is 0, so every position is false.
        return  (location > 0 && location < (defaultSectionHeaderIndex));
    }

    public boolean isDefaultSectionHeader(int location)
    {
        // Matches only the position equal to the item count, one past the last row the adapter
        // binds; before any count call the index is 0, so position 0 matches.
        return (location == defaultSectionHeaderIndex);
    }



} // end MINPageAdapter
