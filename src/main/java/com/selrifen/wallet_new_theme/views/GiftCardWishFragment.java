/*
 * A borderless dialog that shows a wish message and a close button. Callers set the message, and
 * optionally a close listener, before showing it. The message is written to and read back from the
 * saved state, so it survives the fragment being recreated.
 */
package com.selrifen.wallet_new_theme.views;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import app.wallet.ui.DebouncedClickListener;

public class GiftCardWishFragment extends DialogFragment {
    private TextView wishText;
    private ImageButton closeButton;
    private DebouncedClickListener closeListener;
    private String wishMessage;

    public void bindViews(View view) {
        wishText = (TextView) view.findViewById(R.id.txtWish);
        closeButton = (ImageButton) view.findViewById(R.id.btnClose);
    }

    /**
     * The listener is not saved in onSaveInstanceState, so a recreated fragment falls back to the
     * plain dismiss handler.
     */
    public void setCloseListener(DebouncedClickListener listener) {
        closeListener = listener;
    }

    public void setWishMessage(String message) {
        wishMessage = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the message after recreation; on a first creation the value from setWishMessage
        // is kept.
        if (savedInstanceState != null) {
            wishMessage = savedInstanceState.getString("wishMessage");
        }
        setStyle(STYLE_NO_TITLE,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_gift_wish,
                container);

        bindViews(v);

        // Taps outside the dialog do not close it, so it closes only through the close button or
        // Back. The transparent window background lets the layout's own shape show through.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If setCloseListener was never called, the button just dismisses the dialog.
        if (closeListener != null) {
            closeButton.setOnClickListener(closeListener);
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // A null message, when setWishMessage was never called, leaves the text view empty.
        wishText.setText(wishMessage);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("wishMessage", wishMessage);
    }
}
