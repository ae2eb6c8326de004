/*
 * Runs the confirmed transfer when the confirmation dialog's OK button is pressed: it closes the
 * dialog, has the hosting transfer activity send the typed amount for the chosen account, then
 * empties the amount field.
 */
package app.wallet.ui;

import android.view.View;

import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.views.TransferAgentActivity;

import app.model.Account;

class ConfirmTransferListener extends DebouncedClickListener {
    final TransferButtonListener parent;
    final WalletAddToFavoriteConfirmation confirmation;
    final Account account;

    ConfirmTransferListener(TransferButtonListener parent, WalletAddToFavoriteConfirmation confirmation, Account account) {
        this.parent = parent;
        this.confirmation = confirmation;
        this.account = account;
    }

    @Override
    public void onSafeClick(View v) {
        confirmation.dismiss();
        if(parent.adapter.context instanceof TransferAgentActivity) {
            // Mode 0 runs a wallet transfer and any other mode a funding transfer; the amount text
            // is read now, at click time.
            if(parent.mode==0){
                ((TransferAgentActivity)parent.adapter.context).executeWalletTransfer(account.getAccountNumber(),parent.amountField.getText().toString());
            }else{
                ((TransferAgentActivity)parent.adapter.context).executeFundingTransfer(account.getAccountNumber(),parent.amountField.getText().toString());
            }
        }
        parent.amountField.setText("");
    }
}
