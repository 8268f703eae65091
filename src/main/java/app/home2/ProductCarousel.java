/*
 * Shows a titled horizontal strip of up to ten vouchers fetched by id, with a shimmer placeholder
 * until the server answers. bind() sets up the RecyclerView and HorizontalProductAdapter and
 * registers two one-shot layout listeners that measure item widths for list and grid layouts. It
 * also connects item taps to the details, choices and buy screens, then posts the id list to the
 * API. VoucherCallback takes the response, swaps the shimmer for the list, adds each parsed
 * voucher to the adapter and saves descriptions, or hides the whole view when the call fails or
 * reports no success. cardWidth and listItemWidth are shared by the layout listeners and the image
 * toggle button.
 */
package app.home2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belanja.kuota.id.R;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dialogs.PageTypes;

import utils.ApiClient;
import app.util.MessageBar;

import app.home.HomeBuilder;
import app.home.HorizontalProductAdapter;
import app.link.VoucherParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;

public class ProductCarousel {

    /**
     * Input for one carousel: the string form of each entry in products goes into the request,
     * title labels the strip and is passed to the choices screen, and pageCallback must be set for
     * the buy dialog to show.
     */
    public static class CarouselModel {
        public List products = new ArrayList<>();
        public String title;
        public PageTypes.PageCallback pageCallback;
    }

    final ShimmerFrameLayout shimmerLayout;
    final RecyclerView recyclerView;
    private final FrameLayout container;
    public final View view;
    public final HomeBuilder screen;
    public final CarouselModel carousel;
    private final TextView titleView;
    private final ImageButton toggleButton;

    /**
     * Both stay 0 until the layout listeners in bind() measure them; the toggle button does
     * nothing until both are nonzero.
     */
    int cardWidth, listItemWidth;

    public ProductCarousel(HomeBuilder homeBuilder, CarouselModel carouselModel) {
        this.screen = homeBuilder;
        this.carousel = carouselModel;
        // ── Layout inflation ──────────────────────────────────────────────
        this.view = View.inflate(homeBuilder.activity, R.layout.main_content_product_horizontal, null);
        this.titleView = view.findViewById(R.id.title);
        this.toggleButton = view.findViewById(R.id.showHideImage);
        this.shimmerLayout = view.findViewById(R.id.shimmer);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.container = view.findViewById(R.id.frameLayout);
    }

    public ProductCarousel bind() {
        // Read once here, so the layout listeners compare this captured value with "grid", while
        // the toggle button reads the current setting again.
        String productLayout = screen.dataManager.getProductLayout();

        titleView.setText(carousel.title);

        recyclerView.setLayoutManager(new LinearLayoutManager(screen.activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        HorizontalProductAdapter adapter = new HorizontalProductAdapter(screen.activity);
        // The adapter is told the full product count, but the request below sends at most ten ids.
        adapter.setCount(carousel.products.size());
        adapter.setVisibleLimit(10);

        shimmerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (listItemWidth == 0) {
                    // Layout can run before the view has a size; returning here keeps the listener
                    // registered until a nonzero width arrives.
                    if (shimmerLayout.getWidth() == 0) return;
                    // List items take the shimmer width divided by 1.4; for example, a 1080 px
                    // shimmer gives 771 px, because the int cast drops the .43.
                    listItemWidth = (int) (shimmerLayout.getWidth() / 1.4);
                    // Removing the listener right after the first real measurement makes it a
                    // one-shot.
                    shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // In grid layout with images shown, the container listener supplies the item
                    // width, so here the list width is only kept for the toggle button.
                    if (productLayout.equals("grid") && screen.dataManager.shouldShowProductImage()) {
                        return;
                    }
                    // apply the list item width
                    adapter.setItemWidth(listItemWidth);
                    // Redraws only if items are already present; vouchers that arrive later are
                    // built with the width already set.
                    if (adapter.getItemCount() != 0) adapter.notifyDataSetChanged();
                } else {
                    // Reached only if listItemWidth was already nonzero, in which case the stored
                    // width is applied without measuring again.
                    shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (productLayout.equals("grid") && screen.dataManager.shouldShowProductImage()) {
                        return;
                    }
                    // apply the list item width
                    adapter.setItemWidth(listItemWidth);
                    if (adapter.getItemCount() != 0) adapter.notifyDataSetChanged();
                }


            }
        });

        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (cardWidth == 0) {
                    if (container.getWidth() == 0) return;
                    // Grid items take the container's full width.
                    cardWidth = container.getWidth();
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // In list layout this width is only kept for the toggle button.
                    if (!productLayout.equals("grid")) {
                        return;
                    }

                    if (screen.dataManager.shouldShowProductImage()) {
                        // apply the grid item width
                        adapter.setItemWidth(cardWidth);
                        if (adapter.getItemCount() != 0) adapter.notifyDataSetChanged();
                    }
                } else {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!productLayout.equals("grid")) {
                        return;
                    }
                    if (screen.dataManager.shouldShowProductImageButton()) {
                        // apply the grid item width
                        adapter.setItemWidth(cardWidth);
                        if (adapter.getItemCount() != 0) adapter.notifyDataSetChanged();
                    }
                }


            }
        });
        adapter.setItemClickListener(new HorizontalProductAdapter.OnItemClickListener() {
            @Override
            public void onProductClick(int position) {
                Intent detailsIntent = new Intent(screen.activity, ProductDetailsActivity.class);
                // The details screen receives the adapter's object at the tapped position, which
                // after loading is the parsed voucher.
                detailsIntent.putExtra("productModel", adapter.getProduct(position));
                screen.activity.startActivity(detailsIntent);
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(screen.activity, ProductChoicesActivity.class);
                intent.putExtra("title", carousel.title);
                // The choices screen gets the whole product list as its toString text, not the
                // tapped item, so position is not used here.
                intent.putExtra("product", carousel.products.toString());
                screen.activity.startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                PageTypes pageTypes = new PageTypes(screen.activity);
                pageTypes.setProduct(adapter.getProduct(position));
                pageTypes.setPhoneNumber(null);
                pageTypes.setCustomerId(null);
                // Without a page callback, the buy tap builds the dialog but never shows it.
                if (carousel.pageCallback != null) {
                    pageTypes.setCallback(carousel.pageCallback);
                    pageTypes.show();
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // When the image toggle option is off, the button is hidden and gets no listener.
        if (!screen.dataManager.shouldShowProductImageButton()) {
            toggleButton.setVisibility(View.GONE);
        } else {
            toggleButton.setOnClickListener(view -> {
                // Taps before both widths are measured are ignored, so no item is ever given width
                // 0.
                if (cardWidth != 0 && listItemWidth != 0) {
                    if (screen.dataManager.shouldShowProductImage()) {
                        screen.dataManager.saveShowProductImage(false);
                        // Hiding images always switches to the list width, whatever the layout
                        // setting.
                        adapter.setItemWidth(listItemWidth);
                        adapter.setShowImage(false);
                        Context context = screen.activity;
                        MessageBar.make(context, context.getString(R.string.image_hidden), Toast.LENGTH_SHORT, MessageBar.TYPE_DEFAULT).show();
                    } else {
                        screen.dataManager.saveShowProductImage(true);
                        // Showing images uses the full container width in grid layout and the list
                        // width otherwise.
                        if (screen.dataManager.getProductLayout().equals("grid"))
                            adapter.setItemWidth(cardWidth);
                        else adapter.setItemWidth(listItemWidth);
                        adapter.setShowImage(true);
                        Context context = screen.activity;
                        MessageBar.make(context, context.getString(R.string.image_showing), Toast.LENGTH_SHORT, MessageBar.TYPE_DEFAULT).show();
                    }
                }
            });
        }
        StringBuilder idsProduct = new StringBuilder();
        for (int i = 0; i < carousel.products.size(); i++) {

            // Only the first ten products are sent, and each id is prefixed with a comma, so ids 5
            // and 7 give ",5,7".
            if (i >= 10) continue;
            idsProduct.append(",").append(carousel.products.get(i));
        }

        Map params = screen.dataManager.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", idsProduct.toString());
        // The call completes later, so the adapter stays empty and the shimmer keeps running until
        // VoucherCallback is invoked.
        new ApiClient(screen.activity).post(screen.dataManager.buildApiUrl("get"), params, new VoucherCallback(this, adapter));

        return this;
    }

    static class VoucherCallback implements ApiClient.ApiCallback {

        /**
         * The owner is kept so the delayed runnable can reach its views and screen after bind()
         * has returned.
         */
        final ProductCarousel owner;
        final HorizontalProductAdapter adapter;

        VoucherCallback(ProductCarousel owner, HorizontalProductAdapter adapter) {
            this.owner = owner;

            this.adapter = adapter;
        }

        @Override
        public void onSuccess(String response) {
            // Results are applied 400 ms after the response, on a Handler tied to the current
            // thread's looper, so the shimmer stays up for at least that long.
            new Handler().postDelayed(() -> {
                owner.recyclerView.setVisibility(View.VISIBLE);
                owner.shimmerLayout.stopShimmer();
                owner.shimmerLayout.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // Both the top-level success flag and the vouchers_by_id success flag must be
                    // true. If either is false, or a missing key or wrong type throws
                    // JSONException, the whole carousel is hidden.
                    if (json.getBoolean("success")) {
                        if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray arr = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map voucherDesc = new HashMap<String, String>();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                if (item.has("description")) {
                                    // Descriptions are keyed by the id as text, so id 42 gives key
                                    // "42"; items without a description are still added to the
                                    // adapter.
                                    voucherDesc.put(String.valueOf(item.getInt("id")), item.getString("description"));
                                }
                                adapter.addProduct(VoucherParser.fromJson(owner.screen.activity, item));

                            }
                            // The map is saved only when at least one description was found.
                            if (!voucherDesc.isEmpty())
                                owner.screen.dataManager.saveVouchersDescription(voucherDesc);

                        } else owner.view.setVisibility(View.GONE);
                    } else owner.view.setVisibility(View.GONE);
                } catch (JSONException e) {
                    owner.view.setVisibility(View.GONE);
                }


            }, 400);
        }

        @Override
        public void onError(String error) {
            // On error the shimmer stops and the whole carousel is hidden, so no empty row is left
            // on screen.
            owner.shimmerLayout.stopShimmer();
            owner.view.setVisibility(View.GONE);
        }
    }
}
