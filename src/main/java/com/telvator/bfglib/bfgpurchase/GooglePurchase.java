/*
 * Parses one store purchase record from its JSON text and keeps that text and its signature
 * unchanged, so the signature can be checked against exactly the bytes the store signed. The
 * identifying fields are read once in the constructor and never change; the price, price in micros
 * and currency code are set later by a caller, usually from the product's details.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it (its INAPP_PURCHASE_DATA and signature). It is also the
 * receipt sent to the game with NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT, carrying the price
 * the product information gave at purchase time.
 */
public class GooglePurchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Not part of the store's data: these stay null until the setters run, and toString then
     * prints "null" for the price and currency.
     */
    private String mPrice;
    private String mPriceMicros;
    private String mCurrencyCode;

    /**
     * Package-private, so purchases are built inside this package, as IabHelper does from the
     * store's purchase data and signature.
     */
    GooglePurchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString and optInt do not throw for a missing key: a record without orderId gets an
        // empty string, and a missing purchaseState reads as 0. Only text that is not a JSON
        // object makes the constructor throw JSONException.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getSku()
    {
        return mSku;
    }

    /**
     * @return 0 purchased, 1 canceled, 2 refunded
     */
    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public void setPrice(String price)
    {
        mPrice = price;
    }

    public String getPriceMicros()
    {
        return mPriceMicros;
    }

    public void setPriceMicros(String priceMicros)
    {
        mPriceMicros = priceMicros;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode)
    {
        mCurrencyCode = currencyCode;
    }

    @Override
    public String toString()
    {
        return "GooglePurchase: " + mOriginalJson + " price: " + mPrice + " " + mCurrencyCode;
    }
}
