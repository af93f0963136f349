package com.obnobex.wific.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the details of the products the service offers and the
 * purchases the user owns, each by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase>   mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
