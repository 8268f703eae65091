/*
 * Keeps purchase records in the order they arrive and binds each one to a product_transaction_item
 * row that shows name, a contact line and date. Rows are added one at a time through addItem,
 * which appends the record and notifies only the inserted position.
 */
package adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import belanja.kuota.id.R;

import java.util.ArrayList;
import java.util.List;

import models.TransactionItem;

/**
 * Rows of the product's buyers sheet; pages are appended with addItem.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {
    private final List<TransactionItem> items = new ArrayList<>();

    public void addItem(TransactionItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_transaction_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransactionItem item = items.get(position);
        holder.name.setText(item.getName());
        // The user's own purchase is shown in bold.
        holder.name.setTypeface(null, item.isUser() ? Typeface.BOLD : Typeface.NORMAL);
        // Phone and customer id are joined with " / " only when an id exists, so phone 0812 with
        // id 77 shows "0812 / 77" and an empty id shows just the phone. getCustomerId must not
        // return null, because isEmpty is called on it directly.
        holder.phone.setText(item.getCustomerId().isEmpty() ? item.getPhone() : item.getPhone() + " / " + item.getCustomerId());
        holder.date.setText(item.getDate());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView phone;
        final TextView date;

        /**
         * The three text views are found once per inflated row, so binding only sets text.
         */
        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            phone = view.findViewById(R.id.phone);
            date = view.findViewById(R.id.date);
        }
    }
}
