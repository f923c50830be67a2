/*
 * Shows a dialog listing the in-app products that the app configuration names and that the
 * purchase manager's inventory has details for, with a buy or subscribe button on each row.
 * onCreateView inflates the layout and builds the product list through loadInventoryData, then
 * hands that list to a RecyclerView adapter. While the fragment is resumed, local broadcasts
 * reporting an inventory update rebuild the list and refresh the adapter. Tapping a row's button
 * passes its SkuDetails to the shared purchase manager and closes the dialog.
 */
package com.welroVo;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatia.common.StringUtils;
import com.eltatia.common.Utils;
import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MINInAppPurchaseDialogFragment extends DialogFragment {

    /**
     * Log tag taken from the runtime class name, used by purchaseProduct.
     */
    private final String TAG = this.getClass().getSimpleName();

    private View view;
    private ViewGroup viewContainer;
    private LayoutInflater inflater;

    private Toolbar toolbar;

    private TextView description;

    private List<SkuDetails> skuArray; // subset of SkuDetails that are listed in the config

    /**
     * Taken from the shared purchase manager on each loadInventoryData call, so it reflects the
     * manager's inventory at that moment.
     */
    public Inventory inventory;

    private Map<String, SkuDetails> mSkuMap; // mapping of all product SKUs and their respective SkuDetails

    private RecyclerView recyclerView;
    private ProductRecyclerViewAdapter adapter;

    private Context context;

    private TextView title;

    // - handle when product is successfully purchased
    private BroadcastReceiver onProductPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so a broadcast without it is treated as a failure.
            boolean success = intent.getBooleanExtra("com.eltatia.extra.success", false);
            String productSKU = intent.getStringExtra("com.eltatia.extra.product_sku");

            if (success && !StringUtils.isNullOrBlank(productSKU)) {

            }
        }
    }; // end onProductPurchasedReceiver

    // - handle when inventory is updated
    private BroadcastReceiver onInventoryUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("com.eltatia.extra.success", false);

            // A failed update leaves the current list and rows as they are.
            if (success) {
                loadInventoryData();

                // loadInventoryData assigns a new list rather than filling the old one, so the
                // adapter must be given the new list before being told to redraw.
                adapter.setSKUDetailsArray(skuArray);

                adapter.notifyDataSetChanged();
            }
        }
    }; // end onInventoryUpdateReceiver

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // The title feature has to be requested before the dialog's content is set, which is why
        // it happens here rather than in onCreateView; the toolbar shows the title instead.
        Dialog dialog = super.onCreateDialog(savedInstance);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        this.inflater = inflater;
        viewContainer = container;

        view = inflater.inflate(R.layout.in_app_purchase_dialog_fragment, container, false);

        description = (TextView) view.findViewById(R.id.products_dialog_Description);

        recyclerView = (RecyclerView) view.findViewById(R.id.product_recyclerView);

        // context is the one stored in onAttach, which runs before onCreateView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context); // layoutmanager for RecyclerView

        recyclerView.setLayoutManager(layoutManager);

        //set space between cards
        recyclerView.addItemDecoration(new MarginDecoration(context));

        // Must run after the layout is inflated and description is found, because it writes into
        // description and the toolbar, and before the adapter is built, because it creates
        // skuArray.
        loadInventoryData();

        adapter = new ProductRecyclerViewAdapter(skuArray);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Receivers are unregistered on pause and registered again on resume, so broadcasts only
        // reach the fragment while it is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onProductPurchasedReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onInventoryUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onProductPurchasedReceiver, new IntentFilter("com.eltatia.broadcast.product_purchased"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onInventoryUpdateReceiver, new IntentFilter("com.eltatia.broadcast.product_inventory_updated"));
    }

    /**
     * Rebuilds skuArray from the configuration and the shared inventory. If either the
     * configuration or the inventory is null, the list stays empty and the toolbar and description
     * are left unchanged. The list follows the configuration's order, and any configured SKU with
     * no details in the inventory map is skipped: with A, B and C configured and only A and C in
     * the map, the list is A, C.
     */
    public void loadInventoryData(){
        skuArray = new ArrayList<SkuDetails>();

        inventory = MINInAppPurchaseManager.getSharedInstance().inventory;

        // load config data
        MINInAppPurchaseConfig inAppPurchaseConfig = MINAppConfiguration.getSharedInstance().getInAppPurchaseConfig();

        if (inAppPurchaseConfig != null && inventory != null) {
            setupToolbar();

            description.setText(inAppPurchaseConfig.description);

            mSkuMap = inventory.mSkuMap;

            // Without a map the list stays empty even though the toolbar and description were
            // already filled in.
            if (mSkuMap != null) {
                // go through array and only add the SKUs that are in the config file.
                for(MINProductSKU productSKU: inAppPurchaseConfig.productSKUsArray){
                    SkuDetails skuDetails= mSkuMap.get(productSKU.androidProductSKU);
                    if(skuDetails != null){
                        skuArray.add(skuDetails);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //nothing to do here
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        Activity activity = null;

        if (context instanceof Activity) {
            activity = (Activity) context;
        };
    }

    /**
     * Gives every item the same margin on all four sides, so two neighbouring cards are separated
     * by twice the margin. With a margin of 8 px the gap between cards is 16 px and the gap at the
     * list's edges is 8 px.
     */
    public class MarginDecoration extends RecyclerView.ItemDecoration {

        private int margin;

        public MarginDecoration(Context context){
            // Read once here in pixels from a dimension resource, so it already reflects screen
            // density.
            margin = context.getResources().getDimensionPixelSize(R.dimen.margin_decoration_size);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(margin, margin, margin, margin);

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog, so the width is set
        // only when a dialog exists.
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Utils.getSharedInstance().setDialogWidth(dialog);
        }
    }

    // add / initialize toolbar elements
    private void setupToolbar(){
        // Uses the inflated layout root, so this only works after onCreateView has assigned view.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor);

            // The configured title is used when it is present; a null or blank title falls back to
            // the products string resource.
            String titleString = "";

            MINInAppPurchaseConfig inAppPurchaseConfig = MINAppConfiguration.getSharedInstance().getInAppPurchaseConfig();

            if (inAppPurchaseConfig != null) {
                titleString = inAppPurchaseConfig.title;
            }

            if (StringUtils.isNullOrBlank(titleString)) {
                titleString = getString(R.string.products);
            }

            toolbar.setTitle(titleString);

            toolbar.setNavigationIcon(com.quemb.qmbform.R.drawable.back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back icon closes the dialog without starting a purchase.
                    MINInAppPurchaseDialogFragment.this.dismiss();
                }
            });
        }
    }

    private void initializeAllCustomizableViews(){
    }

    // used for recycler view
    public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ProductViewHolder> {
        public class ProductViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            TextView productName;
            TextView productDescription;
            TextView productPrice;
            ImageView productPurchaseIcon;
            Button buyProductButton;

            ProductViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView)itemView.findViewById(R.id.cardview);
                productName = (TextView)itemView.findViewById(R.id.product_name);
                productDescription = (TextView)itemView.findViewById(R.id.product_description);
                productPrice = (TextView)itemView.findViewById(R.id.product_price);
                productPurchaseIcon = (ImageView)itemView.findViewById(R.id.product_purchase_icon);
                buyProductButton = (Button)itemView.findViewById(R.id.buy_product);
            }
        }

        /**
         * Always non-null when it comes from loadInventoryData, which assigns a fresh list on
         * every call.
         */
        List<SkuDetails> skuDetailsArray;
        
        public ProductRecyclerViewAdapter(List<SkuDetails> skuDetailsArray){
            this.skuDetailsArray = skuDetailsArray;
        }

        public void setSKUDetailsArray(List<SkuDetails> skuDetailsArray){
            this.skuDetailsArray = skuDetailsArray;
        }
        
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.in_app_purchase_product, viewGroup, false);
            return new ProductViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ProductViewHolder productViewHolder, int position) {
            // Holders are recycled, so every field and the click listener are set again on each
            // bind to match this position's product.
            final SkuDetails skuDetails = skuDetailsArray.get(position);

            productViewHolder.productName.setText(skuDetails.getTitle());

            productViewHolder.productDescription.setText(skuDetails.getDescription());

            productViewHolder.productPrice.setText(skuDetails.getPrice());

            // An existing purchase for the SKU takes precedence over the replaced check; either
            // case disables the button. Only the "inapp" type counts as a one-time product, and
            // any other type gets the subscription wording.
            if (MINInAppPurchaseManager.getSharedInstance().getPurchase(skuDetails.getSku()) != null) {
                // item has already been purchased by the user

                if (skuDetails.getType().equals("inapp")) {
                    productViewHolder.buyProductButton.setText(R.string.purchased);
                } else {
                    productViewHolder.buyProductButton.setText(R.string.subscribed);
                }

                productViewHolder.buyProductButton.setEnabled(false);
            } else if(MINInAppPurchaseManager.getSharedInstance().replacedByOtherPurchase(skuDetails.getSku())){
                productViewHolder.buyProductButton.setText(R.string.not_available);

                productViewHolder.buyProductButton.setEnabled(false);
            } else { // product has not been purchased
                if (skuDetails.getType().equals("inapp")) {
                    productViewHolder.buyProductButton.setText(R.string.buy);
                } else {
                    productViewHolder.buyProductButton.setText(R.string.subscribe);
                }

                productViewHolder.buyProductButton.setEnabled(true);
            }

            // The listener captures this row's SkuDetails; a disabled button does not respond to
            // taps, so purchased or unavailable rows cannot start a purchase.
            productViewHolder.buyProductButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchaseProduct(skuDetails);
                }
            }); // end productViewHolder.buyProductButton.setOnClickListener
        }

        @Override
        public int getItemCount() {
            // Row count follows whichever list was set last, so it matches skuArray only after
            // setSKUDetailsArray.
            return skuDetailsArray.size();
        }
    }

    /**
     * Hands the purchase to the shared manager together with the hosting activity, then closes the
     * dialog straight away instead of waiting for a result; this requires the fragment to still be
     * attached, since getActivity is used.
     */
    public void purchaseProduct(SkuDetails skuDetails){
        Log.d(TAG, "purchase: " + skuDetails.getTitle());

        MINInAppPurchaseManager.getSharedInstance().purchaseProduct(getActivity(), skuDetails);

        dismiss();
    }
}
