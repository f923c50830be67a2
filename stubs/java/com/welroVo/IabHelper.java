// A stand-in for the in-app billing helper (not the real billing library). There is no store
// here, so it answers as the store would for a user who owns nothing: setup succeeds, an
// inventory query lists the products asked for with no purchases, and a purchase flow ends
// without a purchase. Answers come later on the main thread, as the real ones do.
package com.welroVo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class IabHelper {

    // Response codes of the answers below.
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an operation starts while another one has not answered yet. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mHandler;
    private boolean mDebugLog;
    private String mAsyncOperation;

    public IabHelper(Context context, String base64PublicKey) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    /** Lists the products asked for (with details when querySkuDetails is set) and no purchases. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("queryInventory");
        final Inventory inventory = new Inventory();
        if (querySkuDetails) {
            addSkuDetails(inventory, "inapp", moreItemSkus);
            addSkuDetails(inventory, "subs", moreSubsSkus);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** There is no store to buy from: the flow ends without a purchase. */
    public void launchPurchaseFlow(Activity act, final String sku, String itemType, List<String> oldSkus, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(RESULT_ITEM_UNAVAILABLE, "No store to buy " + sku + " from"), null);
            }
        });
    }

    /** No store screen is ever started, so no activity result belongs to a purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
        mHandler.removeCallbacksAndMessages(null);
        mAsyncOperation = null;
    }

    private void addSkuDetails(Inventory inventory, String itemType, List<String> skus) {
        for (String sku : skus) {
            inventory.mSkuMap.put(sku, new SkuDetails(itemType, sku, sku, "", ""));
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        if (mDebugLog) {
            Log.d("IabHelper", "Starting async operation: " + operation);
        }
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }
}
