/*
 * Builds one home category block from CategoryData: a card with an optional title, a divider, a
 * "more" link and a product grid. bind reads the ListOptions to set visibility, colours, the
 * column count and how many products go into the HomeGridAdapter at first. When products remain
 * hidden and show more is enabled, bind wires viewMore to append the rest and then hide itself.
 * The constructor only inflates the layout and finds the views, and nothing is filled in until
 * bind runs.
 */
package app.home2;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.HomeBuilder;
import app.home.HomeGridAdapter;
import app.link.Product;
import app.util.MenuNavigator;

import belanja.kuota.id.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled grid of products laid out by the data's ListOptions. A max visible count of 0 shows
 * every product; with show more on, a button reveals the products past that count.
 */
public class CategoryView {
    public final HomeBuilder host;
    public final CategoryData data;
    public final View view;
    private final MaterialCardView card;
    private final TextView title;
    private final TextView more;
    private final View divider;
    private final RecyclerView recyclerView;
    private final MaterialButton viewMore;

    public static class CategoryData {
        public String title;
        public More more = new More();
        public Product.ListOptions options = new Product.ListOptions();
        public List<Product> products = new ArrayList<>();

        public static class More {
            public String text, url;
        }
    }

    public CategoryView(HomeBuilder host, CategoryData data) {
        this.host = host;
        this.data = data;
        view = View.inflate(host.activity, R.layout.main_content_category, null);
        card = view.findViewById(R.id.materialCardView);
        title = view.findViewById(R.id.title);
        more = view.findViewById(R.id.more);
        divider = view.findViewById(R.id.divider);
        recyclerView = view.findViewById(R.id.recyclerView);
        viewMore = view.findViewById(R.id.viewMore);
    }

    public CategoryView bind() {
        Product.ListOptions options = data.options;
        title.setText(data.title);
        title.setVisibility(options.isShowTitle() ? View.VISIBLE : View.GONE);
        divider.setVisibility(options.isShowDivider() ? View.VISIBLE : View.GONE);
        // Custom colours apply only outside dark mode.
        if (!host.dataManager.isDarkMode()) {
            // Each colour is applied only when set, and it is parsed as a colour string such as
            // "#RRGGBB".
            if (options.getBackgroundColor() != null) card.setCardBackgroundColor(Color.parseColor(options.getBackgroundColor()));
            if (options.getTitleColor() != null) title.setTextColor(Color.parseColor(options.getTitleColor()));
        }
        // data.more starts as a new More, so the link is shown unless a caller sets more to null.
        if (data.more != null) {
            more.setText(data.more.text);
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(v -> host.dataManager.handleUrl(data.more.url));
        }

        // The span count from the options sets the grid's column count.
        recyclerView.setLayoutManager(new GridLayoutManager(host.activity, options.getSpanCount()));
        HomeGridAdapter adapter = new HomeGridAdapter("grid", options.getSpanCount(), host.dataManager.isDarkMode());
        adapter.setOnProductClick((position, product) -> MenuNavigator.open(host.activity, false, product));
        recyclerView.setAdapter(adapter);
        // With 10 products, a max visible of 0 shows all 10, a max of 4 shows 4, and a max of 20
        // is clamped to 10.
        int visible = options.getMaxVisible() == 0 ? data.products.size() : Math.min(options.getMaxVisible(), data.products.size());
        for (int i = 0; i < visible; i++) {
            adapter.addProduct(data.products.get(i));
        }
        if (options.isShowMore() && visible < data.products.size()) {
            // The button appears only when something is hidden, such as 4 shown of 10. {NAME} in
            // the view_more string is replaced by the lower-cased title.
            viewMore.setText(host.activity.getString(R.string.view_more).replace("{NAME}", data.title.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(v -> {
                // Appends indexes visible through size minus one, which are the products left out
                // at bind. The button is then hidden so they can't be added twice.
                for (int i = visible; i < data.products.size(); i++) {
                    adapter.addProduct(data.products.get(i));
                }
                viewMore.setVisibility(View.GONE);
            });
        }
        return this;
    }
}
