/*
 * List adapter that fills each row's TextViews from a map's values, taking the key for viewIds[i]
 * from strings[i].
 */
package com.caldavio.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class HashMapAdapter<T> extends ArrayAdapter<T> {
	private int[] viewIds;
	private String[] strings;
	private List<T> items;
	private Context context;
	private int resourceId;
	
	public HashMapAdapter(Context context,
			int resourceId, List<T> objects, String[] strings, int[] viewIds) {
		super(context,resourceId, objects);
		this.context = context;
		this.items = objects;
		this.strings = strings;
		this.viewIds = viewIds;
		this.resourceId = resourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView itemView;
		// A recycled row is reused; a new row is inflated only when none is provided.
		if(convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(resourceId, null);
	    }
		 HashMap<String, Object> hm = (HashMap<String, Object>) items.get(position);
		 for(int i = 0; i < viewIds.length; i++) {
			itemView = (TextView) convertView.findViewById(viewIds[i]);
			// Every key must map to a non-null value, because toString on a missing value throws
			// out of getView.
			itemView.setText(hm.get(strings[i]).toString());
		 }
		    
	    return convertView;
	}
}
