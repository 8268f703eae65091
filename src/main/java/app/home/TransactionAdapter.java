/*
 * Binds TransactionItem records to transaction_item rows. Each row looks its product up in the app
 * session by the item's product id to get a display name and image. Items are appended one at a
 * time with addItem, and the image setting is fixed when the adapter is built. A tap passes the
 * view, the row's current position and the bound item.
 */
package app.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.link.AppSession;
import app.link.Product;
import app.link.TransactionItem;

import belanja.kuota.id.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of the transaction list: product, number, date, price and status. The product image is
 * shown only when enabled and the product is known.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    public interface OnTransactionClickListener {
        void onTransactionClick(View view, int position, TransactionItem item);
    }

    /**
     * Final, so switching images on or off needs a new adapter.
     */
    private final boolean showProductImage;
    private final ArrayList<TransactionItem> items = new ArrayList<>();
    private OnTransactionClickListener listener;

    public TransactionAdapter(boolean showProductImage) {
        this.showProductImage = showProductImage;
    }

    public void addItem(TransactionItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void setItemClickListener(OnTransactionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransactionItem item = items.get(position);
        AppSession session = AppSession.getInstance(holder.itemView.getContext());
        Product product = session.getProductByKey(item.getProductId());
        // When the session can't resolve the id, the raw product id is shown as the title in place
        // of a name.
        holder.title.setText(product != null ? product.getName() : item.getProductId());
        holder.phone.setText(item.getPhone());
        holder.date.setText(item.getDate());
        holder.price.setText(item.getPrice());
        holder.status.setText(item.getStatus());
        // Both branches set visibility so a recycled row never keeps an icon from a previous
        // transaction. The product's image url goes through the session's getImageUrl before
        // loading.
        if (showProductImage && product != null) {
            holder.icon.setVisibility(View.VISIBLE);
            Picasso.get().load(session.getImageUrl(product.getImageUrl())).into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            // item is captured at bind time, while the position is read at tap time.
            if (listener != null) listener.onTransactionClick(v, holder.getAdapterPosition(), item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, phone, date, price, status;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            phone = view.findViewById(R.id.phone);
            date = view.findViewById(R.id.date);
            price = view.findViewById(R.id.price);
            status = view.findViewById(R.id.status);
        }
    }
}
