/*
 * Closes the transfer confirmation dialog when its cancel button is pressed, leaving the amount
 * field and the account choice as they were.
 */
package app.wallet.ui;

import android.view.View;

import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;

class DismissConfirmListener extends DebouncedClickListener {
    final TransferButtonListener parent;
    final WalletAddToFavoriteConfirmation confirmation;

    DismissConfirmListener(TransferButtonListener parent, WalletAddToFavoriteConfirmation confirmation) {
        this.parent = parent;
        this.confirmation = confirmation;
    }

    @Override
    public void onSafeClick(View v) {
        confirmation.dismiss();
    }
}
