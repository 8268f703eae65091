/*
 * Binds MenuModel entries to one shared menu_item row whose LinearLayout is reshaped at bind time.
 * List mode makes it horizontal and centred vertically; grid mode makes it vertical and centred
 * horizontally. setListView flips the mode and rebinds all rows. A tap hands the listener the
 * bound MenuModel itself rather than a position.
 */
package app.home;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.link.AppSession;
import app.link.MenuModel;
import app.link.MenuOptions;

import belanja.kuota.id.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Menu items as list rows (icon beside the title) or grid cells (icon above the title).
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(MenuModel model);
    }

    /**
     * Untyped list. Every element must be a MenuModel, since binding casts it.
     */
    private final ArrayList models;
    private boolean listView;
    private OnItemClickListener listener;

    /** The grid's column count comes from options through the fragment's layout manager. */
    public MenuAdapter(ArrayList models, boolean listView, MenuOptions options) {
        this.models = models;
        this.listView = listView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setListView(boolean listView) {
        this.listView = listView;
        // Every row's orientation and gravity depend on this flag, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuModel model = (MenuModel) models.get(position);
        // The row's root view must be a LinearLayout for this cast and for the orientation switch.
        LinearLayout layout = (LinearLayout) holder.itemView;
        layout.setOrientation(listView ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layout.setGravity(listView ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        holder.title.setText(model.getTitle());
        // The icon value is passed through the session's getImageUrl before loading. The
        // placeholder covers the wait and the broken image covers a failed load.
        Picasso.get().load(AppSession.getInstance(layout.getContext()).getImageUrl(model.getIcon()))
                .placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(holder.icon);
        // The lambda captures model, so a tap reports the item bound at that moment rather than
        // looking one up by position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(model);
        });
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
        }
    }
}
