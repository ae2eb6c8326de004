/*
 * Lays out settings entries as RecyclerView grid cells, where each TransferOption gives a title
 * and an integer type that picks the icon and the activity to open. onCreateViewHolder sets each
 * cell's width to a third of the parent's measured width minus a padding dimension.
 * onBindViewHolder builds the target Intent and attaches a debounced listener that starts it. The
 * click handler casts the context to SettingsActivity to set the slide transition, so the adapter
 * must be built with that activity as its context, or the cast throws ClassCastException.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.HomeActivity;
import com.selrifen.wallet_new_theme.views.PasswordChangeActivity;
import com.selrifen.wallet_new_theme.views.SettingsActivity;
import com.selrifen.wallet_new_theme.views.SettingsNotificationActivity;
import com.selrifen.wallet_new_theme.views.SettingsProfileActivity;
import com.selrifen.wallet_new_theme.views.SettingsSpecialEffectActivity;
import com.selrifen.wallet_new_theme.views.SettingsTimeOutActivity;

import app.util.PreferenceStore;
import app.model.TransferOption;

import java.util.ArrayList;
import java.util.List;

public class SettingsGridAdapter extends RecyclerView.Adapter<SettingsGridAdapter.GridViewHolder> {

    private Context context;
    private List<TransferOption> items;
    private LayoutInflater inflater;

    public SettingsGridAdapter(Context context, ArrayList<TransferOption> parameters) {
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = parameters;
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        final TransferOption option = items.get(position);
        final Intent action;

        // Both views are made visible first, because a recycled holder may come from a type -1
        // cell that hid them.
        holder.cardImage.setVisibility(View.VISIBLE);
        holder.cardText.setVisibility(View.VISIBLE);
        final PreferenceStore prefs = new PreferenceStore(context);

        holder.cardText.setText(option.getTitle());

        // Type -1 is a blank filler cell, and 1 to 6 each map to one activity and icon. Any other
        // value leaves action null, so tapping that cell does nothing.
        switch (option.getType()) {
            case -1:
                // Placeholder cell: hide icon and label
                holder.cardImage.setVisibility(View.GONE);
                holder.cardText.setVisibility(View.GONE);
                action = null;
                break;
            case 1:
                action = new Intent(context, SettingsProfileActivity.class);
                holder.cardImage.setImageResource(R.drawable.settings_profile);
                break;
            case 2:
                action = new Intent(context, PasswordChangeActivity.class);
                holder.cardImage.setImageResource(R.drawable.settings_pin_change);
                break;
            case 5:
                action = new Intent(context, SettingsSpecialEffectActivity.class);
                holder.cardImage.setImageResource(R.drawable.settings_effects);
                break;
            case 4:
                action = new Intent(context, SettingsTimeOutActivity.class);
                holder.cardImage.setImageResource(R.drawable.settings_logout);
                break;
            case 6:
                action = new Intent(context, HomeActivity.class);
                holder.cardImage.setImageResource(R.drawable.settings_voice);
                break;
            case 3:
                action = new Intent(context, SettingsNotificationActivity.class);
                holder.cardImage.setImageResource(R.drawable.settings_notification);
                break;
            default:
                action = null;
                break;
        }
        // Each bind replaces the previous listener, so the click always uses this position's
        // option and intent. The default 1000 ms debounce means a quick double tap starts the
        // activity only once.
        holder.cardView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (action == null) {
                    return;
                }
                // Only type 6 writes the ISFIRSTTIMEINSTRUCTION flag as true, and it does so
                // before HomeActivity is started.
                if (option.getType() == 6) {
                    prefs.putBoolean("ISFIRSTTIMEINSTRUCTION", true);
                }
                context.startActivity(action);
                ((SettingsActivity) context)
                        .overridePendingTransition(R.anim.pull_in_right,
                                R.anim.push_out_left);
            }
        });
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.view_grid_item, parent, false);
        // For example, a parent measured at 1080 px with a 24 px padding dimension gives 1080 / 3
        // - 24 = 336 px; integer division drops any remainder.
        int width = (parent.getMeasuredWidth() / 3) - context.getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        GridViewHolder holder = new GridViewHolder(itemView, width);

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class GridViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        TextView cardText;
        ImageView cardImage;

        public GridViewHolder(View itemView, int width) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card);
            this.cardText = itemView.findViewById(R.id.tvCard);
            this.cardImage = itemView.findViewById(R.id.ivCard);
            // The width is written into the card view's existing layout params before the row is
            // attached, so the first layout pass already uses it.
            this.cardView.getLayoutParams().width = width;
        }
    }
}
