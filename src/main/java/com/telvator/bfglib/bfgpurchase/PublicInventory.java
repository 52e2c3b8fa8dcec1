package com.telvator.bfglib.bfgpurchase;

import java.util.List;
import java.util.Set;

/**
 * Read-only view of the store inventory handed to the game: product details and owned purchases,
 * keyed by lowercase SKU.
 */
public interface PublicInventory
{
    Set<String> getSkuDetailsKeySet();

    /**
     * Pass the SKU in lowercase, as the keys are; a mixed-case SKU will not match.
     */
    SkuDetails getSkuDetails(String sku);

    boolean hasDetails(String sku);

    List<String> getAllOwnedSkus();

    GooglePurchase getPurchase(String sku);
}
