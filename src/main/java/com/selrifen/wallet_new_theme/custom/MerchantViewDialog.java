/*
 * Dialog that shows one merchant's name, contact number, address, city and image. A caller sets
 * the merchant and the listeners before showing it. setMerchant also stores the merchant in the
 * arguments so a recreated dialog can rebuild itself. onCreateView binds the views and
 * onViewCreated fills them. The image loads through the shared Picasso instance while a progress
 * bar shows.
 */
package com.selrifen.wallet_new_theme.custom;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.R;

import app.util.PicassoProvider;
import app.wallet.ui.DebouncedClickListener;

import com.squareup.picasso.Callback;

import app.model.GridItem;

public class MerchantViewDialog extends DialogFragment {
	TextView contactView;
	TextView titleView;
	TextView addressView;
	private TextView cityView;
	ImageView merchantImage;

	private GridItem merchant;
	private DebouncedClickListener actionListener;
	private DebouncedClickListener closeListener;
	private String imageUrl;
	private ProgressBar progressBar;
	ImageView closeImage;

	public void bindViews(View v) {
		contactView = (TextView) v.findViewById(R.id.txt_contact);
		titleView = (TextView) v.findViewById(R.id.txt_title);
		addressView = (TextView) v.findViewById(R.id.txt_address);
		cityView = (TextView) v.findViewById(R.id.txtCity);
		merchantImage = (ImageView) v.findViewById(R.id.img_merchant);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		closeImage = (ImageView) v.findViewById(R.id.closeMe);
	}

	public void setCloseListener(DebouncedClickListener closeListener) {
		this.closeListener = closeListener;
	}

	/**
	 * The merchant is also kept in the arguments, so a dialog that the system recreates shows it.
	 */
	public void setMerchant(GridItem merchant) {
		this.merchant = merchant;
		Bundle arguments = new Bundle();
		arguments.putSerializable("merchant", merchant);
		setArguments(arguments);
	}

	public void setActionListener(DebouncedClickListener actionListener) {
		this.actionListener = actionListener;
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holo light dialog theme with no title bar and a minimum width.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		// A recreated dialog has neither its caller's merchant nor its close listener. It takes the
		// merchant from the arguments, and its close image dismisses it.
		if (merchant == null) {
			merchant = (GridItem) getArguments().getSerializable("merchant");
			closeListener = new DebouncedClickListener() {
				@Override
				public void onSafeClick(View v) {
					dismiss();
				}
			};
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.merchant_list_item, container);
		bindViews(v);
		// Touches outside the dialog do not cancel it.
		getDialog().setCanceledOnTouchOutside(false);
		// A transparent window background means only the layout's own drawing shows.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// Each text field treats the literal string "null" the same as empty text and shows
		// nothing. The getters must return a non-null string, because equals is called on the
		// result.
		String contact = merchant.getTelephoneNo();
		if (contact.equals("null") || contact.length()==0)
		{
			contact =	"";
		}
		contactView.setText(contact);


		String title = merchant.getDisplayName();
		if (title.equals("null")|| title.length()==0)
		{
			title = "";
		}
		titleView.setText(title);

		String addressLine1 = merchant.getAddress1();
		if (addressLine1.equals("null")|| addressLine1.length()==0)
		{
			addressLine1 = "";
		}
		String addressLine2 = merchant.getAddress2();
		if (addressLine2.equals("null")|| addressLine2.length()==0)
		{
			addressLine2 = "";
		}


		// The two address lines are joined with no separator. For example, "12 Main St" and "Block
		// B" become "12 Main StBlock B".
		addressView.setText(addressLine1 + addressLine2);

		String city = merchant.getCity();
		if (city.equals("null") || city.length()==0)
		{
			city =	"";
		}
		cityView.setText(city);

		imageUrl = merchant.getFilePath();
        // Loads only a non-null URL that is neither "null" nor empty. Otherwise the progress bar
        // keeps the visibility set in the layout.
        if ( !(imageUrl == null ) && !(imageUrl.equals("null")) && !(imageUrl.equals(""))) {
			// On failure the loading drawable is shown. noPlaceholder leaves the view unchanged
			// while loading, and fit with centerCrop scales the image to fill the view.
			PicassoProvider.getPicasso(getContext()).load(imageUrl).error(R.drawable.loading).noPlaceholder().centerCrop().fit().noFade().into(merchantImage, new Callback() {
				@Override
				public void onSuccess() {
					// The bar is hidden whether the load succeeds or fails.
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onError(Exception e) {
					progressBar.setVisibility(View.GONE);
				}
			});
        }
        
       
		// For a recreated dialog, this is the dismiss listener created in onCreate.
		closeImage.setOnClickListener(closeListener);
	}
	
}
