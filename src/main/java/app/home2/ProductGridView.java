/*
 * Builds a titled two-column grid from a ProductGridData and wires up its taps. The constructor
 * inflates the layout once, and bind then fills the title, attaches a two-span GridLayoutManager
 * and a ProductAdapter, and copies data.products into the adapter in list order. A card tap starts
 * ProductDetailsActivity with the tapped voucher under "productModel". The info action shows a
 * PageTypes dialog for that voucher, with host.actionListener as its callback. Until bind runs,
 * view holds only the empty inflated layout.
 */
package app.home2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.HomeBuilder;
import app.home.ProductAdapter;
import app.link.VoucherParser;

import belanja.kuota.id.R;

import com.w38s.ProductDetailsActivity;

import dialogs.PageTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled two-column grid of vouchers already at hand. A tap opens the details, the buy button
 * the order form with the builder's callback.
 */
public class ProductGridView {
    public final HomeBuilder host;
    public final ProductGridData data;
    public final View view;

    public static class ProductGridData {
        public String title;
        public List<VoucherParser> products = new ArrayList<>();
    }

    public ProductGridView(HomeBuilder host, ProductGridData data) {
        this.host = host;
        this.data = data;
        // The layout is inflated with a null root, so the caller has to add view to a parent
        // itself.
        view = View.inflate(host.activity, R.layout.main_content_category, null);
    }

    public ProductGridView bind() {
        ((TextView) view.findViewById(R.id.title)).setText(data.title);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(host.activity, 2));
        ProductAdapter adapter = new ProductAdapter(host.activity);
        adapter.setListener(new ProductAdapter.OnProductActionListener() {
            @Override
            public void onProductClick(int position) {
                Intent intent = new Intent(host.activity, ProductDetailsActivity.class);
                // The position comes from the adapter, so getProduct reads the adapter's own list,
                // which holds data.products in the same order.
                intent.putExtra("productModel", adapter.getProduct(position));
                host.activity.startActivity(intent);
            }

            @Override
            public void onProductInfoClick(int position) {
                PageTypes pageTypes = new PageTypes(host.activity);
                pageTypes.setProduct(adapter.getProduct(position));
                pageTypes.setCallback(host.actionListener);
                pageTypes.show();
            }
        });
        recyclerView.setAdapter(adapter);
        // Items are added after setAdapter. An empty products list leaves the grid empty, but the
        // title is still set.
        for (VoucherParser product : data.products) {
            adapter.addItem(product);
        }
        // Returns this so that building and binding can chain, as in new ProductGridView(host,
        // data).bind().view.
        return this;
    }
}
