/*
 * Builds each child form once per group position and tags it with that position. A TextWatcher
 * mirrors every edit of the wallet field into contactNumbers, and rebinding copies the stored
 * number back only when it differs. Edits from the field and from the activity therefore meet in
 * one shared list. The contact button passes a Dexter READ_CONTACTS check before starting the
 * system picker for result, and send validates the inputs before opening the confirmation.
 * contactNumbers needs an entry for every group position that shows a child, or get throws.
 */
package app.wallet.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.views.TransferActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.api.ApiRequestTask;
import app.model.Account;
import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.PreferenceStore;

/**
 * The "with others" list of TransferActivity. Groups without children are headings. Each child
 * takes a wallet number, kept in contactNumbers at the group's index so that a number picked from
 * the contacts lands in its group, and an amount; after a confirmation group 1 requests the money
 * and every other group sends it. The context must be a TransferActivity.
 */
public class ExpandableTransferAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> groups;
    private Map<String, List<String>> children;
    /**
     * Holds one slot per group position and is shared with the caller; the adapter reads and
     * writes slots but never resizes the list.
     */
    private ArrayList<String> contactNumbers;

    public ExpandableTransferAdapter(Context context, List<String> groups, Map<String, List<String>> children,
                                     ArrayList<String> contactNumbers, ArrayList<Account> fromAccounts) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.contactNumbers = contactNumbers;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groups.get gives the key into children, so each group name needs an entry, an empty list
        // for a heading.
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group_transfer, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.lblGroupTitle);
        title.setText(groups.get(groupPosition));
        return convertView;
    }

    /**
     * A child view is reused only for the group it was built for, so a typed amount survives a
     * refresh of the list.
     */
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        // The tag check matters because the list may offer a child built for another group.
        // Reusing it would keep the watcher and Send listener bound to the old groupPosition,
        // writing the number into the wrong slot and sending for the wrong group.
        if (view == null || !Integer.valueOf(groupPosition).equals(view.getTag())) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_transfer_wallet, parent, false);
            // The tag is an Integer boxed from groupPosition and compared with equals above. A
            // view with no tag has null there and never matches.
            view.setTag(groupPosition);
            final EditText mobileField = (EditText) view.findViewById(R.id.txtChildMobileNo);
            final EditText amountField = (EditText) view.findViewById(R.id.txtChildAmount);
            ImageButton contactButton = (ImageButton) view.findViewById(R.id.btnChildContact);
            Button sendButton = (Button) view.findViewById(R.id.btnChildSend);

            // Only group 1 relabels Send; send() keys off the same position to call requestMoney
            // instead of sendMoney.
            if (groupPosition == 1) {
                sendButton.setText(R.string.transfer_request_money);
            }
            amountField.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
            amountField.setLongClickable(false);
            // Seeding the field before the watcher is attached keeps this setText from writing
            // back into contactNumbers.
            mobileField.setText(contactNumbers.get(groupPosition));
            mobileField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every change stores the full field text, surrounding spaces included; send()
                    // trims only its own copy.
                    contactNumbers.set(groupPosition, editable.toString());
                }
            });
            contactButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    pickContact();
                }
            });
            sendButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    send(groupPosition, mobileField, amountField);
                }
            });
        } else {
            // On a reused view the listeners are already bound to this groupPosition, so only the
            // number needs syncing, e.g. after a contact pick filled the slot.
            EditText mobileField = (EditText) view.findViewById(R.id.txtChildMobileNo);
            // Comparing first skips a setText that would fire the watcher to rewrite the same
            // value and would move the cursor while the user is typing.
            if (!mobileField.getText().toString().equals(contactNumbers.get(groupPosition))) {
                mobileField.setText(contactNumbers.get(groupPosition));
            }
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The picked contact comes back to TransferActivity.onActivityResult, which fills the slot of
     * the expanded group.
     */
    private void pickContact() {
        // The context is cast to Activity because Dexter and startActivityForResult both need one.
        Dexter.withActivity((Activity) context)
                .withPermissions(Manifest.permission.READ_CONTACTS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // Request code 1 is the value the activity's result handler must match
                            // to treat the result as a picked contact.
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            ((Activity) context).startActivityForResult(intent, 1);
                        }
                        // This is checked independently of the grant. A permanent denial leads to
                        // AppUtils' permission dialog instead of doing nothing, since the system
                        // no longer shows its own prompt then.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showPermissionDialog(context);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing at once skips any custom rationale and lets the system prompt
                        // appear again.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void send(final int groupPosition, EditText mobileField, final EditText amountField) {
        final TransferActivity activity = (TransferActivity) context;
        final String walletNumber = mobileField.getText().toString().trim();
        String amountText = amountField.getText().toString().trim();

        // The checks run in order and stop at the first failure: an empty number, a number shorter
        // than 10 characters, then a blank, lone "." or zero amount. For example, "98765" fails
        // the length check, and amount "0.00" parses to 0 and fails.
        if (walletNumber.equals("")) {
            mobileField.setError(context.getResources().getString(R.string.please_enter_valid_wallet_no));
            mobileField.requestFocus();
        } else if (walletNumber.length() < 10) {
            mobileField.setError(context.getResources().getString(R.string.please_enter_valid_wallet_no_length));
            mobileField.requestFocus();
        } else if (amountText.equals("") || amountText.equals(".") || Float.parseFloat(amountText) == 0) {
            final WalletError error = new WalletError();
            error.setTitle(context.getResources().getString(R.string.app_name));
            error.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    error.dismiss();
                }
            });
            error.setMessage(context.getResources().getString(R.string.error_transfer_send_money_empty_amount));
            error.show(activity.getFragmentManager(), "verify_error");
        } else {
            // amount stays the raw trimmed text, and that is what the activity receives. The
            // formatted copy with the stored CURRENCY only feeds the confirmation message.
            final String amount = amountText;
            String amountWithCurrency = ApiRequestTask.formatAmount(new BigDecimal(amount)) + " "
                    + new PreferenceStore(context).getStringOrEmpty("CURRENCY");
            final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
            confirmation.setTitle(context.getResources().getString(R.string.app_name));
            confirmation.setMessage(String.format(context.getResources().getString(R.string.transfer_send_money_confirmation_parameterized),
                    amountWithCurrency, walletNumber));
            confirmation.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    confirmation.dismiss();
                    // The amount is cleared before the call, so tapping Send again fails the
                    // empty-amount check instead of repeating the transfer; the wallet number
                    // stays for another one.
                    amountField.setText("");
                    if (groupPosition == 1) {
                        activity.requestMoney(walletNumber, amount);
                    } else {
                        activity.sendMoney(walletNumber, amount);
                    }
                }
            });
            confirmation.setCancelListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    confirmation.dismiss();
                }
            });
            confirmation.show(activity.getFragmentManager(), "logout_fragment");
        }
    }
}
