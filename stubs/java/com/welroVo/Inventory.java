// A stand-in for the in-app billing helper's inventory (not the real billing library).
package com.welroVo;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the store knows (by SKU) and the purchases the user owns (by SKU).
 */
public class Inventory {

    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();
}
