/*
 * Holds one purchase record read from a JSON object, together with a signature string supplied
 * separately. Seven fields are copied by key as strings, and a missing key makes the constructor
 * throw JSONException.
 */
package com.peltadex.android.horizoncalllibrary.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedGoogleProduct {
	public String orderId;
	public String packageName;
	public String productId;
	public String purchaseTime;
	public String purchaseState;
	public String developerPayload;
	public String purchaseToken;
	public String dataSignature;
	
	public PurchasedGoogleProduct(JSONObject jsonObject, String dataSignature) throws JSONException {
		this.orderId = jsonObject.getString("orderId");
		this.packageName = jsonObject.getString("packageName");
		this.productId = jsonObject.getString("productId");
		this.purchaseTime = jsonObject.getString("purchaseTime");
		this.purchaseState = jsonObject.getString("purchaseState");
		this.developerPayload = jsonObject.getString("developerPayload");
		this.purchaseToken = jsonObject.getString("purchaseToken");
		// The signature is not read from the JSON object; it is stored exactly as passed in.
		this.dataSignature = dataSignature;
	}

}
