/*
 * Stand-in for the Play Store app's in-app billing service (the service behind
 * "com.android.vending.billing.InAppBillingService.BIND"), which exists only on devices with the
 * store installed. It answers as a store where nothing has been paid for: billing is supported
 * for in-app items, the catalogue is empty, nothing is owned, a purchase screen opens but no
 * purchase completes, and consuming finds nothing owned. A test changes that only by its own
 * calls to the static methods below (add a product, add an owned item, complete an open
 * purchase, reset). It signs nothing: every purchase it reports carries an empty signature, so
 * the library's signature check refuses it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends Service
{
    private static final String TAG = "StandInBillingService";

    /**
     * Action of the intent behind BUY_INTENT, the store's purchase screen. Nothing handles it
     * here, so a purchase stays open until a test completes it or reports it canceled.
     */
    public static final String ACTION_BUY = "com.android.vending.billing.StandInBillingService.BUY";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String ITEM_TYPE_INAPP = "inapp";

    /** SKU to the product's details JSON, in the order added. */
    private static final Map<String, String> sCatalogue = new LinkedHashMap<String, String>();
    /** SKU to the owned purchase. */
    private static final Map<String, OwnedItem> sOwned = new LinkedHashMap<String, OwnedItem>();
    /** SKU to the purchase whose purchase screen is open. */
    private static final Map<String, OwnedItem> sPendingBuys = new LinkedHashMap<String, OwnedItem>();
    private static int sOrderCount = 0;

    private static class OwnedItem
    {
        final String sku;
        final String developerPayload;
        final String packageName;
        final String orderId;
        final String token;
        final long purchaseTime;

        OwnedItem(String sku, String developerPayload, String packageName)
        {
            this.sku = sku;
            this.developerPayload = developerPayload;
            this.packageName = packageName;
            this.orderId = "STANDIN." + (++sOrderCount);
            this.token = UUID.randomUUID().toString();
            this.purchaseTime = System.currentTimeMillis();
        }

        /** The INAPP_PURCHASE_DATA of this purchase. */
        String toJson(String callerPackage)
        {
            try
            {
                JSONObject o = new JSONObject();
                o.put("orderId", orderId);
                o.put("packageName", packageName != null ? packageName : callerPackage);
                o.put("productId", sku);
                o.put("purchaseTime", purchaseTime);
                o.put("purchaseState", 0);
                o.put("developerPayload", developerPayload != null ? developerPayload : "");
                o.put("purchaseToken", token);
                return o.toString();
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- Test calls ----

    /**
     * Puts a product in the store's catalogue.
     */
    public static synchronized void addProduct(String sku, String price, long priceMicros, String currencyCode, String title, String description)
    {
        try
        {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("type", ITEM_TYPE_INAPP);
            o.put("price", price);
            o.put("price_amount_micros", priceMicros);
            o.put("price_currency_code", currencyCode);
            o.put("title", title);
            o.put("description", description);
            sCatalogue.put(sku, o.toString());
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Records the SKU as owned, as if bought earlier with the given developer payload.
     */
    public static synchronized void addOwnedItem(String sku, String developerPayload)
    {
        sOwned.put(sku, new OwnedItem(sku, developerPayload, null));
    }

    /**
     * Completes the open purchase of the SKU: the item becomes owned, and the returned intent is
     * the data the store's purchase screen hands back to onActivityResult with RESULT_OK. Its
     * signature is empty.
     *
     * @return the result data, or null when no purchase of the SKU is open
     */
    public static synchronized Intent completePendingPurchase(String sku)
    {
        OwnedItem item = sPendingBuys.remove(sku);
        if (item == null)
        {
            return null;
        }
        sOwned.put(sku, item);

        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", item.toJson(item.packageName));
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return data;
    }

    /**
     * Empties the catalogue, the owned items and the open purchases.
     */
    public static synchronized void reset()
    {
        sCatalogue.clear();
        sOwned.clear();
        sPendingBuys.clear();
    }

    // ---- The service ----

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
    {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            // Only "inapp" is supported here, on any device; the store's service also answers 0
            // for "subs" on devices that offer subscriptions.
            return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (skus == null)
            {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }

            ArrayList<String> details = new ArrayList<String>();
            synchronized (StandInBillingService.class)
            {
                // Any number of SKUs is answered here; the store's service takes at most 20 per
                // call.
                for (String sku : skus)
                {
                    String json = sCatalogue.get(sku);
                    if (json != null && ITEM_TYPE_INAPP.equals(type))
                    {
                        details.add(json);
                    }
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            Bundle result = new Bundle();
            synchronized (StandInBillingService.class)
            {
                if (!sCatalogue.containsKey(sku) || !ITEM_TYPE_INAPP.equals(type))
                {
                    result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return result;
                }
                if (sOwned.containsKey(sku))
                {
                    result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return result;
                }
                sPendingBuys.put(sku, new OwnedItem(sku, developerPayload, packageName));
            }

            Intent buy = new Intent(ACTION_BUY);
            buy.setPackage(getPackageName());
            buy.putExtra("sku", sku);
            PendingIntent buyIntent = PendingIntent.getActivity(StandInBillingService.this, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Log.i(TAG, "Purchase screen opened for " + sku);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", buyIntent);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            // The continuation token is ignored and none is returned, so every owned item comes in
            // one reply; the store's service splits long lists into pages with
            // INAPP_CONTINUATION_TOKEN.
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> purchaseData = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if (ITEM_TYPE_INAPP.equals(type))
            {
                synchronized (StandInBillingService.class)
                {
                    for (OwnedItem item : sOwned.values())
                    {
                        skus.add(item.sku);
                        purchaseData.add(item.toJson(packageName));
                        signatures.add("");
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            synchronized (StandInBillingService.class)
            {
                for (Iterator<OwnedItem> it = sOwned.values().iterator(); it.hasNext(); )
                {
                    if (it.next().token.equals(purchaseToken))
                    {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
