/*
 * Lists accounts with their number, formatted balance, a currency read from stored preferences and
 * a localized type label. getView builds a BalanceHolder of the row's text views and stores it as
 * the row's tag. The list of accounts is held by reference, not copied.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.PreferenceStore;
import app.model.Account;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

public class BalanceAdapter extends BaseAdapter {
	
	private  LayoutInflater inflater=null;
	Context context;
	ArrayList<Account> items;
	public BalanceAdapter(Context context, ArrayList<Account> items) {
		this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
	public int getCount() {
		return  items.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position index itself, not the Account at that position.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		BalanceHolder holder=new BalanceHolder();
		
		items.get(position);
		if ((position + 1) < getCount()) items.get(position + 1);

		// holder was created just above, so its accountType is null and this branch runs on each
		// call: a new row is inflated and tagged every time.
		if (convertView == null || holder.accountType ==null)
        { 
            convertView = inflater.inflate(R.layout.row_balance, null); 
            holder = new BalanceHolder();
			holder.accountType =(TextView) convertView.findViewById(R.id.lblAccountType);
            holder.currency=(TextView) convertView.findViewById(R.id.lblCurrency);
            holder.balance = (TextView) convertView.findViewById(R.id.lblBalance);
			holder.accountNo = (TextView) convertView.findViewById(R.id.lblAccountNo);
            holder.cellLayout = (LinearLayout)convertView.findViewById(R.id.cell_layout);
            convertView.setTag(holder);
        }
		else 
			holder=(BalanceHolder) convertView.getTag(); 
		
		Account account = items.get(position);
		
		holder.accountNo.setText(account.getAccountNumber());
		// toString() is called on the balance, so it must not be null; the text is formatted by
		// AppUtils.formatAmount.
		holder.balance.setText(AppUtils.formatAmount(account.getBalance().toString()));
		// A PreferenceStore is made for each row, and the currency label comes from its CURRENCY
		// entry, so every row shows the same currency.
		PreferenceStore store = new PreferenceStore(context);
		holder.currency.setText(store.getStringOrEmpty("CURRENCY"));
		// Only types "C" and "S" set the label; any other type leaves the layout's default text.
		// getAccountType must not be null.
		if(account.getAccountType().equals("C")) holder.accountType.setText(context.getResources().getString(R.string.balance_current_account));
		else if(account.getAccountType().equals("S")) holder.accountType.setText(context.getResources().getString(R.string.balance_savings_account));
	

		return convertView;
	}

	

	/**
	 * Row view references, kept as the row's tag.
	 */
	public class BalanceHolder 
	{
		
		public TextView accountType;
		public TextView accountNo;
		public TextView balance;
		public TextView currency;
		public LinearLayout cellLayout;
		
	}
	

}
