/*
 * Fetches one URL on a background thread with HttpRequest.sendGet, parses the body as a JSON
 * object, and passes the object (or null on any failure) to the listener given at construction.
 */
package com.caldavio.shared;

import android.os.AsyncTask;

import com.caldavio.shared.http.HttpRequest;

import org.json.JSONObject;

public class AsyncJSONObjectRequest  extends AsyncTask<String, Integer, JSONObject> {
	private AsyncJSONObjectRequestListener _listener = null;
	public HttpRequest request;
	
	public AsyncJSONObjectRequest(AsyncJSONObjectRequestListener listener) {
		super();
		_listener = listener;
	}
	
	@Override
	protected JSONObject doInBackground(String... value) {
		JSONObject jsonObject = null; 
		try {
			request = new HttpRequest();
			String response = request.sendGet(value[0]);
			jsonObject = new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	protected void onProgressUpdate(Integer... progress) {}
	
	@Override
	protected void onPostExecute(JSONObject data) {		
		// AsyncTask calls this on the main thread. The listener gets the task itself, so it can
		// reach the public request field, and it must handle null data.
		_listener.requestComplete(this, data);
	}
}
