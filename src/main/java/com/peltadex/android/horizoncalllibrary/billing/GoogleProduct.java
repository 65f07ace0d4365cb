/*
 * Copies one product's details out of a JSON object into public string fields, read by key. A
 * missing key makes the constructor throw JSONException, so a partly filled product is never
 * returned.
 */
package com.peltadex.android.horizoncalllibrary.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleProduct {
	public String title;
	public String price;
	public String type;
	public String description;
	public String price_amount_micros;
	public String price_currency_code;
	public String productId;

	public GoogleProduct(JSONObject jsonObject) throws JSONException {
		this.title = jsonObject.getString("title");
		this.price = jsonObject.getString("price");
		this.type = jsonObject.getString("type");
		this.description = jsonObject.getString("description");
		// The micro-unit amount is kept as the raw string, and no number parsing happens here.
		this.price_amount_micros = jsonObject.getString("price_amount_micros");
		this.price_currency_code = jsonObject.getString("price_currency_code");
		this.productId = jsonObject.getString("productId");
	}

}
