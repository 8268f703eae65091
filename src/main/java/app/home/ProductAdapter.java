/*
 * Reuses the shared voucher binding with the product_list_vertical row. setListener wraps an
 * OnProductActionListener in a BaseItemClickListener. A row tap goes to onProductClick, and a
 * buy-button tap goes to onProductInfoClick.
 */
package app.home;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.link.VoucherParser;

import belanja.kuota.id.R;

/**
 * The vertical voucher list of a product section; the buy button reports onProductInfoClick.
 */
public class ProductAdapter extends BaseProductAdapter {

    public interface OnProductActionListener {
        void onProductClick(int position);

        void onProductInfoClick(int position);
    }

    public ProductAdapter(Activity activity) {
        super(activity);
    }

    public void setListener(OnProductActionListener listener) {
        // Each call replaces any earlier listener. The listener passed here must be non-null,
        // because taps call it without a check.
        setItemClickListener(new BaseItemClickListener() {
            @Override
            public void onProductClick(int position) {
                listener.onProductClick(position);
            }

            @Override
            public void onBuyClick(int position) {
                listener.onProductInfoClick(position);
            }
        });
    }

    public void addItem(VoucherParser product) {
        // Only forwards to addProduct, so the insert is notified by the base class.
        addProduct(product);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This row must contain the image, name, price and buy ids that BaseViewHolder looks up.
        return new BaseViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_vertical, parent, false)
        );
    }
}
