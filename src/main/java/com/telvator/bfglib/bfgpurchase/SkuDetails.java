package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product as the store describes it. Every text field is an empty string when the store
 * left it out, never null.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mPrice;
    private final String mPriceMicros;
    private final String mCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    /**
     * @param json one entry of the store's DETAILS_LIST
     */
    SkuDetails(String json) throws JSONException
    {
        // Malformed JSON throws here, so no partly filled SkuDetails is ever made.
        JSONObject o = new JSONObject(json);
        // optString returns "" for a missing key, which keeps every field non-null as the class
        // promises.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Kept as the store's text in millionths of the currency unit: a price of 1.99 arrives as
        // "1990000".
        mPriceMicros = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getPriceMicros()
    {
        return mPriceMicros;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    @Override
    public String toString()
    {
        return "SkuDetails: " + mSku + " " + mPrice + " (" + mTitle + ")";
    }
}
