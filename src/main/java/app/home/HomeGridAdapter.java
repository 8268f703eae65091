/*
 * Binds Product entries to icon-and-name cells, choosing the cell layout from the layout string
 * given at construction. Products are appended one at a time with addProduct, and each insert is
 * notified on its own. A tap hands the listener the tapped product together with its current
 * position.
 */
package app.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.link.Product;

import belanja.kuota.id.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Product (provider) icons with their names, as grid cells ("grid") or as list rows (any other
 * layout). The grid's columns come from the caller's layout manager.
 */
public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.ViewHolder> {
    /**
     * Fixed at construction, so one adapter never mixes grid cells and list rows.
     */
    private final String layout;
    private final ArrayList<Product> products = new ArrayList<>();
    private OnProductClickListener onProductClick;

    public interface OnProductClickListener {
        void onProductClick(int position, Product product);
    }

    public HomeGridAdapter(String layout, int spanCount, boolean darkMode) {
        this.layout = layout;
    }

    public void setOnProductClick(OnProductClickListener onProductClick) {
        this.onProductClick = onProductClick;
    }

    public void addProduct(Product product) {
        products.add(product);
        notifyItemInserted(products.size() - 1);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the exact string "grid" picks the grid cell; "list", "" or any other value picks
        // the list row. viewType is not consulted, so all rows share one layout.
        int row = layout.equals("grid") ? R.layout.home_grid_item : R.layout.home_list_item;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = products.get(position);
        holder.name.setText(product.getName());
        // A null or empty url shows the default image without making a request, and a url that
        // fails to load shows the broken image. Setting an image in both branches keeps a recycled
        // cell from showing a previous product's icon.
        if (product.getImageUrl() != null && !product.getImageUrl().isEmpty()) {
            Picasso.get().load(product.getImageUrl()).error(R.drawable.image_broken).into(holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.image_default);
        }
        holder.itemView.setOnClickListener(v -> {
            if (onProductClick != null) {
                // The position is read at tap time, so it matches the current list even after
                // later inserts.
                int at = holder.getAdapterPosition();
                onProductClick.onProductClick(at, products.get(at));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
        }
    }
}
