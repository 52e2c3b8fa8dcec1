/*
 * Packages a purchase failure as a serializable event named "error", whose eventData table holds
 * the error code, store code, purchase phase and the receipt and intended product ids, with both
 * fields marked for Gson under their own names.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Hashtable;

public class bfgPurchaseErrorParams extends bfgStandardParams implements Serializable
{
	@Expose @SerializedName("eventName")
	public String eventName;
	@Expose @SerializedName("eventData")
	public Hashtable<String, Object> eventData = new Hashtable<String, Object>();
	
	public bfgPurchaseErrorParams( int code, int storeCode, int purchasePhase, String receiptProductId, String intendedProductId )
	{
		this.eventData.put( "code", code );
		this.eventData.put( "purchasePhase", purchasePhase );
		// With no receipt yet the id is sent empty, as the store code passes it; a Hashtable cannot
		// hold null.
		this.eventData.put( "receiptProductId", receiptProductId == null ? "" : receiptProductId );
		// A null or empty intended id becomes the marker text, so this key always has a non-null
		// value the Hashtable accepts.
		this.eventData.put( "intendedProductId", TextUtils.isEmpty(intendedProductId) ? "empty_intended_product_id" : intendedProductId );
		this.eventData.put( "storeCode", storeCode );
		
		this.eventName = "error";
	}
}
