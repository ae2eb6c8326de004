/*
 * Shows a dialog where the logged-in wallet user can pay or reject pending money requests, or pay
 * a purchase from the wallet or from an active credit card picked in a carousel. Every server call
 * builds a key/value body and runs an ApiRequestTask with this fragment as callback and a numeric
 * action ID. onResponse first filters on HTTP status, then branches on that ID to fill the request
 * list or card list, show result dialogs, or send a follow-up transfer. onCreateView must set the
 * preference store, the request list, the sender account and the trace number before initViews
 * runs, because initViews may fetch requests at once. selectedRequest carries the chosen row from
 * the list adapter to the response handling.
 */
package com.selrifen.wallet_new_theme.views;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionTimer;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.CoverFlowCardAdapter;
import app.wallet.ui.DebouncedClickListener;

import com.gtomato.android.ui.widget.CarouselView;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import com.gtomato.android.ui.transformer.CarouselTransformer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.CreditCard;
import app.model.KeyValueItem;
import app.model.MoneyRequest;

/**
 * Implementing ApiCallback lets each request built here pass this fragment as its callback;
 * onResponse tells the replies apart by the action ID given to the task.
 */
public class PendingRequestFragment extends DialogFragment implements ApiCallback {

	/**
	 * Stored by setCloseListener and attached to the close button only in onViewCreated, so it
	 * must be set before the view is created to take effect.
	 */
	private DebouncedClickListener closeListener;
	private DebouncedClickListener dismissListener;
	private ListView requestsListView;
	/**
	 * Created in onCreateView and cleared and refilled on each action 121 reply; the row adapter
	 * is given this same list instance.
	 */
	private ArrayList<MoneyRequest> requestMoneyList;
	private ProgressBar progressBar;
	private ProgressBar progressBarSlider;

	private Button sendToSelfButton;
	/**
	 * Set from a row just before payRequest or rejectRequest is called; the action 200 reply path
	 * reads its amount and requester account, so it must hold the row being paid.
	 */
	MoneyRequest selectedRequest;
	/**
	 * Decrypted from preferences in onCreateView; if decryption throws, it stays null and the
	 * request bodies carry a null sender.
	 */
	private String senderAccountNo;
	/**
	 * Holds the part after the "-" of the stored trace value, or stays null when that value does
	 * not split into exactly two parts.
	 */
	private String traceNumber;
	private TextView emptyLabel;

	private PreferenceStore appSettings;

	private RelativeLayout requestMoneyLayout;
	private RelativeLayout purchaseLayout;
	private RelativeLayout purchaseInner;

	private Spinner typeSpinner;
	private ImageButton spinnerTypeButton;
	private ArrayList<KeyValueItem> paymentMethodItems;
	/**
	 * Position 0 is the hint text and the resource array follows, so spinner position n is array
	 * entry n - 1; position 2 is handled as the credit card choice everywhere in this class.
	 */
	private ArrayList<String> paymentMethodNames;
	private ArrayAdapter<String> paymentMethodAdapter;
	private LinearLayout sendMoneyRequestLayout;
	private LinearLayout purchasesLayout;

	/**
	 * Holds only the cards marked active in the last successful action 800 reply; carousel
	 * positions index straight into this list.
	 */
	private ArrayList<CreditCard> creditCards;
	private ImageButton galleryBackButton;
	private ImageButton galleryNextButton;
	private CarouselView carousel;
	private LinearLayout carouselLayout;
	private TextView noCreditCardText;
	private CarouselTransformer carouselTransformer;
	/**
	 * Chooses the starting pane in initViews: 2, the default with the no-argument constructor,
	 * opens the purchase pane, and 1 opens the request list. With 1, closing a message dialog also
	 * reloads the request list.
	 */
	private int mode = 2;
	private ImageButton closeButton;
	/**
	 * Read from preferences in onCreateView; the spinner listener only fetches cards on choosing
	 * position 2 when this is true.
	 */
	private boolean creditCardPurchase = false;

	/**
	 * Null when the no-argument constructor is used; each use checks for null before asking it to
	 * reload the balance.
	 */
	private HomeFragment homeFragment;
	
	public PendingRequestFragment() {
		// Required empty public constructor
	}
	
	/**
	 * The fragment used for balance refreshes and the starting mode, 1 or 2, come in here;
	 * recreating the dialog through the no-argument constructor drops both, leaving mode at 2 and
	 * no fragment.
	 */
	public PendingRequestFragment(HomeFragment fragment,int md) {
		this.homeFragment = fragment;
		this.mode = md;
	}

	/**
	 * Fetches the wallet's credit cards under action 800; onResponse rebuilds creditCards and the
	 * carousel from the reply.
	 */
	private void requestCardInquiry() {
		int actionID = 800;
		String methodType = "POST";
		String URL = "api/CreditCard/CardInquiryRequest";
		// The header list goes to the task empty; the 2 is only its starting capacity. The same
		// holds for each request method below.
		ArrayList<Pair<String, String>> headerValues = new ArrayList<Pair<String, String>>(
				2);

		Map<String, String> user = new HashMap<String, String>();

		user.put("walletNo", senderAccountNo);

		ApiRequestTask apiTask = new ApiRequestTask(user, URL, getActivity(),
				actionID, methodType, this, false);
		apiTask.execute(headerValues);
	}

	/**
	 * Asks for all requests addressed to this account under action 121. It runs when the request
	 * pane opens, after a successful reject, and when some result dialogs are closed.
	 */
	private void loadMoneyRequests() {
		int actionID = 121;
		String methodType = "POST";
		String URL = "api/RequestMoney/GetAllMoneyRequestsByAccountNumber";
		ArrayList<Pair<String, String>> headerValues = new ArrayList<Pair<String, String>>(
				2);

		Map<String, String> user = new HashMap<String, String>();

		user.put("Sender", senderAccountNo);

		ApiRequestTask apiTask = new ApiRequestTask(user, URL, getActivity(),
				actionID, methodType, this, false);
		apiTask.execute(headerValues);
	}

	/**
	 * Sends every field of the chosen request under action 300. The int status becomes text by
	 * string concatenation, so status 1 is sent as "1".
	 */
	final void rejectRequest(MoneyRequest moneyRequest) {

		int actionID = 300;
		String methodType = "POST";
		String URL = "api/RequestMoney/RejectRequetMoney";
		ArrayList<Pair<String, String>> headerValues = new ArrayList<Pair<String, String>>(
				2);

		Map<String, String> user = new HashMap<String, String>();

		user.put("requestMoneyID", moneyRequest.getRequestMoneyId());
		user.put("requesterName", moneyRequest.getRequesterName());
		user.put("requesterAccountNo", moneyRequest.getRequesterAccountNo());
		user.put("receiverAccountNo", moneyRequest.getReceiverAccountNo());
		user.put("amount", moneyRequest.getAmount());
		user.put("description", moneyRequest.getDescription());
		user.put("status", moneyRequest.getStatus() + "");

		ApiRequestTask apiTask = new ApiRequestTask(user, URL, getActivity(),
				actionID, methodType, this, false);
		apiTask.execute(headerValues);
	}

	/**
	 * Pays the purchase from the wallet under action 130 with the trace number read at view
	 * creation. The stored trace value is cleared first, so the next onCreateView splits an empty
	 * string into one part and leaves traceNumber null.
	 */
	private void sendToSelf() {

		appSettings.putUserString("TRACE_N0", "");

		int actionID = 130;
		String methodType = "POST";
		String URL = "api/Transactions/ExecuteTransactions";
		ArrayList<Pair<String, String>> headerValues = new ArrayList<Pair<String, String>>(
				2);

		Map<String, String> user = new HashMap<String, String>();

		user.put("Sender", senderAccountNo);
		user.put("typeCode", "3001");
		user.put("traceNumber", traceNumber);

		ApiRequestTask apiTask = new ApiRequestTask(user, URL, getActivity(),
				actionID, methodType, this, false);
		apiTask.execute(headerValues);
	}

	/**
	 * Pays a request under action 200. The transaction key is the sender account followed by the
	 * current time in milliseconds, so account "ACC" at 12345 ms gives "ACC12345". Depending on
	 * the reply, onResponse may ask the user to confirm and send a second transfer under action
	 * 201.
	 */
	final void payRequest(MoneyRequest moneyRequest) {

		int actionID = 200;
		String methodType = "POST";
		String URL = "api/Transactions/ExecuteTransactions";
		ArrayList<Pair<String, String>> headerValues = new ArrayList<Pair<String, String>>(
				2);

		Map<String, String> user = new HashMap<String, String>();

		user.put("typeCode", "5002");
		user.put("receiver", moneyRequest.getRequesterAccountNo());
		user.put("amount", moneyRequest.getAmount());
		String key = senderAccountNo;
		user.put("isRequestMoney", "true");
		user.put("requestMoneyId", moneyRequest.getRequestMoneyId());
		user.put("transaction_Key", key + System.currentTimeMillis());
		user.put("sender", senderAccountNo);
		ApiRequestTask apiTask = new ApiRequestTask(user, URL, getActivity(),
				actionID, methodType, this, false);
		apiTask.execute(headerValues);
	}

	/**
	 * Swaps to the request list pane and reloads its contents from the server each time it is
	 * shown.
	 */
	private void showRequestMoneyView() {
		purchaseLayout.setVisibility(View.GONE);
		requestMoneyLayout.setVisibility(View.VISIBLE);

		loadMoneyRequests();
	}

	/**
	 * The close button stays disabled while the card inquiry is pending; the first line of
	 * onResponse enables it again for any reply.
	 */
	private void showPurchaseView() {
		purchaseLayout.setVisibility(View.VISIBLE);
		requestMoneyLayout.setVisibility(View.GONE);
		int spinnerItem = typeSpinner.getSelectedItemPosition();
		// Cards are fetched only when the credit card method is already chosen; otherwise the
		// carousel waits for a spinner selection.
		if (spinnerItem == 2) {
			closeButton.setEnabled(false);
			requestCardInquiry();
		}

	}

	/**
	 * Pays the purchase with the card shown in the carousel under action 131. The click handler
	 * calls this only when creditCards is not empty, so getSelectedCreditCard returns a card here.
	 */
	private void payWithCreditCard() {
		appSettings.putUserString("TRACE_N0", "");
		int actionID = 131;
		String methodType = "POST";
		String URL = "api/Transactions/ExecuteTransactions";
		ArrayList<Pair<String, String>> headerValues = new ArrayList<Pair<String, String>>(
				2);

		Map<String, String> user = new HashMap<String, String>();

		user.put("sender", senderAccountNo);
		user.put("typeCode", "3100");
		user.put("traceNumber", traceNumber);
		user.put("creditCardMaskNumber", getSelectedCreditCard().getCardNumber());
		ApiRequestTask apiTask = new ApiRequestTask(user, URL, getActivity(),
				actionID, methodType, this, false);
		apiTask.execute(headerValues);
	}
	
	/**
	 * Maps the carousel's current position to the card list; with no cards it returns null without
	 * asking the carousel.
	 */
	public CreditCard getSelectedCreditCard() {
		if (creditCards.size() > 0) {
			int pos = carousel.getCurrentPosition();
			return creditCards.get(pos);
		}
		return null;
	}
	

	/**
	 * Finds all views, wires the listeners and fills the spinner, then opens the pane chosen by
	 * mode. It reads appSettings, requestMoneyList, senderAccountNo and traceNumber, so
	 * onCreateView sets those first.
	 */
	public void initViews(View view) {

		creditCards = new ArrayList<CreditCard>();
		closeButton = (ImageButton) view.findViewById(R.id.btnClose);
		// Disabled until the first server reply, unless mode 2 enables it at the end of this
		// method.
		closeButton.setEnabled(false);
		noCreditCardText = (TextView) view.findViewById(R.id.txtNoCreditCard);
		noCreditCardText.setVisibility(View.GONE);
		requestsListView = (ListView) view
				.findViewById(R.id.listPendingRequests);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBarSlider = (ProgressBar) view
				.findViewById(R.id.progressBarSlider);
		sendToSelfButton = (Button) view.findViewById(R.id.btnSendYourSelf);

		emptyLabel = (TextView) view.findViewById(R.id.lblEmpty);
		emptyLabel.setVisibility(View.GONE);

		requestMoneyLayout = (RelativeLayout) view
				.findViewById(R.id.layoutRequestMoney);
		purchaseLayout = (RelativeLayout) view
				.findViewById(R.id.layoutPurchase);
		purchaseInner = (RelativeLayout) view.findViewById(R.id.purchaseInner);
		sendMoneyRequestLayout = (LinearLayout) view
				.findViewById(R.id.btnSendMoneyRequestDisable);
		purchasesLayout = (LinearLayout) view
				.findViewById(R.id.btnPurchasesDisable);

		sendMoneyRequestLayout
				.setOnClickListener(new DebouncedClickListener() {

					@Override
					public void onSafeClick(View v) {
						showRequestMoneyView();
					}
				});

		galleryBackButton = (ImageButton) view.findViewById(R.id.btnGallaryBack);
		galleryNextButton = (ImageButton) view.findViewById(R.id.btnGallaryNext);

		carouselLayout = (LinearLayout) view.findViewById(R.id.cv2);
		carouselLayout.setVisibility(View.GONE);
		ArrayList<CreditCard> items = new ArrayList<CreditCard>(0);
		carousel = (CarouselView) view.findViewById(R.id.carousel);
		carouselTransformer = new CarouselTransformer();
		carouselTransformer.setScale(1.0f);
		carousel.setTransformer(carouselTransformer);
		// Lays out four children beyond the visible ones so neighbouring cards can show beside the
		// current one.
		carousel.setExtraVisibleChildren(4);

		galleryBackButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				int currentPosition = carousel.getCurrentPosition();
				// Stops at the first card: at position 0 nothing scrolls.
				if (currentPosition != 0) {
					carousel.smoothScrollToPosition(currentPosition - 1);
				}
			}
		});

		galleryNextButton.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				int currentPosition = carousel.getCurrentPosition();
				// Stops at the last card: with 3 cards the positions are 0 to 2, so position 2
				// does not scroll on.
				if (currentPosition < creditCards.size() - 1) {
					carousel.smoothScrollToPosition(currentPosition + 1);
				}
			}
		});

		sendToSelfButton.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				// Position 0 is the hint and gives an error, 2 is the credit card, and any other
				// position pays from the wallet after a confirmation.
				final int selectedMethod = typeSpinner.getSelectedItemPosition();

				String message = "";
				final WalletError walletError = new WalletError();
				walletError.setTitle(getResources().getString(R.string.app_name));
				walletError.setOkListener(new DebouncedClickListener() {

					@Override
					public void onSafeClick(View v) {
						walletError.dismiss();
					}
				});
				if (selectedMethod == 0) {
					message = getResources().getString(
							R.string.plese_select_a_payment_method);
					walletError.setMessage(message);
					walletError.show(getActivity().getFragmentManager(),
							"verify_error");
				} else if (selectedMethod != 2) {
					// every method other than the credit card pays from the wallet
					final WalletAddToFavoriteConfirmation walletConfirmation = new WalletAddToFavoriteConfirmation();
					walletConfirmation.setTitle(getResources().getString(
							R.string.app_name));
					walletConfirmation.setMessage(getResources().getString(
							R.string.do_you_want_to_pay_from_wallet));
					walletConfirmation
							.setOkListener(new DebouncedClickListener() {

								@Override
								public void onSafeClick(View v) {
									walletConfirmation.dismiss();
									sendToSelf();
								}
							});
					walletConfirmation
							.setCancelListener(new DebouncedClickListener() {

								@Override
								public void onSafeClick(View v) {
									walletConfirmation.dismiss();
								}
							});
					walletConfirmation.show(getActivity().getFragmentManager(),
							"logout_fragment");

				} else {
					// With no active card loaded, an error dialog is shown instead of a
					// confirmation, so payWithCreditCard is never reached with an empty list.
					if (creditCards.size() > 0) {
						final WalletAddToFavoriteConfirmation walletConfirmation = new WalletAddToFavoriteConfirmation();
						walletConfirmation.setTitle(getResources().getString(
								R.string.app_name));
						walletConfirmation.setMessage(getResources().getString(
								R.string.do_you_want_to_pay_from_credit_card));
						walletConfirmation
								.setOkListener(new DebouncedClickListener() {

									@Override
									public void onSafeClick(View v) {
										walletConfirmation.dismiss();
										payWithCreditCard();
									}
								});
						walletConfirmation
								.setCancelListener(new DebouncedClickListener() {

									@Override
									public void onSafeClick(View v) {
										walletConfirmation.dismiss();
									}
								});
						walletConfirmation.show(getActivity()
								.getFragmentManager(), "logout_fragment");
					} else {
						message = getResources().getString(
								R.string.no_credit_card_available);
						walletError.setMessage(message);
						walletError.show(getActivity().getFragmentManager(),
								"verify_error");
					}
				}

			}
		});

		purchasesLayout.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				showPurchaseView();
			}

		});

		typeSpinner = (Spinner) view.findViewById(R.id.spinnerType);
		typeSpinner.setFocusable(true);
		spinnerTypeButton = (ImageButton) view
				.findViewById(R.id.btnSpinnerType);
		spinnerTypeButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				typeSpinner.performClick();
			}
		});

		paymentMethodItems = new ArrayList<KeyValueItem>();

		paymentMethodNames = new ArrayList<String>();
		paymentMethodNames.add(getResources().getString(
				R.string.payment_method));
		// The resource entries are added after the hint, which is why spinner positions sit one
		// ahead of the array indexes.
		String[] coaches = this.getResources().getStringArray(
				R.array.payment_method);
		for (int i = 0; i < coaches.length; i++) {
			paymentMethodNames.add(coaches[i]);
		}
		paymentMethodAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item_left_align, paymentMethodNames) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				// Greys out the hint row in the drop-down and draws the real methods in the theme
				// colour.
				tv.setTextColor(position == 0 ? Color.GRAY : getResources().getColor(R.color.home_black));
				return view;
			}

			// the first entry is only a hint and cannot be chosen
			@Override
			public boolean isEnabled(int position) {
				return position != 0;
			}
		};
		paymentMethodAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
		typeSpinner.setAdapter(paymentMethodAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The view passed in may be null, hence the check. Each selection first hides the
				// carousel and the no-card text; only choosing the card method with
				// creditCardPurchase true fetches the cards again and shows the carousel.
				TextView selectedTextV = (TextView) arg1;
				carouselLayout.setVisibility(View.GONE);
				noCreditCardText.setVisibility(View.GONE);
				if (selectedTextV != null && position == 0) {
					selectedTextV.setTextColor(Color.GRAY);
				}else if(position==2 && creditCardPurchase){
					requestCardInquiry();
					carouselLayout.setVisibility(View.VISIBLE);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

        // Mode 2 enables the close button at once, as no reply may come to enable it. Mode 1 opens
        // the request list and, without a trace number, makes purchaseInner fully transparent
        // instead of GONE, so it keeps its space in the layout.
        if (mode == 2){
        	closeButton.setEnabled(true);
            showPurchaseView();
        }else if(mode==1){
            showRequestMoneyView();
            if(traceNumber == null || traceNumber.equals("")) {
                purchaseInner.setAlpha(0);
            }
        }
	}

	/**
	 * Must be called before the view is created; onViewCreated copies this listener onto the close
	 * button once.
	 */
	public void setCloseListener(DebouncedClickListener listener) {
		this.closeListener = listener;
	}

	public void setDismissListener(DebouncedClickListener listener) {
		this.dismissListener = listener;
	}

	@Override
	public void onResponse(String response, int actionId) {
		
	}

	/**
	 * Re-enables the close button for every reply, then stops if the fragment has no activity,
	 * since the dialogs need its resources and fragment manager. Four dialogs with different
	 * follow-up actions are built each time and at most one is shown.
	 */
	@Override
	public void onResponse(String response, int actionId, int httpStatus) {
		closeButton.setEnabled(true);
		if (getActivity() == null) {
			return;
		}
		// Its OK button opens LoginActivity with ISTIMEOUT set to false.
		final WalletError sessionExpiredError = new WalletError();
		sessionExpiredError.setTitle(getResources().getString(
				R.string.app_name));
		sessionExpiredError.setOkListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				sessionExpiredError.dismiss();
				Intent myIntent = new Intent(getActivity(), LoginActivity.class);
				
				Bundle keyValueBundle = new Bundle(); 
				keyValueBundle.putBoolean("ISTIMEOUT", false);
				myIntent.putExtras(keyValueBundle);				
				startActivity(myIntent);
			}
		});

		// General message dialog: closing it reloads the request list only in mode 1 and always
		// asks the home fragment, if any, to reload the balance.
		final WalletError messageDialog = new WalletError();
		messageDialog.setTitle(getResources().getString(R.string.app_name));
		messageDialog.setOkListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				messageDialog.dismiss();
				if (mode == 1) {
					loadMoneyRequests();
				}
				if (homeFragment != null) {
					homeFragment.loadBalance();
				}
			}
		});

		// Shown when a wallet or card payment fails; closing it refreshes the balance but leaves
		// this dialog open so the user can try again.
		final WalletError closeDialog = new WalletError();
		closeDialog.setTitle(getResources().getString(R.string.app_name));
		closeDialog.setOkListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				closeDialog.dismiss();
				if (homeFragment != null) {
					homeFragment.loadBalance();
				}
			}
		});

		// Shown for an action 200 or 201 reply whose statusCode equals
		// ApiRequestTask.enabledValue; closing it reloads the request list whatever the mode.
		final WalletError errorDialog = new WalletError();
		errorDialog.setTitle(getResources().getString(R.string.app_name));
		errorDialog.setOkListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				errorDialog.dismiss();
				loadMoneyRequests();
				if(homeFragment!=null) {
					homeFragment.loadBalance();
				}

			}
		});


		// A 401 or 408 shows the login dialog with the raw reply text unless
		// SessionTimer.sessionExpired is already set, and either way nothing more is handled.
		if (httpStatus == 401 || httpStatus == 408) {
			if (!SessionTimer.sessionExpired) {
				sessionExpiredError.setMessage(response);
				sessionExpiredError.show(getActivity().getFragmentManager(),
						"verify_error");
			}
			return;
		} else if (httpStatus == 500) {
			if (SessionTimer.sessionExpired) {
				return;
			}
			messageDialog.setMessage(response);
			messageDialog.show(getActivity().getFragmentManager(),
					"verify_error");
		} else {

			try {
				String message = "";
				// Replies to a request payment, action 200, and to its confirmed follow-up, action
				// 201, share this branch.
				if (actionId == 200 || actionId == 201) {

					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("statusCode");

					// statusCode is compared as text with the flag held in ApiRequestTask;
					// getString throws when the key is missing, which lands in the catch below.
					if (resultCode.equals(ApiRequestTask.enabledValue)) {

						message = jsonObject.getString("message");
						if (message == null || message.equals("null")) {
							message = getResources().getString(
									R.string.communication_error_message_transfer);
						}
						if (SessionTimer.sessionExpired) {
							return;
						}
						errorDialog.setMessage(message);
						errorDialog.show(getActivity().getFragmentManager(),
								"verify_error");

					} else {

						// For any other statusCode the data object decides: if isTemporyCustomer
						// is the text "true", the user is asked to confirm a second transfer and
						// the reply message is not shown.
						JSONObject jsonObj = jsonObject.getJSONObject("data");

						if (jsonObj != null) {
							String isTemporyCustomer = jsonObj
									.getString("isTemporyCustomer");

							if ("true".equals(isTemporyCustomer)) {

								// The amount comes from selectedRequest, not from the reply. The
								// pattern gives grouping and two decimals, so 1234.5 becomes
								// "1,234.50", followed by the stored currency.
								BigDecimal sendAmount = new BigDecimal(
										selectedRequest.getAmount());
								DecimalFormat formatter = new DecimalFormat(
										"###,###,###.00");
									message = formatter
											.format(sendAmount)
											+ " "
											+ appSettings
													.getStringOrEmpty("CURRENCY");
								String sendCurrency = message;

								message = String.format(getResources()
										.getString(
												R.string.transfer_message_with_parameters),
										sendCurrency,
										selectedRequest.getRequesterAccountNo());

								final WalletAddToFavoriteConfirmation walletConfirmation = new WalletAddToFavoriteConfirmation();
								walletConfirmation.setTitle(getResources()
										.getString(R.string.app_name));
								walletConfirmation.setMessage(message);
								walletConfirmation
										.setOkButtonText(getResources()
												.getString(R.string.ok_msg));
								walletConfirmation
										.setOkListener(new DebouncedClickListener() {

											@Override
											public void onSafeClick(View v) {
												walletConfirmation.dismiss();
												// Sends a second transfer for the same request under
												// action 201 with type code 5005 and without a
												// transaction key; its reply comes back into this
												// same branch.
												int actionID = 201;
												String methodType = "POST";
												String URL = "api/Transactions/ExecuteTransactions";
												ArrayList<Pair<String, String>> headerValues = new ArrayList<Pair<String, String>>(
														2);

												Map<String, String> user = new HashMap<String, String>();

												user.put("typeCode", "5005");
												user.put("receiver",
														selectedRequest.getRequesterAccountNo());
												user.put("amount",
														selectedRequest.getAmount());
												user.put("isRequestMoney",
														"true");
												user.put("requestMoneyId",
														selectedRequest.getRequestMoneyId());
												try {
													user.put("sender",
															senderAccountNo);
												} catch (Exception e) {
												}
												ApiRequestTask apiTask = new ApiRequestTask(
														user,
														URL,
														getActivity(),
														actionID,
														methodType,
														PendingRequestFragment.this,
														false);
												apiTask.execute(headerValues);
											}
										});
								walletConfirmation
										.setCancelListener(new DebouncedClickListener() {

											@Override
											public void onSafeClick(View v) {
												walletConfirmation.dismiss();
											}
										});
								walletConfirmation.show(getActivity()
										.getFragmentManager(), "logout_fragment");

								return;
							}
						}

						// A JSON null message arrives from getString as the text "null" and is
						// replaced by the transfer error string.
						message = jsonObject.getString("message");
						if (message == null || message.equals("null")) {
							message = getResources().getString(
									R.string.communication_error_message_transfer);
						}
						if (SessionTimer.sessionExpired) {
							return;
						}
						messageDialog.setMessage(message);
						messageDialog.show(getActivity().getFragmentManager(),
								"verify_error");
					}

				} else if (actionId == 300) {
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("statusCode");
					if (resultCode.equals(ApiRequestTask.enabledValue)) {
						loadMoneyRequests();
						if (homeFragment != null) {
							homeFragment.loadBalance();
						}
					} else {
						JSONObject jsonData = jsonObject.getJSONObject("data");
						message = jsonObject.getString("message");
						if (message == null || message.equals("null")) {
							message = getResources().getString(
									R.string.communication_error_message_transfer);
						}
						if (SessionTimer.sessionExpired) {
							return;
						}
						messageDialog.setMessage(message);
						messageDialog.show(getActivity().getFragmentManager(),
								"verify_error");
					}
				} else if (actionId == 121) {
					// Parsing throws on any missing key, which goes to the catch and shows the
					// network error message.
					progressBar.setVisibility(View.GONE);
					JSONArray jsonArray = new JSONArray(response);

					requestMoneyList.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						MoneyRequest moneyRequest = new MoneyRequest();
						String amount = obj.getString("amount");
						moneyRequest.setAmount(amount);
						// A JSON null amount comes back as the text "null" and is stored as "0",
						// so the row can still build a BigDecimal from it.
						amount = (obj.getString("amount") != null && !obj
								.getString("amount").equals("null")) ? obj
								.getString("amount") : "0";
						moneyRequest.setAmount(amount);
						moneyRequest.setDescription(obj.getString("description"));
						moneyRequest
								.setReceiverAccountNo(obj.getString("receiverAccountNo"));
						moneyRequest.setReceiverId(obj.getInt("receiverID"));
						moneyRequest
								.setRequesterName(obj.getString("requesterName"));
						moneyRequest.setRequesterAccountNo(obj
								.getString("requesterAccountNo"));
						moneyRequest.setRequestMoneyId(obj
								.getString("requestMoneyID"));
						moneyRequest
								.setSeenByUser(obj.getBoolean("seenByUser"));
						moneyRequest.setStatus(obj.getInt("status"));
						moneyRequest.setCreatedDate(obj.getString("createdDate"));
						requestMoneyList.add(moneyRequest);
					}

					// With no requests, the empty label shows and the list gets an adapter over the
					// empty list. The dialog message is set here but the dialog is not shown.
					if (jsonArray.length() == 0) {
						emptyLabel.setVisibility(View.VISIBLE);
						requestsListView.setAdapter(new RequestMoneyAdapter(getActivity(), requestMoneyList));
						messageDialog.setMessage(getResources().getString(
								R.string.funding_source_not_found));
						return;
					}
					emptyLabel.setVisibility(View.GONE);
					RequestMoneyAdapter adapter = new RequestMoneyAdapter(getActivity(), requestMoneyList);
					requestsListView.setHeaderDividersEnabled(true);
	
					requestsListView.setAdapter(adapter);
				} else if (actionId == 800) { // get credit card list
					// The spinner under the carousel is hidden as soon as any card reply arrives,
					// before it is parsed.
					progressBarSlider.setVisibility(View.GONE);
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("statusCode");
					if (resultCode.equals(ApiRequestTask.enabledValue)) {
						creditCards.clear();

						// A null data value leaves the list empty, which shows the no-card text
						// below.
						if (!jsonObject.isNull("data")) {
							JSONArray jsonArray = jsonObject
									.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObj = jsonArray.getJSONObject(i);
								CreditCard creditCard = new CreditCard();
								creditCard.setCardNumber(jsonObj
										.getString("cardNumber"));
								creditCard
										.setIdentificationNo(jsonObj
												.getString("identificationNo"));
								creditCard.setAccountId(jsonObj
												.getString("accountId"));
								creditCard
										.setCardCategory(jsonObj
												.getString("cardCategory"));
								creditCard.setCardProduct(jsonObj
												.getString("cardProduct"));
								creditCard.setCreatedDate(jsonObj
												.getString("createdDate"));
								creditCard.setId(jsonObj
												.getString("id"));
								creditCard.setImageUrl(jsonObj
												.getString("imageUrl"));
								creditCard.setActive(jsonObj
												.getBoolean("isActive"));
								creditCard
										.setModifiedDate(jsonObj
												.getString("modifiedDate"));
								creditCard.setToken(jsonObj
												.getString("token"));
								creditCard
										.setWalletNo(jsonObj
												.getString("walletNo"));

								// Only active cards are kept; inactive ones are built and dropped,
								// so carousel positions count active cards only.
								boolean isActive=jsonObj.getBoolean("isActive");
								if (isActive){
									creditCards.add(creditCard);
								}
							}
						}
						if (creditCards.size() > 0){

							carouselLayout.setVisibility(View.VISIBLE);

							// A new adapter is set on each successful reply, so the carousel
							// always shows the list as just rebuilt.
							carousel.setAdapter(new CoverFlowCardAdapter(getActivity(), creditCards));
							noCreditCardText.setVisibility(View.GONE);
						}else{
							carouselLayout.setVisibility(View.GONE);
							noCreditCardText.setVisibility(View.VISIBLE);
						}

					} else {
						message = jsonObject.getString("message");
						// Unlike the transfer branches, an empty message also falls back to the
						// default text here.
						if (message == null || message.equals("")
								|| message.equals("null")) {
							message = getResources().getString(
									R.string.communication_error_message);
						}
						messageDialog.setMessage(message);
						messageDialog.show(getActivity().getFragmentManager(),
								"verify_error");
					}
				} else if (actionId == 130) {
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("statusCode");
					if (resultCode.equals(ApiRequestTask.enabledValue)) {
						String messageText = jsonObject.getString("message");
						if (messageText == null || messageText.length() == 0) {
							messageText = getResources().getString(R.string.error);
						}
						final WalletError walletError = new WalletError();
						walletError.setTitle(getResources().getString(R.string.app_name));
						walletError.setOkListener(new DebouncedClickListener() {

							@Override
							public void onSafeClick(View v) {
								walletError.dismiss();
								if (getDialog() != null) {
									getDialog().dismiss();
								}
								if (homeFragment != null) {
									homeFragment.loadBalance();
								}
							}
						});
						walletError.setMessage(messageText);
						FragmentManager manager = getActivity().getFragmentManager();
						walletError.show(manager,"verify_error");
					}else {
						String messageText = jsonObject.getString("message");
						if (messageText == null || messageText.equals("") || messageText.equals("null")) {
							messageText = getResources().getString(R.string.communication_error_message);
						}
						closeDialog.setMessage(messageText);
						FragmentManager manager = getActivity().getFragmentManager();
						closeDialog.show(manager, "verify_error");
					}
				} else if (actionId == 131) {
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("statusCode");
					if (resultCode.equals(ApiRequestTask.enabledValue)) {
						String messageText = jsonObject.getString("message");
						if (messageText == null || messageText.length() == 0) {
							messageText = getResources().getString(R.string.error);
						}
						final WalletError walletError = new WalletError();
						walletError.setTitle(getResources().getString(R.string.app_name));
						walletError.setOkListener(new DebouncedClickListener() {

							@Override
							public void onSafeClick(View v) {
								walletError.dismiss();
								if (getDialog() != null) {
									getDialog().dismiss();
								}
								if (homeFragment != null) {
									homeFragment.loadBalance();
								}

							}
						});
						walletError.setMessage(messageText);
						FragmentManager manager = getActivity()
								.getFragmentManager();
						walletError.show(manager, "verify_error");
					}else {
						String messageText = jsonObject.getString("message");
						if (messageText == null || messageText.equals("") || messageText.equals("null")) {
							messageText = getResources().getString(R.string.communication_error_message);
						}
						closeDialog.setMessage(messageText);
						FragmentManager manager = getActivity()
								.getFragmentManager();
						closeDialog.show(manager, "verify_error");
					}
					
				}

			} catch (Exception exception) {
				progressBar.setVisibility(View.GONE);
				progressBarSlider.setVisibility(View.GONE);
				String message = getResources().getString(
						R.string.network_error_message);
				if (SessionTimer.sessionExpired) {
					return;
				}
				messageDialog.setMessage(message);
				messageDialog.show(getActivity().getFragmentManager(),
						"verify_error");
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A title-less dialog theme at minimum width; the window background is made transparent
		// later in onCreateView.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View theView = inflater.inflate(R.layout.fragment_pending_request,
				container);
		// Taps outside the dialog do not close it, so it only closes through its own buttons or a
		// finished purchase.
		getDialog().setCanceledOnTouchOutside(false);

		requestMoneyList = new ArrayList<MoneyRequest>();
		appSettings = new PreferenceStore(getActivity());
		// Any decryption failure is swallowed and senderAccountNo stays null.
		try {
			senderAccountNo=new String(LegacyAesCipher.decrypt(appSettings.getStringOrEmpty(getResources().getString(R.string.logged_user))));
		}catch(Exception exception) {}
		
		// The stored trace number must have exactly two parts around "-". For example, "A-123"
		// gives "123". A value like "123" or "A-1-2" leaves traceNumber unset. initViews checks it.
		String traceNomber = appSettings.getStringOrEmpty("TRACE_N0");
		String[] traceNumbers = traceNomber.split("-");
		if (traceNumbers.length == 2) {
			traceNumber = traceNumbers[1];
		}
		// initViews needs senderAccountNo, traceNumber, appSettings and requestMoneyList, all set
		// above.
		initViews(theView);
		// Resets the static ApiRequestTask flag each time this view is created.
		ApiRequestTask.hasCachedData = false;
		// Read after initViews has installed the spinner listener; the listener reads this field
		// only when a selection happens.
		creditCardPurchase = appSettings.getBooleanOrFalse("CreditCardPurchase");
		getDialog().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		return theView;
	}

	/**
	 * Attaches whatever closeListener was set before this point; a null listener leaves the button
	 * without a click action.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		closeButton.setOnClickListener(closeListener);
	}
	
	/**
	 * Binds money requests to rows, each with a pay button and a reject button that ask for
	 * confirmation before calling payRequest or rejectRequest. Its context must be a HomeActivity,
	 * since the confirmations are shown through a cast to it.
	 */
	public class RequestMoneyAdapter extends BaseAdapter {
		Context context;
		private LayoutInflater inflater=null;
		ArrayList<MoneyRequest> requests;

		public RequestMoneyAdapter(Context context, ArrayList<MoneyRequest> items) {
			super();
			this.context = context;
			this.requests = items;
			inflater = ( LayoutInflater )context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Counts the list passed to the constructor, so refilling requestMoneyList changes the
			// rows once the list view redraws.
			return requests.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			MoneyRequest currentTransaction = requests.get(position);
			int nextPosition = position + 1;
			if (nextPosition < getCount()) {
				MoneyRequest nextTransaction = requests.get(nextPosition);
			}

			// a fresh row is inflated for every position
			View view = inflater.inflate(R.layout.item_request_money, null);
			holder = new ViewHolder();

			holder.lblRequesterName = (TextView)view.findViewById(R.id.lblRequesterName);
			holder.lblCurrency = (TextView)view.findViewById(R.id.lblCurrency);
			holder.lblAmount = (TextView)view.findViewById(R.id.lblAmount);
			holder.lblDate = (TextView)view.findViewById(R.id.lblDate);
			holder.cellLayout = (LinearLayout) view.findViewById(R.id.cell_layout);
			holder.cancelButton = (Button) view.findViewById(R.id.btnConfirmCancel);
			holder.okButton = (Button) view.findViewById(R.id.btnConfirmOk);

			view.setTag(holder);

			final MoneyRequest request = requests.get(position);
			// Builds text like "Name(ACC1) " followed by the localized requested text.
			String requestDescription = request.getRequesterName() + "(" + request.getRequesterAccountNo() + ") "
					+ context.getResources().getString(R.string.request_money_requested);
			holder.lblRequesterName.setText(requestDescription);
			// The amount is stored as text; AppUtils.formatAmount turns it into the display form.
			holder.lblAmount.setText(AppUtils.formatAmount(request.getAmount().toString()));
			final PreferenceStore settings = new PreferenceStore(context);
			// The currency code comes from preferences, not from the request, so every row shows
			// the same currency.
			holder.lblCurrency.setText(settings.getStringOrEmpty("CURRENCY"));
			final String amount = request.getAmount();
			final String reqName = request.getRequesterAccountNo();
			
			// Dates in the input pattern are shown as day name, day, month, year and time; text
			// that does not parse is shown unchanged.
			SimpleDateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat formatterOut = new SimpleDateFormat("E, dd MMM yyyy HH:mm");
			String dateString = request.getCreatedDate();
			try {
				Date date = formatterIn.parse(dateString);
				dateString = formatterOut.format(date);					

			} catch (ParseException e) {
			}
			holder.lblDate.setText(dateString);
			holder.okButton.setOnClickListener(new DebouncedClickListener() {

				@Override
				public void onSafeClick(View v) {

					final WalletAddToFavoriteConfirmation walletConfirmation = new WalletAddToFavoriteConfirmation();
					walletConfirmation.setTitle(context
							.getResources().getString(R.string.app_name));
					// The amount must be numeric text; the list parser stores "0" for a JSON null,
					// so those rows still build a BigDecimal.
					BigDecimal sendAmount = new BigDecimal(amount);
					String sendCurrency = ApiRequestTask.formatAmount(sendAmount);
					walletConfirmation.setOkButtonText(context
							.getResources().getString(R.string.yes));
					walletConfirmation
							.setCancelButtonText(context
									.getResources().getString(R.string.no));
					String message = sendCurrency + " " + settings.getStringOrEmpty("CURRENCY");
					message = String.format(getResources().getString(R.string.transfer_send_money_confirmation_parameterized),message, reqName);

					walletConfirmation.setMessage(message);
					walletConfirmation
							.setOkListener(new DebouncedClickListener() {

								@Override
								public void onSafeClick(View v) {
									walletConfirmation.dismiss();
									// The request is saved before paying because the action 200
									// reply reads its amount and requester account.
									selectedRequest = request;
									payRequest(request);
								}
							});
					walletConfirmation
							.setCancelListener(new DebouncedClickListener() {

								@Override
								public void onSafeClick(View v) {
									walletConfirmation.dismiss();
								}
							});
					// The confirmation goes through the activity's platform FragmentManager, which
					// needs the context to be a HomeActivity.
					walletConfirmation.show(((HomeActivity) context)
							.getFragmentManager(), "logout_fragment");
				}
			});

			holder.cancelButton
					.setOnClickListener(new DebouncedClickListener() {

						@Override
						public void onSafeClick(View v) {

							final WalletAddToFavoriteConfirmation walletConfirmation = new WalletAddToFavoriteConfirmation();
							walletConfirmation.setTitle(context
									.getResources().getString(R.string.app_name));
							walletConfirmation.setOkButtonText(context
									.getResources().getString(R.string.yes));
							walletConfirmation
									.setCancelButtonText(context
											.getResources().getString(R.string.no));
							String message = "";
							BigDecimal sendAmount = new BigDecimal(amount);
							message = ApiRequestTask.formatAmount(sendAmount);
							message = message + " "
									+ settings.getStringOrEmpty("CURRENCY");
							message = String
									.format(getResources()
											.getString(
													R.string.transfer_reject_request_money_confirmation_parameter),
											message, reqName);

							walletConfirmation.setMessage(message);
							walletConfirmation
									.setOkListener(new DebouncedClickListener() {

										@Override
										public void onSafeClick(View v) {
											walletConfirmation.dismiss();
											// Saved as on the pay path, though the action 300
											// reply does not read it.
											selectedRequest = request;
											rejectRequest(request);
										}
									});
							walletConfirmation
									.setCancelListener(new DebouncedClickListener() {

										@Override
										public void onSafeClick(View v) {
											walletConfirmation.dismiss();
										}
									});
							walletConfirmation
									.show(((HomeActivity) context)
											.getFragmentManager(),
											"logout_fragment");
						}
					});

			return view;
		}

		/**
		 * Holds the row's views; it is stored as the row tag but each getView inflates and fills a
		 * new row.
		 */
		public class ViewHolder {
			public TextView lblRequesterName;
			public TextView lblCurrency;
			public TextView lblAmount;
			public TextView lblDate;
			public LinearLayout cellLayout;
			public Button cancelButton;
			public Button okButton;
		}
	}

}
