/*
 * Builds one home-screen product section: the constructor inflates the vertical product layout and
 * finds its views, and bind() must then be called to fill them from ProductSectionData. bind()
 * sets up the adapter and its two click routes, an optional image toggle and a view-more button.
 * It then posts one request for up to ten voucher ids. A good response fills the adapter; any
 * failure stops the shimmer and hides the whole section.
 */
package app.home2;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.PageTypes;
import app.home.HomeBuilder;
import app.home.ProductAdapter;
import app.link.VoucherParser;
import utils.ApiClient;
import app.util.MessageBar;
import belanja.kuota.id.R;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSectionView {
    private final TextView title;
    private final RecyclerView recyclerView;
    private final ShimmerFrameLayout shimmer;
    private final ImageButton showHide;
    private final MaterialButton viewMore;
    public final HomeBuilder host;
    public final View view;
    public final ProductSectionData data;

    public ProductSectionView(HomeBuilder host, ProductSectionData data) {
        this.host = host;
        this.data = data;
        view = View.inflate(host.activity, R.layout.main_content_product_vertical, null);
        title = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.recyclerView);
        shimmer = view.findViewById(R.id.shimmer);
        showHide = view.findViewById(R.id.showHideImage);
        viewMore = view.findViewById(R.id.viewMore);
    }

    /**
     * Returns this so construction and binding can be chained. The list stays empty until the post
     * below answers, because items are only added in its success callback.
     */
    public ProductSectionView bind() {
        final ApiClient client = new ApiClient(host.activity);

        // Product Section
        title.setText(data.title);
        // The layout manager follows the saved show-image preference, so the first layout matches
        // the choice kept from earlier toggles.
        recyclerView.setLayoutManager(host.dataManager.getProductLayoutManager(host.dataManager.shouldShowProductImage()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final ProductAdapter adapter = new ProductAdapter(host.activity);
        adapter.setListener(new ProductAdapter.OnProductActionListener() {
            @Override
            public void onProductClick(int position) {
                Intent intent = new Intent(host.activity, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getProduct(position));
                host.activity.startActivity(intent);
            }

            @Override
            public void onProductInfoClick(int position) {
                PageTypes pageTypes = new PageTypes(host.activity);
                pageTypes.setProduct(adapter.getProduct(position));
                // The home screen knows no phone number or customer id, so both are cleared before
                // the page is shown.
                pageTypes.setPhoneNumber(null);
                pageTypes.setCustomerId(null);
                // The info page is shown only when a page callback was supplied.
                if (data.pageCallback != null) {
                    pageTypes.setCallback(data.pageCallback);
                    pageTypes.show();
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // Show images button
        if (host.dataManager.shouldShowProductImageButton()) {
            // The toggle reads the saved preference at click time, stores its opposite, swaps the
            // layout manager and tells the adapter, so all three stay in step. For example, with
            // images shown it saves false, applies the image-less layout and shows the
            // image_hidden message.
            showHide.setOnClickListener(v -> {
                if (host.dataManager.shouldShowProductImage()) {
                    host.dataManager.saveShowProductImage(false);
                    recyclerView.setLayoutManager(host.dataManager.getProductLayoutManager(false));
                    adapter.setShowImage(false);
                    MessageBar.make(host.activity, host.activity.getString(R.string.image_hidden),
                            Toast.LENGTH_SHORT, MessageBar.TYPE_DEFAULT).show();
                } else {
                    host.dataManager.saveShowProductImage(true);
                    recyclerView.setLayoutManager(host.dataManager.getProductLayoutManager(true));
                    adapter.setShowImage(true);
                    MessageBar.make(host.activity, host.activity.getString(R.string.image_showing),
                            Toast.LENGTH_SHORT, MessageBar.TYPE_DEFAULT).show();
                }
            });
        } else {
            showHide.setVisibility(View.GONE);
        }

        // A comma is written before each id, so products 5, 7 and 9 give ",5,7,9". With no
        // products the parameter is the empty string.
        final StringBuilder skus = new StringBuilder();

        // Only the first 10 products are requested here
        for (int i = 0; i < data.products.size(); i++) {
            if (i < 10) {
                skus.append(",").append(data.products.get(i));
            }
        }
        // With 12 products, only the first ten go into the request. This button then opens the
        // choices screen with the title and the string form of the whole list of 12.
        if (data.products.size() > 10) {
            viewMore.setText(host.activity.getString(R.string.view_more)
                    .replace("{NAME}", data.title.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(v -> {
                Intent intent = new Intent(host.activity, ProductChoicesActivity.class);
                intent.putExtra("title", data.title);
                intent.putExtra("product", data.products.toString());
                host.activity.startActivity(intent);
            });
        }
        // The base parameters come from dataManager. The ids go under the vouchers_by_id request
        // key, and the response answers under an object of the same name.
        Map params = host.dataManager.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", skus.toString());

        client.post(host.dataManager.buildApiUrl("get"), params,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        // Inside this callback, data is the response body and hides the section's
                        // data field. The list is revealed and the shimmer stopped before parsing,
                        // so a later parse failure hides the whole section instead of leaving the
                        // shimmer running.
                        recyclerView.setVisibility(View.VISIBLE);
                        shimmer.stopShimmer();
                        shimmer.setVisibility(View.GONE);
                        try {
                            JSONObject json = new JSONObject(data);
                            // Both the top-level success flag and the vouchers_by_id success flag
                            // must be true; either one false hides the section.
                            if (json.getBoolean("success")) {
                                if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                                    JSONArray results = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                                    Map<String, String> descriptions = new HashMap<>();
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject object = results.getJSONObject(i);

                                        if (object.has("description")) {
                                            // Descriptions are keyed by the voucher id as a
                                            // string. A result without a description still becomes
                                            // an item but adds no entry.
                                            descriptions.put(String.valueOf(object.getInt("id")),
                                                    object.getString("description"));
                                        }
                                        VoucherParser voucher = VoucherParser.fromJson(host.activity, object);
                                        adapter.addItem(voucher);
                                    }
                                    if (!descriptions.isEmpty()) {
                                        // The map is only saved when at least one description
                                        // arrived, so a response with none leaves stored
                                        // descriptions untouched.
                                        host.dataManager.saveVouchersDescription(descriptions);
                                    }
                                } else {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        } catch (JSONException ignored) {
                            // A missing key or wrong type anywhere in the response ends here and
                            // hides the section. Items added before the failure stay in the
                            // adapter but are not visible.
                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        shimmer.stopShimmer();
                        // On a request error the shimmer stops and the whole section is hidden, so
                        // no empty list is shown.
                        view.setVisibility(View.GONE);
                    }
                });
        return this;
    }

    public static class ProductSectionData {
        /**
         * Holds product ids. Only each element's string form is used, both in the request and in
         * the view-more extra.
         */
        public List products = new ArrayList<>();
        public String title;
        public PageTypes.PageCallback pageCallback;
    }
}
