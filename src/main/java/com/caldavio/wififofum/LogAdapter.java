/*
 * Lists log file names as rows that show the log's creation time and AP count, read from the name
 * itself, next to a KML icon.
 */
package com.caldavio.wififofum;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class LogAdapter extends ArrayAdapter<String> {

    public LogAdapter(Context context, String[] logs)
    {		        
        super(context, R.layout.iconrow, logs);		        
    }
		
    public View getView(int position, View convertView, ViewGroup parent) {
	        
        if (convertView == null)
        {		            
            LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		            
            convertView = inflater.inflate(R.layout.iconrow, null);		        
        }		        
        		        
	// A name with fewer than four "_" parts throws at the index lookups below, which are outside
	// the try.
	String itm = super.getItem(position);

        /* Filename parts split on "_": the third is the time in millis, the fourth the AP count plus extension */
            String[] itemParts = itm.split("_");
            String time = itemParts[2];
                
            TextView label = (TextView)convertView.findViewById(R.id.label);		        
        
            // Strips the extension at the first dot, so "42.kml" gives "42".
            String numAPs = itemParts[3].split("\\.")[0];
                
            try
            {
            // The time part is parsed as epoch milliseconds.
            Date d = new Date(Long.parseLong(time));
            // The doubled quote prints a literal apostrophe before the two-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mma, MMM dd ''yy");
            
            label.setText(sdf.format(d) + " (" + numAPs + " APs)");
            }
            catch (NumberFormatException ex) {
                // A non-numeric time part is shown as it is, inside an error label.
                label.setText("Filename is incorrectly formatted " + time);
                Log.d("this is the date part",ex.getMessage());
            }
                
            ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.kml);
		         				
		return convertView;
		      
		       
    }
}
