/*
 * Runs a debit card onboarding form. Text watchers, input filters and two spinners that start on a
 * hint row shape the input as it is typed, and Send checks every field in a fixed order before it
 * opens the terms dialog. verifyDebitCard reads the same widgets, normalises their text into a
 * POST parameter map and hands it to ApiRequestTask with this activity as the callback. The
 * two-argument onResponse routes first by HTTP status and then by the JSON body. It ends in a
 * dialog that opens DebitCardOTPActivity with the returned account and ID numbers, or in error
 * dialogs, some of which lead to LoginActivity.
 */
package com.selrifen.wallet_new_theme.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SnowHomeActivity;
import app.model.CreditCard;
import app.wallet.ui.DebouncedClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the debit card sign-up form. It collects a mobile number, ID type and number, card
 * number, PIN and account type, then validates them locally before showing the terms.
 * verifyDebitCard posts them, and the result is handled in onResponse.
 */
public class DebitCardSignUpActivity extends SnowHomeActivity implements ApiCallback{

    /**
     * Widgets are looked up once in initViews and read again later by the Send validation, by
     * verifyDebitCard and by onResponse, so initViews must have run before any of those.
     */
    private EditText mobileNoEditText, cardNoEditText, pinEditText, idNumberEditText;
    private Spinner accountTypeSpinner,numberTypeSpinner;
    private Button sendButton;
    private ImageButton accountTypeButton,numberTypeButton;
    private ArrayAdapter<String> accountTypeAdapter,numberTypeAdapter;
    private FragmentManager fragmentManager;
    /**
     * Rebuilt on every showTermsFragment call, so the close listener always dismisses the most
     * recently shown instance.
     */
    private DebitCardTermsAndConditionFragment termsFragment;
    private ImageView backImageView;
    /**
     * Only dashFilter uses this value; the card number watcher hard-codes its own '-' character.
     */
    private String separator = "-";
    /**
     * Written only in verifyDebitCard, from the ID type spinner position: NIC, EIC or PP.
     */
    private String legalIdType;

    /**
     * Hides the soft keyboard for whichever view has focus. With no focused view it falls back to
     * a new View so the InputMethodManager call still gets a view to take a window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Attached to the mobile number field so typed dashes never reach it.
     */
    private InputFilter dashFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning "" replaces the inserted text with nothing, and null keeps it. The check
            // is whether the whole inserted text is contained in separator, so a lone "-"
            // keystroke is dropped. An empty source, as on deletion, is contained in any string
            // and also returns "", which leaves the deletion as it was.
            if (source != null && separator.contains(""+source)) {
                return "";
            }
            return null;
        }
    };

    private void initViews(){
        // One dialog instance is shared by every listener in initViews; each use sets its message
        // first and then shows it.
        final WalletError errorDialog = new WalletError();

        errorDialog.setTitle(getResources().getString(R.string.app_name));

        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
            }
        });

        mobileNoEditText = (EditText)findViewById(R.id.txtMobileNo);
        // The 10-character cap pairs with the mobile number watcher below, which moves focus to
        // the ID field when the length reaches 10.
        mobileNoEditText.setFilters(new InputFilter[]{dashFilter, new InputFilter.LengthFilter(10)});
        numberTypeSpinner = (Spinner) findViewById(R.id.spinnerNumberType);

        numberTypeButton = (ImageButton)findViewById(R.id.btnSpinnerNumberType);
        numberTypeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                numberTypeSpinner.performClick();
            }
        });

        // Index order matters across the whole class: position 0 is the hint, and 1, 2 and 3 are
        // NIC, EIC and passport in every check that uses getSelectedItemPosition.
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.debit_select_nic_or_pp));
        list.add(getResources().getString(R.string.debit_nic));
        list.add(getResources().getString(R.string.eic));
        list.add(getResources().getString(R.string.debit_passport));

        // Initializing an ArrayAdapter
        numberTypeAdapter = new ArrayAdapter<String>(
                this,R.layout.spinner_item,list){
            // Returning false for position 0 makes the hint row unselectable in the dropdown, so
            // the user can only pick a real ID type.
            @Override
            public boolean isEnabled(int position){
                if(position == 0)
                {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else
                {
                    return true;
                }
            }
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // The dropdown greys the hint row and paints real choices in home_black, so the
                // hint looks different from selectable rows.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(getResources().getColor(R.color.home_black));
                }
                return view;
            }
        };
        numberTypeAdapter.setDropDownViewResource(R.layout.spinner_item);

        idNumberEditText = (EditText)findViewById(R.id.txtNumber);
        // Enforces the chosen ID type as each character is typed: it rejects input while no type
        // is chosen, rolls back characters that break the pattern, and switches keyboard type to
        // match the next expected character.
        idNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String aString = idNumberEditText.getText().toString();
                int originalCursorPosition = idNumberEditText.getSelectionStart();
                // With no ID type chosen, any text is refused and cleared. Clearing fires this
                // watcher again with empty text, which matches no branch and leaves the selection
                // alone because the position is still 0.
                if(aString.length() > 0 && numberTypeSpinner.getSelectedItemPosition() == 0) {

                    errorDialog.setMessage(getResources().getString(R.string.select_nic_or_pp_error));
                    errorDialog.show(getFragmentManager(), "verify_error");

                    if(aString.length() > 0)
                    {
                        idNumberEditText.setText("");
                        idNumberEditText.setSelection(0);
                    }
                }
                else if(aString.length() > 0) {
                    // A failed prefix check removes the character just before the cursor, which is
                    // the one just typed. Example for NIC: "12345" plus a typed "a" gives "12345a"
                    // with the cursor at 6. The patterns fail, index 5 is deleted, the text
                    // returns to "12345" and the cursor to 5. The setText call runs this watcher
                    // again on the shortened, valid text.
                    if(!isIdNumberPartiallyValid(numberTypeSpinner.getSelectedItemPosition())) {
                        if(originalCursorPosition > 0)
                        {
                            StringBuilder sb = new StringBuilder(aString);
                            sb.deleteCharAt(originalCursorPosition - 1);
                            aString = sb.toString();
                            idNumberEditText.setText(aString);
                            originalCursorPosition -= 1;
                        }
                    }
                }

                if(numberTypeSpinner.getSelectedItemPosition() == 1)
                {
                    // After nine NIC digits the cursor sits at 9, so the text keyboard is shown to
                    // allow the closing letter; every other position gets the numeric keyboard.
                    if(originalCursorPosition == 9)
                    {
                        if (idNumberEditText.getInputType() != InputType.TYPE_CLASS_TEXT) {
                            idNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                    else
                    {
                        if (idNumberEditText.getInputType() != InputType.TYPE_CLASS_NUMBER) {
                            idNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }
                }
                else if(numberTypeSpinner.getSelectedItemPosition() == 2)
                {
                    // EIC is digits only, so the numeric keyboard is set on every change.
                    idNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                else if(numberTypeSpinner.getSelectedItemPosition() == 3)
                {
                    // A passport number starts with one letter, so only position 0 gets the text
                    // keyboard and the digits after it get the numeric one.
                    if(originalCursorPosition == 0) {
                        if (idNumberEditText.getInputType() != InputType.TYPE_CLASS_TEXT) {
                            idNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                    else
                    {
                        if (idNumberEditText.getInputType() != InputType.TYPE_CLASS_NUMBER) {
                            idNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }
                }

                // setText and setInputType can move the cursor, so it is put back at the tracked
                // position. Position 0 is skipped because that branch already cleared the text and
                // set the selection to 0.
                if(numberTypeSpinner.getSelectedItemPosition() != 0) {
                    idNumberEditText.setSelection(originalCursorPosition);
                }
            }
        });

        idNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the field the full pattern is checked, not just the prefix. Passport
                // messages are chosen inline here, while NIC and EIC messages come from
                // showIdNumberError.
                if(!hasFocus)
                {
                    int strLength = idNumberEditText.getText().toString().length();

                    if(numberTypeSpinner.getSelectedItemPosition() == 1 && !isIdNumberValid(1))
                    {
                        showIdNumberError(1);
                    }
                    else if(numberTypeSpinner.getSelectedItemPosition() == 2 && !isIdNumberValid(2))
                    {
                        showIdNumberError(2);
                    }
                    else if(numberTypeSpinner.getSelectedItemPosition() == 3 && !isIdNumberValid(3))
                    {
                        if(strLength == 0) {
                            idNumberEditText.setError(getResources().getString(R.string.error_passport));
                        }
                        else
                        {
                            idNumberEditText.setError(getResources().getString(R.string.debit_passport_formate_error));
                        }
                    }
                }
            }
        });

        // Finally, data bind the spinner object with dapter
        numberTypeSpinner.setAdapter(numberTypeAdapter);

        // Set an on item selected listener for spinner object
        numberTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Changing the ID type wipes the field and any error, so text typed for one type
                // is never judged against another type's pattern.
                idNumberEditText.setText("");
                idNumberEditText.setError(null);
                // The cast relies on the spinner_item layout being a TextView; the hint colour is
                // reapplied to the collapsed spinner when the hint row is showing.
                TextView selectedTextView = (TextView) view;
                if(position == 0){
                    selectedTextView.setTextColor(Color.GRAY);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cardNoEditText = (EditText)findViewById(R.id.txtDebitCardNo);
        // Card number and PIN fields refuse long press and text selection.
        cardNoEditText.setLongClickable(false);
        cardNoEditText.setTextIsSelectable(false);
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no copy or paste toolbar opens on this field. The PIN field below uses the same
        // callback.
        cardNoEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });
        pinEditText = (EditText)findViewById(R.id.txtPin);
        pinEditText.setLongClickable(false);
        pinEditText.setTextIsSelectable(false);
        pinEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });
        accountTypeSpinner = (Spinner) findViewById(R.id.spinnerAccountType);

        accountTypeButton = (ImageButton)findViewById(R.id.btnSpinnerAccountType);
        // The keyboard is hidden before the dropdown opens so it does not cover the choices.
        accountTypeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                hideKeyboard(DebitCardSignUpActivity.this);
                accountTypeSpinner.performClick();
            }
        });

        List<String> accountTypeList = new ArrayList<String>();
        accountTypeList.add(getResources().getString(R.string.select_account_type));
        accountTypeList.add(getResources().getString(R.string.balance_savings_account));
        accountTypeList.add(getResources().getString(R.string.balance_current_account));

        // Initializing an ArrayAdapter
        accountTypeAdapter = new ArrayAdapter<String>(
                this,R.layout.spinner_item,accountTypeList){
            @Override
            public boolean isEnabled(int position){
                if(position == 0)
                {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else
                {
                    return true;
                }
            }
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(getResources().getColor(R.color.home_black));
                }
                return view;
            }
        };
        accountTypeAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Finally, data bind the spinner object with dapter
        accountTypeSpinner.setAdapter(accountTypeAdapter);

        // Set an on item selected listener for spinner object
        accountTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                hideKeyboard(DebitCardSignUpActivity.this);
                TextView selectedTextView = (TextView) view;
                if(position == 0){
                    selectedTextView.setTextColor(Color.GRAY);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown
        // after the keyboard is hidden.
        accountTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        hideKeyboard(DebitCardSignUpActivity.this);
                                        return false;
                                    }
                                }
        );

        mobileNoEditText.requestFocus();
        cardNoEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Keeps the card number as groups of four digits joined by dashes, for example
            // "1234-5678-9012-3456".
            @Override
            public void afterTextChanged(Editable s) {
                // Remove misplaced dashes
                int groupDigits = 0;
                for (int j = 0; j < s.length(); ++j) {
                    if ('-' == s.charAt(j)) {
                        // A dash may only sit at an index j where (j+1)%5 is 0, so at 4, 9 or 14,
                        // and never as the last character. In "12-34" the dash at index 2 gives
                        // 3%5=3 and is removed. In "1234-" the dash is last and is removed, so
                        // deleting a digit also drops the dash before it.
                        groupDigits = (j + 1) % 5;
                        if (groupDigits != 0 || j + 1 == s.length()) {
                            s.delete(j, j + 1);
                            // Stepping j back rechecks the character that moved into the deleted
                            // slot.
                            --j;
                        }
                    }
                }

                // Insert a dash after all groups of four digits
                String digits = "0123456789";

                // Walks indices 4, 9 and 14 and inserts a dash wherever a digit sits there.
                // Example: "12345" has '5' at index 4 and becomes "1234-5". Each delete or insert
                // on the Editable fires this watcher again before the loop goes on, and the loop
                // reads the updated length each time.
                int ix = 4;
                while (ix < s.length()) {
                    if (digits.indexOf(s.charAt(ix)) >= 0) s.insert(ix, "-");
                    ix += 5;
                }
                // 19 characters means 16 digits plus 3 dashes, a complete number, so focus moves
                // on to the PIN.
                if(s.length() == 19)
                {
                    pinEditText.requestFocus();
                }
            }
        });

        mobileNoEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A complete 10-digit mobile number moves focus to the ID number field.
                if(s.length() == 10)
                {
                    idNumberEditText.requestFocus();
                }
            }
        });

        sendButton = (Button)findViewById(R.id.btnSend);
        // Checks fields top to bottom: mobile, ID type, ID emptiness, ID format, card, PIN,
        // account type. The first failure focuses its field and shows an error, and the rest are
        // skipped.
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if(mobileNoEditText.getText().length() == 0)
                {
                    mobileNoEditText.requestFocus();
                    mobileNoEditText.setError(getResources().getString(R.string.please_debit_mobile_no_empty));
                }
                else if(mobileNoEditText.getText().length() < 10)
                {
                    mobileNoEditText.requestFocus();
                    mobileNoEditText.setError(getResources().getString(R.string.please_enter_valid_mobile_no_invalid));
                }
                else if(numberTypeSpinner.getSelectedItemPosition() == 0)
                {
                    numberTypeSpinner.requestFocus();
                    errorDialog.setMessage(getResources().getString(R.string.select_nic_or_pp_error));
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
                else if(idNumberEditText.getText().length() == 0 && (numberTypeSpinner.getSelectedItemPosition() == 1))
                {
                    idNumberEditText.requestFocus();
                    idNumberEditText.setError(getResources().getString(R.string.error_nic));
                }
                else if(idNumberEditText.getText().length() == 0 && (numberTypeSpinner.getSelectedItemPosition() == 2))
                {
                    idNumberEditText.requestFocus();
                    idNumberEditText.setError(getResources().getString(R.string.error_eic));
                }
                else if(idNumberEditText.getText().length() == 0 && (numberTypeSpinner.getSelectedItemPosition() == 3))
                {
                    idNumberEditText.requestFocus();
                    idNumberEditText.setError(getResources().getString(R.string.error_passport));
                }
                else if(numberTypeSpinner.getSelectedItemPosition() == 1 && !isIdNumberValid(1))
                {
                    idNumberEditText.requestFocus();
                    showIdNumberError(1);
                }
                else if(numberTypeSpinner.getSelectedItemPosition() == 2 && !isIdNumberValid(2))
                {
                    idNumberEditText.requestFocus();
                    showIdNumberError(2);
                }
                else if(numberTypeSpinner.getSelectedItemPosition() == 3 && !isIdNumberValid(3))
                {
                    idNumberEditText.requestFocus();
                    idNumberEditText.setError(getResources().getString(R.string.debit_passport_formate_error));
                }
                else if(cardNoEditText.getText().length() == 0)
                {
                    cardNoEditText.requestFocus();
                    cardNoEditText.setError(getResources().getString(R.string.error_debit_card_empty));
                }
                else if(cardNoEditText.getText().length() < 19)
                {
                    cardNoEditText.requestFocus();
                    cardNoEditText.setError(getResources().getString(R.string.error_debit_card_invalid));
                }
                else if(pinEditText.getText().length() == 0)
                {
                    pinEditText.requestFocus();
                    pinEditText.setError(getResources().getString(R.string.error_debit_pin_empty_error));
                }
                else if(pinEditText.getText().length() < 4)
                {
                    pinEditText.requestFocus();
                    pinEditText.setError(getResources().getString(R.string.error_debit_pin_invalid));
                }
                else if(accountTypeSpinner.getSelectedItemPosition() == 0)
                {
                    accountTypeSpinner.requestFocus();
                    errorDialog.setMessage(getResources().getString(R.string.select_account_type));
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
                else
                {
                    // The terms dialog opens only after every check above has passed; the network
                    // request itself is built in verifyDebitCard.
                    showTermsFragment();
                }
            }
        });

        // Preselects NIC so the form opens on a real ID type rather than the hint; the selection
        // listener then clears the ID field.
        numberTypeSpinner.setSelection(1);

    }

    /**
     * Checks the complete ID against its type's full pattern; any position other than 1 to 3
     * returns false. Examples that pass: NIC "123456789V", EIC "123456789012", passport
     * "N1234567".
     */
    private boolean isIdNumberValid(int selectedItemPosition)
    {
        boolean isValid = false;

        String idNumber = idNumberEditText.getText().toString();

        String regex  = "";

        if(selectedItemPosition == 1)
        {
            // NIC pattern: exactly nine digits followed by one character from the bracket class.
            regex = "^[0-9]{9}[v,V,x,X]{1}$";

            if(idNumber.matches(regex))
            {
                isValid = true;
            }
        }
        else if(selectedItemPosition == 2)
        {
            regex = "^[0-9]{12}$";
            if(idNumber.matches(regex))
            {
                isValid = true;
            }
        }
        else if(selectedItemPosition == 3)
        {
            regex = "^[a-zA-Z]{1}[0-9]{7}$";
            if(idNumber.matches(regex))
            {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Accepts any prefix of a valid ID, so the typing watcher can reject a bad character the
     * moment it is entered. Positions outside 1 to 3 return false.
     */
    private boolean isIdNumberPartiallyValid(int selectedItemPosition)
    {
        boolean isValid = false;

        String idNumber = idNumberEditText.getText().toString();

        String regex  = "";

        if(selectedItemPosition == 1)
        {
            // NIC prefix: one to nine digits, or the complete nine digits plus the letter; "1234"
            // passes and "1234V" fails.
            regex = "^[0-9]{1,9}$";
            if(idNumber.matches(regex))
            {
                isValid = true;
            }
            else
            {
                regex = "^[0-9]{9}[vVxX]{1}$";
                if(idNumber.matches(regex))
                {
                    isValid = true;
                }
            }
        }
        else if(selectedItemPosition == 2)
        {
            // EIC prefix: one to twelve digits, with nothing else allowed.
            regex = "^[0-9]{1,12}$";
            if(idNumber.matches(regex))
            {
                isValid = true;
            }
        }
        else if(selectedItemPosition == 3)
        {
            // Passport prefix: the lone leading letter, or that letter followed by one to seven
            // digits; "N12" passes and "12" fails.
            regex = "^[a-zA-Z]{1}$";
            if(idNumber.matches(regex))
            {
                isValid = true;
            }
            else {
                regex = "^[a-zA-Z]{1}[0-9]{1,7}$";
                if (idNumber.matches(regex)) {
                    isValid = true;
                }
            }
        }

        return isValid;
    }

    /**
     * Hands the NIC and account number from the server data to the OTP screen. The mobile number
     * comes from the form field, not from the response.
     */
    private void openOtpActivity(CreditCard rel)
    {
        Intent intent = new Intent(this, DebitCardOTPActivity.class);
        intent.putExtra("IdentificationNo", rel.getNic());
        intent.putExtra("MobileNo", mobileNoEditText.getText().toString());
        intent.putExtra("AccountNo", rel.getAccountNo());
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debit_card_sign_up);

        backImageView = (ImageView)findViewById(R.id.btnBack);
        backImageView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        initViews();
    }

    /**
     * Uses the support fragment manager for the terms dialog, while the error dialogs in this
     * class are shown with getFragmentManager.
     */
    private void showTermsFragment()
    {
        fragmentManager = getSupportFragmentManager();
        termsFragment = new DebitCardTermsAndConditionFragment();

        termsFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                termsFragment.dismiss();
            }
        });

        termsFragment.show(fragmentManager, "request_money_fragment");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends toolbar up navigation through the same finish and slide animation as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        // Plays the reverse of the slide used when opening the OTP screen.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Builds the verification request from the current form values. It assumes the Send checks
     * have passed, because it does no validation of its own.
     */
    public void verifyDebitCard() {
        // This list is passed to execute empty; the form values travel in param through the
        // ApiRequestTask constructor.
        List<String> params = new ArrayList<String>(2);

        Map<String, String> param = new HashMap<String, String>();
        String subUrl = "api/DebitCardOnboarding/VerifyDebitCard";
        // Removes the display dashes so the server gets the 16 bare digits.
        param.put("CardNo", cardNoEditText.getText().toString().replaceAll("-",""));
        param.put("Pin", pinEditText.getText().toString());
        param.put("MobileNo", mobileNoEditText.getText().toString().replaceAll("/",""));
        // Position 1 maps to "01" and any other position to "02"; Send has already ruled out the
        // hint position 0.
        param.put("AccountType", accountTypeSpinner.getSelectedItemPosition() == 1 ? "01" : "02");

        legalIdType = "NIC";
        if(numberTypeSpinner.getSelectedItemPosition() == 1)
        {
            legalIdType = "NIC";
        }
        else
        {
            // Any position other than 1 or 2 maps to "PP".
            legalIdType = numberTypeSpinner.getSelectedItemPosition() == 2 ? "EIC" : "PP";
        }
        param.put("LegalIdType", legalIdType);
        param.put("LegalId", idNumberEditText.getText().toString());

        // Passing this as the callback routes the result back to one of the onResponse methods of
        // this activity.
        ApiRequestTask apiRequestTask = new ApiRequestTask(param, subUrl, this, "POST", false, false);
        apiRequestTask.execute(params);
    }

    /**
     * Handles the verification result. Statuses 401 and 408 show the raw response and then go to
     * LoginActivity, 500 shows the raw response only, and any other status is parsed as JSON.
     */
    @Override
    public void onResponse(String response, int statusCode) {

        // All three dialogs are built before the branch, so each branch only sets a message and
        // shows its dialog.
        final WalletError errorDialog = new WalletError();

        errorDialog.setTitle(getResources().getString(R.string.app_name));

        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
                Intent intent = new Intent(DebitCardSignUpActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                // ISTIMEOUT is set false on every LoginActivity launch from this screen.
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError commonError = new WalletError();

        commonError.setTitle(getResources().getString(R.string.app_name));

        commonError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                commonError.dismiss();
            }
        });

        if(statusCode == 401 || statusCode == 408)
        {
            errorDialog.setMessage(response);
            errorDialog.show(getFragmentManager(), "verify_error");
        }
        else if(statusCode == 500)
        {
            commonError.setMessage(response);
            commonError.show(getFragmentManager(), "verify_error");
        }
        else {
            JSONObject reader;

            try {
                // org.json getString and getJSONObject throw when a key is missing, so a non-JSON
                // body or an absent field falls through to the catch below.
                reader = new JSONObject(response);
                String result = reader.getString("statusCode");
                // A body statusCode equal to ApiRequestTask.enabledValue takes the OTP path; any
                // other value is routed by the "result" field.
                if(result.equals(ApiRequestTask.enabledValue))
                {
                    final String message = reader.getString("message");
                    final JSONObject data = reader.getJSONObject("data");

                    // An empty message is replaced by the generic error string so the dialog never
                    // shows blank text.
                    final String mes = message == null || message.length() == 0 ? getResources().getString(R.string.error) : message;

                    final WalletError dataError = new WalletError();

                    dataError.setTitle(getResources().getString(R.string.app_name));

                    dataError.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            dataError.dismiss();
                            // Missing accountNo or nic keys are swallowed here, and the OTP screen
                            // still opens with whichever fields were set.
                            CreditCard rel = new CreditCard();

                            try {
                                rel.setAccountNo(data.getString("accountNo"));
                                rel.setNic(data.getString("nic"));
                            } catch (JSONException e) {
                            }

                            openOtpActivity(rel);
                        }
                    });

                    dataError.setMessage(mes);
                    dataError.show(getFragmentManager(), "verify_error");
                }
                else
                {
                    String resultCode = reader.getString("result");
                    final String message = reader.getString("message");

                    final String mes = message == null || message.length() == 0 ? getResources().getString(R.string.error) : message;

                    // A result of "0" offers two paths: OK clears the mobile number to try again,
                    // and Cancel goes to LoginActivity.
                    if(resultCode.equals("0"))
                    {
                        final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();

                        confirmation.setTitle(getResources().getString(R.string.app_name));
                        confirmation.setMessage(mes);
                        confirmation.setOkListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View view) {
                                confirmation.dismiss();
                                // Only the mobile number is cleared; the other fields keep their
                                // values for the retry.
                                mobileNoEditText.setText("");
                                mobileNoEditText.requestFocus();
                            }
                        });

                        confirmation.setCancelListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View view) {
                                confirmation.dismiss();
                                Intent intent = new Intent(DebitCardSignUpActivity.this, LoginActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("ISTIMEOUT", false);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });

                        confirmation.show(getFragmentManager(), "logout_fragment");
                    }
                    else
                    {
                        commonError.setMessage(mes);
                        commonError.show(getFragmentManager(), "verify_error");
                    }
                }
            } catch (Exception ex) {
                commonError.setMessage(getResources().getString(R.string.communication_error_message));
                commonError.show(getFragmentManager(), "verify_error");
            }
        }
    }

    /**
     * Chooses the error text for a failed NIC (type 1) or EIC (type 2) check.
     */
    public void showIdNumberError(int type)
    {
        if(type == 1) {
            if(idNumberEditText.getText().length() < 10) {
                if(idNumberEditText.getText().length() == 0)
                {
                    idNumberEditText.setError(getResources().getString(R.string.error_nic));
                }
                else {
                    idNumberEditText.setError(getResources().getString(R.string.debit_nic_incorrect));
                }
            }
            else if(idNumberEditText.getText().length() >= 10 && Character.isDigit(idNumberEditText.getText().charAt(9)))
            {
                idNumberEditText.setError(getResources().getString(R.string.debit_nic_incorrect));
            }
            else
            {
                idNumberEditText.setError(getResources().getString(R.string.error_nic_length));
            }
        }

        else if(type == 2)
        {
            // An EIC shorter than 12 characters gets the empty or incorrect message, and any other
            // failure gets the length message.
            if (idNumberEditText.getText().length() < 12) {
                if(idNumberEditText.getText().length() == 0)
                {
                    idNumberEditText.setError(getResources().getString(R.string.error_eic));
                }
                else {
                    idNumberEditText.setError(getResources().getString(R.string.bedit_eic_incorrect));
                }
            }
            else
            {
                idNumberEditText.setError(getResources().getString(R.string.error_nic_length));
            }
        }

        else
        {
            idNumberEditText.setError(getResources().getString(R.string.error_nic_length));
        }
    }

    /**
     * The body is empty, so any call to this three-argument overload has no effect on the screen.
     */
    @Override
    public void onResponse(String response, int errorCode, int statusCode) {

    }
}
