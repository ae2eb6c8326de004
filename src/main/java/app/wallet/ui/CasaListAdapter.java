/*
 * Feeds a ListView with AccountItem rows of two kinds. getItemViewType and getViewTypeCount tell
 * the list which kind each position is, so a recycled convertView comes from a row of the same
 * kind, and getView inflates the matching layout only when no view is given. A CasaRowHolder with
 * the summary text views rides along as the view's tag.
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
 * Account list with two row kinds chosen by account type: "-1" gives a title row, anything else a summary
 * row with amount, currency and count.
 */
public class CasaListAdapter extends BaseAdapter {
	
	private  LayoutInflater inflater=null;
	Context context;
	ArrayList<AccountItem> items;
	public CasaListAdapter(Context context, ArrayList<AccountItem> items) {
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
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with the "-1" test in getView: title rows are type 0 and everything else is
		// type 1, within the two types declared above.
		return items.get(position).getAccountType().equals("-1") ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		// This holder is only kept when a view is inflated; on reuse it is replaced by the view's
		// tag.
		CasaRowHolder holder=new CasaRowHolder();
		AccountItem a = items.get(position);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// Layout kind is decided when a row is inflated; the text is set for every position,
		// including on a reused view.
		if (convertView == null)
        { 
			if(a.getAccountType().equals("-1"))
				convertView = inflater.inflate(R.layout.list_item_casa_title, null); 
			else
			{
            convertView = inflater.inflate(R.layout.list_item_casa_summary, null); 
                
            holder.currency = (TextView) convertView.findViewById(R.id.txtCurrency);
            holder.count=(TextView) convertView.findViewById(R.id.txtCount);
            holder.amount = (TextView) convertView.findViewById(R.id.txtAmount);
			}
            // Title rows get a holder whose fields all stay null; those fields are never read for
            // that kind.
            convertView.setTag(holder);
        }
		else 
			holder = (CasaRowHolder) convertView.getTag(); 
		if (!a.getAccountType().equals("-1"))
		{
            // getTotal must not be null, since toString is called on it.
            holder.amount.setText(AppUtils.formatAmount(a.getTotal().toString()));
            holder.currency.setText(a.getCurrencyType());
            holder.count.setText(a.getAccountCount());
		}
		
		return convertView;
	}

	

	public class CasaRowHolder 
	{
		
		public TextView amount;
		public TextView currency;
		public TextView count;
		
	}
	

}
