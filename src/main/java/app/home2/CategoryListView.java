/*
 * Shows a category as a title over a vertical list of its products. bind sets the title, attaches
 * a HomeGridAdapter in list mode under a linear layout manager, and fills it with every product in
 * data order. A tap opens the tapped product through MenuNavigator.
 */
package app.home2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.HomeBuilder;
import app.home.HomeGridAdapter;
import app.link.Product;
import app.util.MenuNavigator;

import belanja.kuota.id.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of products, one row each (icon and name).
 */
public class CategoryListView {
    public final HomeBuilder host;
    public final CategoryListData data;
    public final View view;

    public static class CategoryListData {
        public String title;
        public List<Product> products = new ArrayList<>();
    }

    public CategoryListView(HomeBuilder host, CategoryListData data) {
        this.host = host;
        this.data = data;
        // The view is inflated without a parent and stays empty until bind runs.
        view = View.inflate(host.activity, R.layout.main_content_category, null);
    }

    public CategoryListView bind() {
        ((TextView) view.findViewById(R.id.title)).setText(data.title);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(host.activity));
        // "list" selects the row layout; any value other than "grid" would select it too.
        HomeGridAdapter adapter = new HomeGridAdapter("list", 1, host.dataManager.isDarkMode());
        adapter.setOnProductClick((position, product) -> MenuNavigator.open(host.activity, false, product));
        recyclerView.setAdapter(adapter);
        // The adapter is attached before the products are added, so each addProduct notifies a
        // live RecyclerView.
        for (Product product : data.products) {
            adapter.addProduct(product);
        }
        return this;
    }
}
