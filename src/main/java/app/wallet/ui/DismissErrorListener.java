/*
 * Closes a transfer validation error dialog when its OK button is pressed; nothing else changes,
 * so the user can edit and retry.
 */
package app.wallet.ui;

import android.view.View;

import com.selrifen.wallet_new_theme.custom.WalletError;

class DismissErrorListener extends DebouncedClickListener {
    final TransferButtonListener parent;
    final WalletError error;

    DismissErrorListener(TransferButtonListener parent, WalletError error) {
        this.parent=parent;
        this.error = error;
    }

    @Override
    public void onSafeClick(View v) {
        error.dismiss();
    }
}
