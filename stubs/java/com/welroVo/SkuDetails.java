// A stand-in for the in-app billing helper's product details (not the real billing library).
package com.welroVo;

/**
 * What the store tells about one product: its SKU, type ("inapp" or "subs"), title, description
 * and price.
 */
public class SkuDetails {

    private final String mItemType;
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public SkuDetails(String itemType, String sku, String title, String description, String price) {
        mItemType = itemType;
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
