package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.AppUtils;
import app.wallet.model.AccountItem;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

/**
 * Account summary list with three row kinds chosen by b(): "-2" is a header, "-1" a title,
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
		// Returns the position itself, not the AccountItem.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		SummaryHolder holder=new SummaryHolder();
		AccountItem a = items.get(position);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// Layout kind and text are decided only when a row is inflated; a reused view is returned
		// as it is.
		if (convertView == null)
        { 
		
			if(a.b().equals("-2"))
			{
				convertView = inflater.inflate(R.layout.item_header_casa_summary, null);
			
				holder.header = (TextView) convertView.findViewById(R.id.txtHeader);

				holder.header.setText(a.c());
			}
			else if(a.b().equals("-1"))
				convertView = inflater.inflate(R.layout.list_item_casa_title, null); 
			else
			{
            convertView = inflater.inflate(R.layout.list_item_casa_summary, null); 
                
            holder.currency = (TextView) convertView.findViewById(R.id.txtCurrency);
            holder.count=(TextView) convertView.findViewById(R.id.txtCount);
            holder.amount = (TextView) convertView.findViewById(R.id.txtAmount);
            // c() holds the amount for summary rows and the header text for header rows.
            holder.amount.setText(AppUtils.formatAmount(a.c().toString()));
            holder.currency.setText(a.d());
            holder.count.setText(a.a());
			}
            convertView.setTag(holder);
        }
		else 
			holder = (SummaryHolder) convertView.getTag(); 
		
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
