/*
 * Builds a PopupWindow around a LinearLayout and fills it with one TextView per ActionItem, each
 * wired to report its item and then close the window. Styling must come before addActionItems,
 * because the text colour and dividers are read while each view is created, whereas setColor
 * paints the container at once. Both listeners are looked up at event time, so they may be set at
 * any point before show.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A small popup below an anchor view that lists ActionItems; tapping one reports it to the item
 * listener and closes the popup. The orientation is a LinearLayout orientation (1 lists the items
 * one under the other).
 */
public class ActionPopup {
    private Context context;
    private PopupWindow popupWindow;
    private LinearLayout container;
    /**
     * Stays 0 until setTextColorRes is called, and colour int 0 is fully transparent, so items
     * added before then show invisible text.
     */
    private int textColor;
    private int dividerColor;
    private boolean dividerEnabled;
    private OnItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    public ActionPopup(Context context, int orientation) {
        this.context = context;
        container = new LinearLayout(context);
        container.setOrientation(orientation);
        // The window wraps its content, and the final true makes it focusable, so it receives key
        // and touch focus while shown.
        popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Forwarded only when a listener is set; the window closes either way, including
                // after an item tap.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Background colour of the popup.
     */
    public void setColor(int color) {
        container.setBackgroundColor(color);
    }

    /**
     * Colour resource for the item texts; applies to items added afterwards.
     */
    public void setTextColorRes(int colorRes) {
        textColor = ContextCompat.getColor(context, colorRes);
    }

    public void setDividerColor(int color) {
        dividerColor = color;
    }

    /**
     * Draws a line between items added afterwards.
     */
    public void setDividerEnabled(boolean enabled) {
        dividerEnabled = enabled;
    }

    public void addActionItems(ActionItem... items) {
        // The padding is 12 density-independent pixels converted to pixels, so at density 2.0 it
        // is 24 pixels on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (final ActionItem item : items) {
            // Dividers go only between entries, so three items leave the container holding item,
            // divider, item, divider, item. A later call on a non-empty container also adds a
            // divider before its own first item.
            if (dividerEnabled && container.getChildCount() > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(dividerColor);
                // A vertical list gets a full-width line one pixel high, and a horizontal one gets
                // a full-height line one pixel wide.
                if (container.getOrientation() == LinearLayout.VERTICAL) {
                    container.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                } else {
                    container.addView(divider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            TextView itemView = new TextView(context);
            itemView.setText(item.getTitle());
            itemView.setTextColor(textColor);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(item);
                    }
                    // Dismissing after the item listener runs also fires the dismiss listener, so
                    // a tap reports both events in that order.
                    popupWindow.dismiss();
                }
            });
            container.addView(itemView);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void show(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public interface OnItemClickListener {
        void onItemClick(ActionItem item);
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
