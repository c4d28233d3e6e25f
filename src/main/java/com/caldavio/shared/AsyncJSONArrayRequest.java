/*
 * Fetches one URL on a background thread with HttpRequest.sendGet, parses the body as a JSON
 * array, and passes the array (or null on any failure) back to the listener given to the
 * constructor.
 */
package com.caldavio.shared;

import android.os.AsyncTask;

import com.caldavio.shared.http.HttpRequest;

import org.json.JSONArray;

public class AsyncJSONArrayRequest  extends AsyncTask<String, Integer, JSONArray> {
	private AsyncJSONArrayRequestListener _listener = null;
	public HttpRequest request;
	
	public AsyncJSONArrayRequest(AsyncJSONArrayRequestListener listener) {
		super();
		_listener = listener;
	}
	
	@Override
	protected JSONArray doInBackground(String... value) {
		JSONArray jsonArray = null; 
		try {
			request = new HttpRequest();
			String response = request.sendGet(value[0]);
			jsonArray = new JSONArray(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	protected void onProgressUpdate(Integer... progress) {}
	
	@Override
	protected void onPostExecute(JSONArray data) {	
		// AsyncTask runs this on the main thread. The listener is called even when data is null,
		// so it must handle a failed request.
		_listener.requestComplete(this, data);
	}
}
