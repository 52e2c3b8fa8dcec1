package com.telvator.bfglib.bfgpurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Product details and owned purchases from the store. Both are keyed by lowercase SKU, the form
 * the purchase code looks them up by. The key lists returned are copies, so callers may change
 * the inventory while going through them.
 */
public class GoogleInventory implements PublicInventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, GooglePurchase> mPurchaseMap = new HashMap<String, GooglePurchase>();

    private static String key(String sku)
    {
        // Uses the device's default locale for both storing and looking up. A null SKU stays a
        // null key, which HashMap accepts.
        return sku != null ? sku.toLowerCase(Locale.getDefault()) : null;
    }

    @Override
    public synchronized Set<String> getSkuDetailsKeySet()
    {
        // Copied under the lock, so iterating the copy cannot fail when another thread changes the
        // map.
        return new HashSet<String>(mSkuMap.keySet());
    }

    @Override
    public synchronized SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(key(sku));
    }

    public synchronized void addSkuDetails(SkuDetails details)
    {
        mSkuMap.put(key(details.getSku()), details);
    }

    @Override
    public synchronized boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(key(sku));
    }

    @Override
    public synchronized List<String> getAllOwnedSkus()
    {
        // Returns the lowercased keys, not the SKUs as the store spelled them.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    @Override
    public synchronized GooglePurchase getPurchase(String sku)
    {
        return mPurchaseMap.get(key(sku));
    }

    public synchronized void addPurchase(GooglePurchase purchase)
    {
        mPurchaseMap.put(key(purchase.getSku()), purchase);
    }

    public synchronized void eraseAllPurchases()
    {
        mPurchaseMap.clear();
    }
}
