/*
 * Gives the voucher rows one shared binding: each VoucherParser shows its name and price, shows
 * its provider's image when images are enabled, and forwards row taps and buy taps to one
 * BaseItemClickListener. Subclasses only create the view holder. That holder must be a
 * BaseViewHolder, because binding casts to it. The image switch starts from the app session's
 * setting and can be changed later, which rebinds every row.
 */
package app.home;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.link.AppSession;
import app.link.Product;
import app.link.VoucherParser;

import belanja.kuota.id.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Voucher list shared by the home product rows: name, price, the provider's image and a buy
 * button. Subclasses inflate the row; its views are looked up by BaseViewHolder.
 */
public abstract class BaseProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Activity activity;
    private final ArrayList<VoucherParser> products = new ArrayList<>();
    private BaseItemClickListener listener;
    /**
     * Whether rows may show the provider image. It is read from AppSession at construction and
     * changed only by setShowImage.
     */
    private boolean showImage;

    public interface BaseItemClickListener {
        void onProductClick(int position);

        void onBuyClick(int position);
    }

    public BaseProductAdapter(Activity activity) {
        this.activity = activity;
        this.showImage = AppSession.getInstance(activity).shouldShowProductImage();
    }

    public void setItemClickListener(BaseItemClickListener listener) {
        this.listener = listener;
    }

    public BaseItemClickListener getListener() {
        return listener;
    }

    public VoucherParser getProduct(int position) {
        return products.get(position);
    }

    public void addProduct(VoucherParser product) {
        products.add(product);
        notifyItemInserted(products.size() - 1);
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
        // Every visible row depends on this flag, so the whole data set is rebound instead of a
        // single row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder row = (BaseViewHolder) holder;
        VoucherParser product = products.get(position);
        row.name.setText(product.getName());
        row.price.setText(product.getPrice());
        // The image is the provider's, found by the voucher's product id.
        Product provider = AppSession.getInstance(activity).getProductByKey(product.getProductId());
        // The image shows only when all of these hold: images are enabled, the provider is found,
        // and its image url is non-empty. Otherwise the view goes GONE, so the row collapses
        // instead of keeping an empty slot. Both branches set visibility because a recycled holder
        // keeps whatever state the previous row left.
        if (showImage && provider != null && provider.getImageUrl() != null && !provider.getImageUrl().isEmpty()) {
            Picasso.get().load(provider.getImageUrl()).placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(row.image);
            row.image.setVisibility(View.VISIBLE);
        } else {
            row.image.setVisibility(View.GONE);
        }
        // Both listeners read the holder's adapter position at tap time instead of capturing
        // position, so rows shifted by later inserts still report their current index. While no
        // listener is set, taps do nothing.
        row.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onProductClick(holder.getAdapterPosition());
        });
        row.buy.setOnClickListener(v -> {
            if (listener != null) listener.onBuyClick(holder.getAdapterPosition());
        });
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name, price;
        final View buy;

        /**
         * The ids image, name, price and buy must all exist in every layout a subclass inflates.
         */
        public BaseViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            buy = view.findViewById(R.id.buy);
        }
    }
}
