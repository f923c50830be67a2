// A stand-in for the in-app billing helper's purchase record (not the real billing library).
// The billing stand-in never makes one: only a test builds a Purchase.
package com.welroVo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned product, read from the store's purchase data (JSON) and its signature.
 */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mData;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mData = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mData.optString("orderId");
    }

    public String getPackageName() {
        return mData.optString("packageName");
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public long getPurchaseTime() {
        return mData.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mData.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return mData.optString("developerPayload");
    }

    public String getToken() {
        return mData.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public boolean isAutoRenewing() {
        return mData.optBoolean("autoRenewing");
    }
}
