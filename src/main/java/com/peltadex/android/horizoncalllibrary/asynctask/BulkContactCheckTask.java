/*
 * A RESTful task whose hooks do nothing: GetPostData returns null and both ParseJSONArray
 * overloads return 0 without reading their input, so any behaviour lies in AbstractRESTfulTask.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkContactCheckTask extends AbstractRESTfulTask {
	public BulkContactCheckTask(Activity activity, String restfulPage,boolean showProgress) {
		super(activity, restfulPage,showProgress);
	}

	@Override
	protected JSONArray GetPostData() throws JSONException {
		return null;
	}
	
	@Override
	protected int ParseJSONArray(JSONArray jsonResult) throws JSONException {
		return 0;
	}

	@Override
	protected int ParseJSONArray(JSONObject jsonObject) throws JSONException {
		return 0;
	}
}
