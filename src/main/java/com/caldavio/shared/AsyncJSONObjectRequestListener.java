/*
 * Callback for AsyncJSONObjectRequest; it receives the finished task and its parsed object, or
 * null.
 */
package com.caldavio.shared;

import java.util.EventListener;

import org.json.JSONObject;

public interface AsyncJSONObjectRequestListener extends EventListener {
	void requestComplete(AsyncJSONObjectRequest request, JSONObject results);
}
