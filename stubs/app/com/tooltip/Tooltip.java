/*
 * Stand-in for the tooltip library (com.tooltip), which the registry does not serve. It keeps only
 * what the app calls: a Builder that takes the anchor view and a style, and show(), which opens the
 * text in a PopupWindow below the anchor. The style gives the bubble colour and the text colour and
 * size (android:colorBackground, android:textColor, android:textSize).
 */
package com.tooltip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    // Ascending, as obtainStyledAttributes requires.
    private static final int[] STYLE_ATTRS = {
            android.R.attr.colorBackground, android.R.attr.textSize, android.R.attr.textColor};

    private final PopupWindow popupWindow;
    private final View anchorView;

    private Tooltip(final Builder builder) {
        anchorView = builder.anchorView;
        Context context = anchorView.getContext();

        TypedArray style = context.obtainStyledAttributes(builder.styleResId, STYLE_ATTRS);
        int backgroundColor = style.getColor(0, Color.DKGRAY);
        float textSize = style.getDimension(1, 0);
        int textColor = style.getColor(2, Color.WHITE);
        style.recycle();

        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(backgroundColor);
        bubble.setCornerRadius(builder.cornerRadius);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(textColor);
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackground(bubble);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.onClickListener != null) {
                    builder.onClickListener.onClick(Tooltip.this);
                }
                if (builder.dismissOnClick) {
                    popupWindow.dismiss();
                }
            }
        });

        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A cancelable tooltip closes on a tap outside it or on back.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.cancelable);
        popupWindow.setFocusable(builder.cancelable);
    }

    private void show() {
        popupWindow.showAsDropDown(anchorView);
    }

    public static final class Builder {
        private final View anchorView;
        private final int styleResId;
        private boolean cancelable;
        private boolean dismissOnClick;
        private float cornerRadius;
        private CharSequence text;
        private OnClickListener onClickListener;

        public Builder(View anchorView, int styleResId) {
            this.anchorView = anchorView;
            this.styleResId = styleResId;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        /** The radius of the bubble's corners, in pixels. */
        public Builder setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setOnClickListener(OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.show();
            return tooltip;
        }
    }
}
