/*
 * Offers branch locations as dropdown suggestions that narrow as text is typed. The filter matches
 * against allItems, a copy of the starting list, by name in mode 1 or by address otherwise.
 * publishResults then rewrites the adapter's own list with the matches, which getView reads
 * through items.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.model.BranchLocation;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropdown suggestions for branch locations; both the row label and the picked text read "name -
 * address".
 */
public class SearchSuggestionAdapter extends ArrayAdapter<BranchLocation> {
	
	Context context;
	List<BranchLocation> items;
	List<BranchLocation> allItems;
	private int filterMode;
	
	public SearchSuggestionAdapter(Context context, List<BranchLocation> items, int filterMode) {

		super(context,
				android.R.layout.simple_dropdown_item_1line,
				items);

		this.context = context;
		this.items = items;
		// ArrayAdapter keeps the list given to super as its data, and clear and add change that
		// same list, which items also points to. This copy keeps the full set for later searches.
		allItems = new ArrayList<BranchLocation>(items);
		this.filterMode = filterMode;
	}
	
	/**
	 * Takes effect on the next filtering pass.
	 */
	public void setFilterMode(int mode){
		this.filterMode = mode;
	}
	
	private Filter filter = new Filter() {

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			BranchLocation spot = (BranchLocation) resultValue;
			return spot.getName() + " - " + spot.getAddress();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			if (constraint != null) {
				List<BranchLocation> filteredItems = new ArrayList<BranchLocation>();
				for (BranchLocation spot : allItems) {
					String searchSpot = "";
					// mode 1 matches on the name, any other mode on the address
					if(filterMode == 1)
					{
						searchSpot = spot.getName().toLowerCase(); 
					}
					else
					{
						searchSpot = spot.getAddress().toLowerCase();
					}
					// Both sides are lowercased, so matching is case-insensitive; for example
					// "main" matches a name containing "Main".
					if (searchSpot.contains(constraint.toString().toLowerCase())) {
						filteredItems.add(spot);
					}
				}
				FilterResults filterResults = new FilterResults();
				filterResults.values = filteredItems;
				filterResults.count = filteredItems.size();
				return filterResults;
			} else {
				// A null constraint gives empty results with count 0, which leaves the shown list
				// as it was.
				return new FilterResults();
			}
		}

		@Override
		protected void publishResults(CharSequence constraint,
									  FilterResults results) {
			List<BranchLocation> filteredList = (ArrayList<BranchLocation>) results.values;
			// Only a non-empty result replaces the list; when nothing matches, the previous
			// suggestions stay.
			if (results.count > 0) {
				clear();
				for (BranchLocation spot : filteredList) {
					add(spot);
					notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.item_search_layout_row,
					parent, false);
		}

		// items is the adapter's backing list, so this reads the filtered entries after
		// publishResults.
		BranchLocation rowItem = items.get(position);

		if (rowItem != null) {
			TextView txtTitle = (TextView) convertView
					.findViewById(R.id.lbl_name);
			if (txtTitle != null) {
				txtTitle.setText(new StringBuilder().append(rowItem.getName()).append(" - ").append(rowItem.getAddress()).toString());
			}
		}

		return convertView;
	}

}
