/*
 * Validates a transfer when its button is pressed and, if the input passes, asks for confirmation
 * before anything is sent. Mode 0 takes accounts from the adapter's accounts list and other modes
 * from fundingAccounts, with the carousel's current position picking the account. Failures show an
 * error dialog closed by DismissErrorListener; success shows a confirmation whose OK and cancel
 * listeners receive this object and read its mode, adapter and amount field when clicked. The
 * adapter's context must be a TransferAgentActivity, since every dialog is shown through its
 * fragment manager.
 */
package app.wallet.ui;

import android.view.View;
import android.widget.EditText;

import com.gtomato.android.ui.widget.CarouselView;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.views.TransferAgentActivity;

import java.math.BigDecimal;

import app.api.ApiRequestTask;
import app.util.PreferenceStore;
import app.model.Account;

class TransferButtonListener implements View.OnClickListener {
    final ExpandableAccountAdapter adapter;
    final int mode;
    final EditText amountField;
    final CarouselView carousel;

    TransferButtonListener(ExpandableAccountAdapter adapter, int mode,
                           EditText amountField, CarouselView carousel) {
        this.adapter = adapter;
        this.mode = mode;
        this.amountField = amountField;
        this.carousel = carousel;
    }

    @Override
    public void onClick(View v) {

        final WalletError error=new WalletError();
        error.setTitle(adapter.context.getResources().getString(com.karumi.dexter.R.string.app_name));

        error.setOkListener(new DismissErrorListener(this,error));

        // Mode 0 with no accounts stops here; mode 1 with no funding accounts is caught by the
        // first branch of the chain below. Other modes get no list check.
        if(mode==0&&(adapter.accounts==null||adapter.accounts.size()==0)){
            error.setMessage(adapter.context.getResources().getString(R.string.funding_source_not_found));
            error.show(((TransferAgentActivity)adapter.context).getFragmentManager(),"verify_error");
            return;
        }
        if(mode==1&&(adapter.fundingAccounts==null||adapter.fundingAccounts.size()==0)){
            error.setMessage(adapter.context.getResources().getString(R.string.funding_source_not_found));
            error.show(((TransferAgentActivity)adapter.context).getFragmentManager(),"verify_error");
        }else if(amountField.getText().toString().trim().equalsIgnoreCase("")||amountField.getText().toString().trim().equalsIgnoreCase(".")||Float.parseFloat(amountField.getText().toString())==0){
            error.setMessage(adapter.context.getResources().getString(R.string.error_transfer_send_money_empty_amount));
            error.show(((TransferAgentActivity)adapter.context).getFragmentManager(),"verify_error");
        }else{
            // The carousel is expected to show the same list as the mode, so its current position
            // indexes that list.
            Account account=(mode==0?adapter.accounts:adapter.fundingAccounts).get(carousel.getCurrentPosition());
            String amount= ApiRequestTask.formatAmount(new BigDecimal(amountField.getText().toString()));
            adapter.prefs = new PreferenceStore(adapter.context);
            final WalletAddToFavoriteConfirmation confirmation=new WalletAddToFavoriteConfirmation();
            confirmation.setTitle(adapter.context.getResources().getString(com.karumi.dexter.R.string.app_name));

            // The amount is prefixed with the stored CURRENCY preference and a space; both
            // messages are formatted, but only the one for the mode is shown.
            String amountWithCurrency=adapter.prefs.getStringOrEmpty("CURRENCY")+" "+amount;

            String topup_message_confirmation_parameter=String.format(adapter.context.getResources().getString(R.string.topup_message_confirmation_parameter),
                    amountWithCurrency,account.getAccountNumber());





            String transfer_to_wallet_message_part=String.format(adapter.context.getResources().getString(R.string.transfer_to_wallet_message_part),
                    amountWithCurrency,account.getAccountNumber());
            if(mode==0) {
                confirmation.setMessage(topup_message_confirmation_parameter);
            }else{
                confirmation.setMessage(transfer_to_wallet_message_part);
            }



            confirmation.setOkListener(new ConfirmTransferListener(this,confirmation,account));
            confirmation.setCancelListener(new DismissConfirmListener(this,confirmation));
            confirmation.show(((TransferAgentActivity)adapter.context).getFragmentManager(), "logout_fragment");

        }


    }
}
