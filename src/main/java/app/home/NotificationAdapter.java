/*
 * Holds notifications in order and binds each one to a row with icon, title, date and message,
 * styled by its read flag. Callers append with addItem, wipe the list with clearItems, read
 * entries with getItem and replace one entry with updateItem. updateItem suits marking a
 * notification read, and it rebinds only that row. A tap passes the clicked view and the row's
 * position at tap time.
 */
package app.home;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.link.NotificationItem;

import belanja.kuota.id.R;

import java.util.ArrayList;

/**
 * Rows of the notification list. Unread notifications show a bold title and a full-strength icon,
 * read ones a plain title and a faded icon.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final ArrayList<NotificationItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void addItem(NotificationItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void clearItems() {
        items.clear();
        // Every row is gone, so there are no positions left to notify one by one and a full
        // data-set change is reported instead.
        notifyDataSetChanged();
    }

    public NotificationItem getItem(int position) {
        return items.get(position);
    }

    public void updateItem(NotificationItem item, int position) {
        // position must already exist. set replaces rather than inserts, so the count stays the
        // same and only that row is rebound.
        items.set(position, item);
        notifyItemChanged(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NotificationItem item = items.get(position);
        boolean read = item.isAlreadyRead();
        holder.title.setText(item.getTitle());
        // Typeface and alpha are set in both cases because recycled holders keep the previous
        // row's style. If a read row left alpha at 0.4, an unread row bound to the same holder
        // resets it to 1.
        holder.title.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
        holder.icon.setAlpha(read ? 0.4f : 1f);
        holder.date.setText(item.getDate());
        holder.message.setText(item.getMessage());
        holder.itemView.setOnClickListener(v -> {
            // The listener is checked at tap time, so one set after binding still receives taps.
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView date;
        final TextView message;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            message = view.findViewById(R.id.message);
        }
    }
}
