/*
 * Feeds a ListView with AccountItem rows of three kinds: header, title and summary. The view type
 * reported for each position lets the list hand back only a recycled view of the same kind, so the
 * SummaryHolder stored as its tag has exactly the text views that kind needs. getView then fills
 * whatever views the holder has, from the item's name, total, currency and count.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.AppUtils;
import app.model.AccountItem;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

/**
 * Account summary list with three row kinds chosen by account type: "-2" is a header, "-1" a title,
 * anything else a summary row.
 */
public class CasaSummaryAdapter extends BaseAdapter {
	
	private  LayoutInflater inflater=null;
	Context context;
	ArrayList<AccountItem> items;
	public CasaSummaryAdapter(Context context, ArrayList<AccountItem> items) {
		this.context = context;
        this.items = items;
    }
	
	@Override
	public int getCount() {
		return  items.size();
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
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// For example, type "-2" gives 0, "-1" gives 1, and "C" or any other code gives 2; a null
		// type throws.
		String type = items.get(position).getAccountType();
		if (type.equals("-2"))
			return 0;
		if (type.equals("-1"))
			return 1;
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		SummaryHolder holder=new SummaryHolder();
		AccountItem a = items.get(position);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// Layout kind is decided when a row is inflated; the text is set below for every
		// position, including on a reused view of the same kind.
		if (convertView == null)
        { 
		
			if(a.getAccountType().equals("-2"))
			{
				convertView = inflater.inflate(R.layout.item_header_casa_summary, null);
			
				holder.header = (TextView) convertView.findViewById(R.id.txtHeader);
			}
			else if(a.getAccountType().equals("-1"))
				convertView = inflater.inflate(R.layout.list_item_casa_title, null); 
			else
			{
            convertView = inflater.inflate(R.layout.list_item_casa_summary, null); 
                
            holder.currency = (TextView) convertView.findViewById(R.id.txtCurrency);
            holder.count=(TextView) convertView.findViewById(R.id.txtCount);
            holder.amount = (TextView) convertView.findViewById(R.id.txtAmount);
			}
            // Title rows get a holder with every field null, so nothing is written to them below.
            convertView.setTag(holder);
        }
		else 
			holder = (SummaryHolder) convertView.getTag(); 
		
		// The holder's non-null fields decide what is filled: header rows fill only header,
		// summary rows only amount, currency and count, and title rows none.
		if (holder.header != null)
			holder.header.setText(a.getAccountName());
		if (holder.amount != null)
		{
			// getTotal must not be null, since toString is called on it before formatting.
			holder.amount.setText(AppUtils.formatAmount(a.getTotal().toString()));
			holder.currency.setText(a.getCurrencyType());
			holder.count.setText(a.getAccountCount());
		}
		
		return convertView;
	}

	

	public class SummaryHolder 
	{
		public TextView header;
		public TextView amount;
		public TextView currency;
		public TextView count;
		
	}
	

}
