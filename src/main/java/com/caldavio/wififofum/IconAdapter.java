/*
 * Backs a list of rows, each built from a map holding label text and an icon resource id.
 */
package com.caldavio.wififofum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class IconAdapter extends ArrayAdapter<HashMap<String, Object>> {
	  
	Context context; 
	  
	
	IconAdapter(Context context, List<HashMap<String, Object>> items)
	{		        
        super(context, R.layout.iconrow, items);		        
        this.context = context;		        
    }
		
	public View getView(int position, View convertView, ViewGroup parent) {
	        
        // Inflates a new row only when the list has no recycled view to reuse.
        if (convertView == null)
        {		            
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		            
            convertView = inflater.inflate(R.layout.iconrow, null);		        
        }		        
        		        
		// Each item must hold a "Text" value and an Integer "Icon"; if either is missing, an
		// exception is thrown here.
		HashMap<String, Object> item = super.getItem(position);	        
		TextView label = (TextView)convertView.findViewById(R.id.label);		        
		label.setText(item.get("Text").toString());		        
		ImageView icon = (ImageView)convertView.findViewById(R.id.icon);		        
		Integer id = (Integer)item.get("Icon");		        
		icon.setImageResource(id);		        				
		return convertView;
		       
		       
    }
}
