/*
 * Callback for AsyncJSONArrayRequest; it receives the finished task and its parsed array, or null.
 */
package com.caldavio.shared;

import java.util.EventListener;

import org.json.JSONArray;

public interface AsyncJSONArrayRequestListener extends EventListener {
	void requestComplete(AsyncJSONArrayRequest request, JSONArray results);
}
