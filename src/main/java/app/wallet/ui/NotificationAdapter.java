/*
 * Lists notifications with their message and a reformatted added date, and filters them by text.
 * items is the list getView reads, and allItems is the full list captured at construction. The
 * filter scans allItems on a background thread, and publishResults swaps items for the matches on
 * the UI thread before notifying the list. Each row's date text is parsed from a timestamp with a
 * T separator and rewritten without seconds.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.Notification2;

import com.selrifen.wallet_new_theme.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter implements Filterable {
	
	private  LayoutInflater inflater=null;
	Context context;
	ArrayList<Notification2> items;
	/**
	 * Refers to the same list object passed to the constructor, not a copy; filtering replaces
	 * items but leaves this list as the full set.
	 */
	private final ArrayList<Notification2> allItems;
	private NotificationFilter filter;
	
	public NotificationAdapter(Context context, ArrayList<Notification2> items) {
		this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	 allItems = this.items;
    }
	
	@Override
	public int getCount() {
		return  items.size();
	}
	
	@Override
	public Filter getFilter() {
		//---create the filter once and reuse it---
        if (filter == null){
			 filter = new NotificationFilter();
        }
        
        return filter;
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		NotificationHolder holder=new NotificationHolder();
		
		// holder was just created, so details is null and a new row is inflated and tagged on each
		// call.
		if (convertView == null || holder.details ==null)
        { 
            convertView = inflater.inflate(R.layout.list_item_notification, null); 
            holder = new NotificationHolder();
            holder.details = (TextView) convertView.findViewById(R.id.txtDetails);
            holder.date=(TextView) convertView.findViewById(R.id.txtDate);
            holder.cellLayout = (RelativeLayout)convertView.findViewById(R.id.cell_layout);
            convertView.setTag(holder);
        }
		else 
			holder=(NotificationHolder) convertView.getTag(); 
		
		Notification2 notification = items.get(position);
		holder.details.setText(notification.getMessage());
		// Input time is 24-hour, and the output uses HH, also a 24-hour field,
		// so hour 14 prints as 14.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd:HH:mm");
		
		String formated = notification.getAddedDate();
		try {
			// Parses "yyyy-MM-dd'T'HH:mm:ss" and writes "yyyy-MM-dd:HH:mm", dropping the seconds
			// and putting a colon where the T was.
			formated = formatter2.format(formatter.parse( notification.getAddedDate() ));
		} catch (ParseException e) {
			// When parsing fails, the raw added date string set above is shown unchanged.
			e.printStackTrace();
		}

		holder.date.setText(formated);
		return convertView;
	}

	

	public class NotificationHolder 
	{
		
		public TextView details;
		public TextView date;
		public RelativeLayout cellLayout;
		
	}
	
	private class NotificationFilter extends Filter
	 {
		
		 @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
			//---always use a new FilterResults object---
        FilterResults results = new FilterResults();
        // A null or empty constraint returns allItems itself, which restores the full list.
        if (constraint != null && constraint.length() > 0){
       	 ArrayList<Notification2> filterList = new ArrayList<Notification2>();
       	 for (int i=0; i<allItems.size(); i++){
       		 // Case-insensitive match on either the message or the receiver.
       		 if ((allItems.get(i).getMessage().toUpperCase())
       			.contains(constraint.toString().toUpperCase()) 
       				 	||
       			 (allItems.get(i).getReceiver().toUpperCase())
       			 .contains(constraint.toString().toUpperCase()))        
       		 {
       			 // Each match is copied into a new Notification2 from its status, receiver,
       			 // message, dates, sender and id. Message and receiver must not be null for the
       			 // test above.
       			 Notification2 Item = new Notification2(
           			  allItems.get(i).getStatus(), 
           			  allItems.get(i).getReceiver(), 
           			  allItems.get(i).getMessage(), 
           			  allItems.get(i).getAddedDate(),
           			  allItems.get(i).getExpireDate(),
              		  allItems.get(i).getSender(),
              		  allItems.get(i).getId()
                				);
       			filterList.add(Item);
       		 }
       	 }
       	 //---set the number of results found---
           results.count = filterList.size();
           //--set the filtered list
           results.values = filterList;
        }
        else
        {
        	results.count = allItems.size();
        	results.values = allItems;
        }
        
        return results;
		 }
		
		 @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
			//--get the filtered result
	         if(results.values!=null) {
	             // performFiltering always fills values, so items is replaced by the new match
	             // list or by allItems.
	             items = (ArrayList<Notification2>) results.values;
	         }
	         //---notify anyone whose subscribed to the changes
	    	notifyDataSetChanged();
		 }
			
	}

}
