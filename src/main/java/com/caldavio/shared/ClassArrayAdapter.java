/*
 * List adapter that fills each row's TextViews by reading public fields of the row's object
 * through reflection. The field names and the view ids are paired by index.
 */
package com.caldavio.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

public class ClassArrayAdapter<T> extends ArrayAdapter<T> {
	private int[] viewIds;
	private String[] strings;
	private List<T> items;
	private Context context;
	private int resourceId;
	
	/**
	 * strings[i] names the field shown in the view with id viewIds[i]. Rows loop over
	 * viewIds.length, so strings needs at least that many entries.
	 */
	public ClassArrayAdapter(Context context,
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
		// A recycled row is reused as it is. A new one is inflated from resourceId only when the
		// list has no view to recycle.
		if(convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(resourceId, null);
	    }
		 Class itemClass = items.get(position).getClass();
		 for(int i = 0; i < viewIds.length; i++) {
			itemView = (TextView) convertView.findViewById(viewIds[i]);
			Field fld = null;
			try {
				// getField finds only public fields, including inherited ones. If the lookup
				// fails, fld stays null, and the next block throws and is caught, so setText is
				// skipped and the view keeps whatever text it already had.
				fld = itemClass.getField(strings[i]);
			} catch (Throwable e) {
				System.err.println(e);
			}
			try {
				// The field value's toString is displayed. For example, a public int field count
				// equal to 3 shows "3".
				itemView.setText(fld.get(items.get(position)).toString());
			} catch (Throwable e) {
				System.err.println(e);
			}
		 }
		    
	    return convertView;
	}
}
