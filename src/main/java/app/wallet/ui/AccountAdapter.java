/*
 * Shows a list of Account rows, each inflated from the layout id given to the constructor. Each
 * row has a text made of a two-letter type prefix and the funding source account number, plus an
 * image marking whether the account is selected. The context must be an Activity, because getView
 * casts it to get a layout inflater.
 */
package app.wallet.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Account;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

public class AccountAdapter extends ArrayAdapter<Account> {

	int layoutResId;

	Context context;
	ArrayList<Account> accounts;
	private final int mode;

	public AccountAdapter(Context context, int resource, ArrayList<Account> accounts, int mode) {
		super(context, resource, accounts);
		this.layoutResId = resource;
		this.context = context;
		this.accounts = accounts;
		this.mode = mode;
	}

	public View getView(int postion, View convertView, ViewGroup parant) {

		// A new row is inflated on every call and convertView is not reused, so the row's views
		// are looked up again each time.
		View row = ((Activity) context).getLayoutInflater().inflate(layoutResId,
				parant, false);

		TextView textAccount = (TextView) row.findViewById(R.id.textAccountName);
		ImageView isImag = (ImageView) row.findViewById(R.id.imageAdded);


		Account account = accounts.get(postion);
		// Only "S" shows as SA; "C" and any other code show as CA. The type must not be null.
		String sClass = account.getFsbAccountType().equals("C") ? "CA" : account.getFsbAccountType().equals("S") ? "SA" : "CA";
		textAccount.setText(sClass + " - " + account.getFundingSourceAccountNo());
		isImag.setImageResource(account.isSelected() ? R.drawable.active
				: R.drawable.empty);

		return row;
	}

}
