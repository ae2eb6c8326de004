/*
 * Shows a no-title dialog for a money request: the user types a wallet number and an amount, or
 * fills the number from a picked contact. The host passes close and send listeners through the
 * setters before the view exists, because onViewCreated binds them to the buttons once; afterwards
 * it reads the entry through validate, getWalletNumber and getAmount. The contact button asks for
 * READ_CONTACTS through Dexter and opens the system contact picker. onActivityResult gathers that
 * contact's phone numbers, normalizes each one, and either fills the field directly or offers a
 * ContactNumberFragment list when there are several. A Transaction given to the constructor
 * prefills both fields.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.model.Transaction;

public class RequestMoneyTransferFragment extends DialogFragment  {

    /**
     * Prefill source. It is null after the empty constructor, and so also after the system
     * recreates the fragment; initViews then blanks both inputs.
     */
    private Transaction transferRecord;

    private ImageButton contactButton, closeButton;

    private EditText walletNumberInput, amountInput;

    private Button sendButton;

    /**
     * Supplied by the host. They reach the buttons only in onViewCreated, so calling a setter
     * after the view exists does not change the button's listener.
     */
    private DebouncedClickListener closeListener, sendListener;

    /**
     * List dialog shown when a contact has more than one phone number; it is built in initViews
     * and reused for every pick.
     */
    private ContactNumberFragment myDialogFragment;


    /**
     * Used when the framework recreates the fragment; transferRecord stays null.
     */
    public RequestMoneyTransferFragment() {

    }

    /**
     * The record is kept only in a field and not in the arguments bundle, so the prefill does not
     * survive recreation.
     */
    @SuppressLint("ValidFragment")
    public RequestMoneyTransferFragment(Transaction  transferRecord) {


        this.transferRecord=transferRecord;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar and applies a Holo light, minimum-width dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style
                .Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_request_money, container);

        // Views are looked up at once, before the dialog window is configured below.
        initViews(view);
        // Taps outside the dialog do not cancel it.
        getDialog().setCanceledOnTouchOutside(false);

        // A transparent window background lets the layout's own background show around the
        // content.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews has already found the buttons by this point; a listener the host never set
        // leaves its button with no handler.
        sendButton.setOnClickListener(sendListener);
        closeButton.setOnClickListener(closeListener);
    }
    

    // Strips everything except digits and '+' and keeps the last nine digits behind a leading zero
    private String normalizeNumber(String num){
        // Removes every run of characters that are neither digits nor '+', so "(055) 123-4567"
        // becomes "0551234567".
        num = num.replaceAll("[^\\d+]+","");

        // Example: "+1 555 123 4567" becomes "+15551234567", and its last nine digits give
        // "0551234567". Input shorter than nine characters only loses those other characters, and
        // then fails the ten-character check in validate.
        if (num.length() >= 9) {
            // A ten-digit number that already starts with zero, such as "0551234567", comes back
            // unchanged, because its last nine digits follow the same zero.
            num = "0" + num.substring(num.length() - 9);
        }

        return num;
    }


    /**
     * Returns true when a check fails, and marks the failing field with an error; it returns false
     * when all checks pass. The checks run in order and stop at the first failure: empty number,
     * number shorter than ten characters, number equal to the logged-in user, then an empty
     * amount, a lone ".", or an amount of zero.
     */
    public boolean validate() {
        PreferenceStore preferenceStore = new PreferenceStore(getActivity());

        // Stays empty if decryption throws. The empty-number check runs first, so an empty userId
        // can never match the self-transfer test.
        String userId="";
        try {
            // The logged-in user is stored encrypted in preferences and is decrypted here for the
            // self-transfer comparison.
            userId = new String (LegacyAesCipher.decrypt(preferenceStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));

        } catch (Exception e) {
            // Failed to decrypt
        }

        if (walletNumberInput.getText().toString().length() == 0) {
            walletNumberInput.setError(getResources().getString(R.string.error_transfer_send_money_empty_no));
            return true;
        }
        else if (walletNumberInput.getText().toString().length()<10){
            walletNumberInput.setError(getResources().getString(R.string.please_enter_valid_wallet_no_length));
            return true;
        }
        else if (walletNumberInput.getText().toString().trim().equalsIgnoreCase(userId)){
            walletNumberInput.setError(getResources().getString(R.string.error_please_enter_valid_mobile_send_money));
            return true;
        }
        else if (amountInput.getText().toString().length() == 0
                || amountInput.getText().toString().trim().equalsIgnoreCase(".")
                || Float.parseFloat(amountInput.getText().toString())==0) {
            amountInput.setError(getResources().getString
                    (R.string.error_transfer_send_money_empty_amount));
            return true;
        }

        return false;
    }

    /**
     * Clears both inputs; the transferRecord prefill is not restored.
     */
    public void clearFields() {
        amountInput.setText("");
        walletNumberInput.setText("");
    }

    public String getAmount() {
        return amountInput.getText().toString();
    }

    public String getWalletNumber() {
        return walletNumberInput.getText().toString();
    }

    /**
     * Called from onCreateView, so it runs before onViewCreated binds the host listeners.
     */
    public void initViews(View view) {
        walletNumberInput = (EditText) view.findViewById(R.id.txtWalletNumber);
        amountInput = (EditText) view.findViewById(R.id.txtAmount);
        // TextView filters also act on the setText calls further down, so the prefilled amount
        // passes through this filter too.
        amountInput.setFilters(new InputFilter[] { new DecimalInputFilter(7,2) });
        // Turning off long-click removes the long-press text menu on the amount field.
        amountInput.setLongClickable(false);

        sendButton = (Button) view.findViewById(R.id.btnSend);
        closeButton = (ImageButton) view.findViewById(R.id.btnClose);
        contactButton = (ImageButton) view.findViewById(R.id.btnContact);

        contactButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The picker opens only after READ_CONTACTS is granted. A permanent denial calls
                // AppUtils.showPermissionDialog instead.
                Dexter.withActivity(getActivity())
                        .withPermissions(Manifest.permission.READ_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list,
                                                                           PermissionToken token) {
                                // Goes straight on to the system prompt without showing a
                                // rationale first.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                if (report.areAllPermissionsGranted()) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                    // onActivityResult does not read this request code; it reacts
                                    // to any OK result.
                                    startActivityForResult(intent, 1);

                                }

                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(getActivity());
                                }
                            }
                        }).check();

            }
        });


        // Commas are stripped from the record's amount, so "1,250.00" becomes "1250.00", which
        // parseFloat in validate can read.
        if (transferRecord != null) {
            String amount = transferRecord.getAmount();

            amount= amount.replace(",","");

            amountInput.setText(amount);
            walletNumberInput.setText(transferRecord.getAccountNumber());
        }
        else{
            // Without a record, both fields start empty.
            amountInput.setText("");
            walletNumberInput.setText("");


        }
        // Created once for each view creation; its close button only dismisses it.
        myDialogFragment = new ContactNumberFragment(getActivity(),1);

        myDialogFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                myDialogFragment.dismiss();
            }
        });
    }

    /**
     * Must be called before the view is created for the listener to reach the close button.
     */
    public void setCloseListener(DebouncedClickListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Same timing rule as setCloseListener, for the send button.
     */
    public void setSendListener(DebouncedClickListener sendListener) {
        this.sendListener = sendListener;
    }

    /**
     * Handles the picker result: it reads the first row for the chosen contact, collects every
     * phone number stored under that contact's id, and then fills the wallet field or offers a
     * choice.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK){

            final ArrayList<String> numbers = new ArrayList<String>();
            String name = "", email = "", phoneNo = "";

            // The picker's result Intent carries the URI of the chosen contact.
            Uri uri = data.getData();

            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read. An empty cursor leaves numbers empty and the field
            // untouched.
            if (cursor.moveToFirst()) {

                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // The contact id links this row to its phone and email rows in the queries below.
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String _ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
                String DATA = ContactsContract.CommonDataKinds.Email.DATA;
                String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
                String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

                // HAS_PHONE_NUMBER holds "1" when the contact has numbers; any other value skips
                // the phone query.
                String str = cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER));

                if (Boolean.parseBoolean(str.equalsIgnoreCase("1") ? "true" : "false")) {
                    // Selects every phone row whose contact id equals the picked contact's id.
                    Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, CONTACT_ID + " = ?", new String[] { id }, null);
                    while (phones.moveToNext()) {
                        phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                        // Each number is normalized before it is stored, e.g. "055-123 4567" as
                        // "0551234567". Two entries that normalize alike are both kept.
                        numbers.add(normalizeNumber(phoneNo));
                    }
                    phones.close();
                }

                // Get Email
                Cursor emailCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, _ID + " = ?", new String[] { id }, null);
                // Each email row overwrites email, so the last row's value remains.
                while (emailCursor.moveToNext()) {
                    email = emailCursor.getString(emailCursor.getColumnIndex(DATA));
                }

                emailCursor.close();
            }

            cursor.close();

            //Show dialog only when number list greater than one. If list is zero, we will do nothing.

            if(numbers.size()>1){

                // The list is final so the click handler can index into it; the tapped position
                // maps straight to one normalized number.
                myDialogFragment
                        .setItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent,
                                                    View v, int position, long id) {

                                walletNumberInput.setText(numbers.get(position));
                                myDialogFragment.dismiss();
                            }
                        });
                // The picker gets the same list object that the click handler indexes, so the rows
                // and the positions match.
                myDialogFragment.setAccountNames(numbers);
                myDialogFragment.show(getFragmentManager(), "contact");

            } else if(numbers.size()==1){
                // A single number fills the field without showing the picker.
                walletNumberInput.setText(numbers.get(0));
            }

        }

    }



}
