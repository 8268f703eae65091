/*
 * Shows one voucher's details, filled either from a VoucherParser passed in the intent (bound at
 * once, then refreshed) or from an API fetch by id. fetchProductDetails adds shipping, carousel
 * images, sales and review counts and the description, and calls bindProductDetails only while no
 * model exists, so binding happens once. bindProductDetails wires the toolbar, a favorites toggle
 * backed by a local SQLite table, the buy button that opens a PageTypes form, and taps on the
 * counts that open bottom sheets with paged lists. Both sheets share the paging fields page,
 * loading, totalPages, progressBar and scrollView, which each show method resets before its first
 * request.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.ReviewAdapter;
import adapters.TransactionAdapter;

import belanja.kuota.id.R;

import app.link.Product;
import models.Review;
import models.TransactionItem;
import app.link.VoucherParser;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.carouselview.CarouselView;

import com.w38s.carouselview.enums.CarouselOffset;
import com.w38s.carouselview.enums.IndicatorAnimationType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import androidx.core.content.ContextCompat;
import com.google.android.material.color.MaterialColors;
import dialogs.MessageHelper;
import dialogs.PageTypes;
import utils.ApiClient;
import r8.FavoritesDbHelper;
import app.util.MessageBar;
import r8.NavigationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on ContactPickerActivity, whose setListener callback supplies a number that
 * setTextAndCursor writes into a PageTypes form field.
 */
public class ProductDetailsActivity extends ContactPickerActivity {

    /**
     * First page of either paged list; comparing page with it decides whether the full-sheet
     * progressLayout is hidden after a response.
     */
    private final int defaultPage = 1;
    /**
     * Current page of whichever sheet is open; reset to defaultPage by each show method and raised
     * by one per load-more.
     */
    int page;
    /**
     * Guards against overlapping page requests: set true before a request, set false again in both
     * the success and error callbacks.
     */
    boolean loading;
    /**
     * Page count reported by the server; it stays 0 until the first response arrives, so the page
     * < totalPages test blocks load-more before then.
     */
    int totalPages;
    int lastVisiblePosition;
    int totalItemCount;

    /**
     * Client for the paged review and transaction requests; fetchProductDetails creates its own
     * client instead.
     */
    ApiClient requestClient;
    ProgressBar progressBar;
    /**
     * Overlay of the open sheet that covers the list until the first page answers, whether it
     * succeeds or fails.
     */
    RelativeLayout progressLayout;

    /**
     * Most recently created sheet; the close button dismisses whatever this field holds.
     */
    BottomSheetDialog bottomSheet;
    RecyclerView recyclerView;
    NestedScrollView scrollView;

    TransactionAdapter transactionAdapter;
    ReviewAdapter reviewAdapter;

    /**
     * Counts come from the details response and stay 0 until then, so taps on the sold and review
     * rows do nothing before it arrives.
     */
    int soldCount = 0;
    int reviewCount = 0;

    WebView webView;
    /**
     * Display size in pixels; its width minus one is used as the height of the carousel header and
     * of each carousel image.
     */
    Point screenSize;
    CarouselView carouselView;

    /**
     * Optional intent extras handed to PageTypes so the purchase form can start prefilled.
     */
    String phoneNumber;
    String customerId;

    /**
     * Null until set from the intent extra or the first details response; fetchProductDetails
     * binds only while it is null.
     */
    VoucherParser productModel;

    /**
     * Looked up by the model's product id; when the lookup gives null, bindProductDetails leaves
     * the screen.
     */
    Product provider;

    /**
     * Mirrors whether a favorites row exists for this voucher id; the favorite button flips it
     * together with the table.
     */
    boolean isFavorite;

    /**
     * Posts a "get" request for the given id and reads a top-level success flag plus a nested
     * product_details success flag; either flag false shows the server message and goes back,
     * while a JSON parse error only shows its message and keeps the screen open.
     */
    private void fetchProductDetails(int productId) {
        Map<String, String> params = app.buildRequestParams();
        params.put("requests[product_details][id]", String.valueOf(productId));
        new ApiClient(this).post(app.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // Hidden before parsing so the spinner disappears on every outcome of the
                // response.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getJSONObject("product_details").getBoolean("success")) {
                            JSONObject productDetails = jsonObject.getJSONObject("product_details").getJSONObject("results");
                            // When the model came from the intent it is already bound, so this
                            // response only adds the extra details below.
                            if (productModel == null) {
                                productModel = VoucherParser.fromJson(context, productDetails);
                                bindProductDetails();
                            }
                            // The {CITY} placeholder in the string resource is replaced with the
                            // server's city, and the parent row is made visible only when a city
                            // is given.
                            if (!productDetails.getString("shipping_from").isEmpty()) {
                                TextView shippingAddressTextView = findViewById(R.id.shippingAddress);
                                shippingAddressTextView.setText(getString(R.string.shipping_from).replace("{CITY}", productDetails.getString("shipping_from")));
                                ((RelativeLayout) shippingAddressTextView.getParent()).setVisibility(View.VISIBLE);
                            }
                            JSONArray imagesArray = productDetails.getJSONArray("images");
                            // Requires both the image preference and at least one image; otherwise
                            // the carousel is left untouched.
                            if (app.shouldShowProductImage() && imagesArray.length() > 0) {
                                carouselView.setSize(imagesArray.length());
                                carouselView.setResource(R.layout.product_details_carousel_item);
                                carouselView.setAutoPlay(false);
                                carouselView.setScaleOnScroll(true);
                                carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
                                carouselView.setCarouselOffset(CarouselOffset.CENTER);
                                // Called for each carousel page; the image height is set to screen
                                // width minus one (1080 px wide gives 1079), and an unreadable
                                // array entry shows the broken-image drawable.
                                carouselView.setCarouselViewListener((view, position) -> {
                                    ImageView imageView = view.findViewById(R.id.imageView);
                                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                                    layoutParams.height = screenSize.x - 1;
                                    try {
                                        // Picasso shows the default drawable while loading and the
                                        // broken drawable if the load fails.
                                        RequestCreator requestCreator = Picasso.get().load(app.getImageUrl(imagesArray.getString(position)));
                                        requestCreator.placeholder(R.drawable.image_default);
                                        requestCreator.error(R.drawable.image_broken);
                                        requestCreator.into(imageView);
                                    } catch (JSONException ex) {
                                        imageView.setImageResource(R.drawable.image_broken);
                                    }
                                });
                                carouselView.show();
                                carouselView.setVisibility(View.VISIBLE);
                            }
                            // getInt throws JSONException when a field is missing, which skips
                            // every later step and lands in the catch below.
                            soldCount = productDetails.getInt("total_transactions");
                            reviewCount = productDetails.getInt("total_reviews");
                            ((TextView) findViewById(R.id.sold)).setText(String.valueOf(soldCount));
                            ((TextView) findViewById(R.id.review)).setText(String.valueOf(reviewCount));
                            // A non-empty description is stored through saveVouchersDescription
                            // keyed by the requested id, but rendered only while the layout is
                            // still GONE, so a cached description already shown by
                            // bindProductDetails is not loaded a second time.
                            if (!productDetails.getString("description").isEmpty()) {
                                Map<String, String> product = new HashMap<>();
                                product.put(String.valueOf(productId), productDetails.getString("description"));
                                app.saveVouchersDescription(product);
                                LinearLayout descriptionLayout = findViewById(R.id.description);
                                if (descriptionLayout.getVisibility() == View.GONE) {
                                    descriptionLayout.setVisibility(View.VISIBLE);
                                    app.loadHtmlContent(ProductDetailsActivity.this, webView, productDetails.getString("description"), navigationHelper);
                                }
                            }
                        } else {
                            MessageBar.make(context, jsonObject.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                            // Triggers the back callback registered in onCreate, which finishes
                            // the activity.
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    } else {
                        MessageBar.make(context, jsonObject.getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                } catch (JSONException e) {
                    MessageBar.make(context, e.getMessage(), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                // Network failure keeps the screen open with whatever was already bound.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                MessageBar.make(context, message, Toast.LENGTH_SHORT, MessageBar.ERROR).show();
            }
        });
    }

    /**
     * Fills the screen from productModel and wires its buttons; needs productModel set and webView
     * and navigationHelper prepared, which onCreate does before calling it from either path.
     */
    final void bindProductDetails() {
        provider = app.getProductByKey(productModel.getProductId());

        if (provider == null) {
            // Leaves the screen and stops binding, since the views below depend on the product
            // lookup.
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(productModel.getName());
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // A description stored by an earlier visit is shown at once, before the network response
        // comes back.
        String description = app.getVoucherDescription(productModel.getProductId(), productModel.getId());

        if (description != null && !description.isEmpty()) {
            LinearLayout descriptionLayout = findViewById(R.id.description);
            descriptionLayout.setVisibility(View.VISIBLE);
            app.loadHtmlContent(this, webView, description, navigationHelper);
        }

        // The helper is closed by try-with-resources; a row count above zero for this voucher_id
        // marks the voucher as a favorite.
        try (SQLiteOpenHelper dbHelper = new FavoritesDbHelper(ProductDetailsActivity.this)) {
            isFavorite = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "favorites", "voucher_id=" + productModel.getId(), null) != 0L;
        }
        ImageButton buttonFavorite = findViewById(R.id.buttonFavorite);
        // Only the favorite state swaps the icon here; a non-favorite keeps the drawable the
        // layout provides.
        if (isFavorite) {
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_primary_24dp));
        }
        // Each tap opens a fresh helper, flips isFavorite first, then deletes or inserts the row
        // with product, provider and voucher ids, updates the icon and shows a confirmation.
        buttonFavorite.setOnClickListener(v -> {
            try (SQLiteOpenHelper dbHelper = new FavoritesDbHelper(context)) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                if (isFavorite) {
                    isFavorite = false;
                    db.delete("favorites", "voucher_id=" + productModel.getId(), null);
                    buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_black_24dp));
                    MessageBar.make(v.getContext(), v.getContext().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, MessageBar.SUCCESS).show();
                } else {
                    isFavorite = true;
                    ContentValues values = new ContentValues();
                    values.put("product_id", productModel.getProductId());
                    values.put("provider_id", productModel.getProviderId());
                    values.put("voucher_id", productModel.getId());
                    db.insert("favorites", null, values);
                    buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_primary_24dp));
                    MessageBar.make(v.getContext(), v.getContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, MessageBar.SUCCESS).show();
                }
            }
        });

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // A transparent expanded title leaves the name visible only once the toolbar has
        // collapsed.
        collapsingToolbarLayout.setExpandedTitleColor(ProductDetailsActivity.this.getResources().getColor(android.R.color.transparent));
        collapsingToolbarLayout.setCollapsedTitleTypeface(getFontTypeface());
        collapsingToolbarLayout.setExpandedTitleTypeface(getFontTypeface());

        TextView productNameTextView = findViewById(R.id.productName);
        // Repeats the lookup already checked above; requireNonNull throws a NullPointerException
        // if it yields null.
        productNameTextView.setText(Objects.requireNonNull(app.getProductByKey(productModel.getProductId())).getName());
        ((RelativeLayout) productNameTextView.getParent()).setOnClickListener(v -> {
            Intent intent = app.newOrderIntent();
            intent.putExtra("product_id", productModel.getProductId());
            startActivity(intent);
        });
        ((TextView) findViewById(R.id.providerName)).setText(productModel.getProviderName());
        ((TextView) findViewById(R.id.voucher)).setText(productModel.getName());
        ((TextView) findViewById(R.id.price)).setText(productModel.getPrice());
        ((TextView) findViewById(R.id.paymentAmount)).setText(productModel.getPrice());
        // Weight is shown only when shipping is non-zero: under 1000 it stays in grams (999 gives
        // "999 gr"), otherwise it becomes kilograms to one decimal (1250 gives 1.25, rounded to
        // "1.3 kg").
        if (productModel.getShipping() != 0) {
            TextView weight = findViewById(R.id.weight);
            weight.setText(productModel.getWeight() < 1000 ? productModel.getWeight() + " gr" : roundOneDecimal(productModel.getWeight() / 1000d) + " kg");
            weight.setVisibility(View.VISIBLE);
        }
        if (provider != null) {
            TextView labelProviderName = findViewById(R.id.labelProviderName);
            labelProviderName.setText(provider.getProviderLabel());
            ((RelativeLayout) labelProviderName.getParent()).setOnClickListener(v -> {
                Intent intent = app.newOrderIntent();
                intent.putExtra("product_id", productModel.getProductId());
                intent.putExtra("provider_id", productModel.getProviderId());
                startActivity(intent);
            });
        }
        MaterialButton buttonBuy = findViewById(R.id.buttonBuy);

        // The label comes from the product id prefix first (rental or sewa gives rent, donasi
        // gives donation), then from a case-insensitive voucher name prefix (cek or bayar);
        // anything else keeps the layout's text.
        if (productModel.getProductId().startsWith("rental") || productModel.getProductId().startsWith("sewa")) {
            buttonBuy.setText(R.string.rent);
        } else if (productModel.getProductId().startsWith("donasi")) {
            buttonBuy.setText(R.string.donation);
        } else {
            if (productModel.getName().toLowerCase().startsWith("cek")) {
                buttonBuy.setText(R.string.cek);
            } else if (productModel.getName().toLowerCase().startsWith("bayar")) {
                buttonBuy.setText(R.string.pay);
            }
        }
        // Each tap builds a new PageTypes form with the model and the prefill values; its callback
        // wires the contact picker, submits and routes the result.
        buttonBuy.setOnClickListener(v -> {
            PageTypes pageTypes = new PageTypes(ProductDetailsActivity.this);
            pageTypes.setProduct(productModel);
            pageTypes.setCustomerId(customerId);
            pageTypes.setPhoneNumber(phoneNumber);
            pageTypes.setCallback(new PageTypes.PageCallback() {
                @Override
                public void onPhoneNumberField(TextInputEditText editText) {
                    setListener(editText, (number, name, label) -> setTextAndCursor(editText, number));
                }

                @Override
                public void onSubmit(PageTypes pageTypes, Map<String, String> parameters) {
                    // Submission is handed straight back to PageTypes with the collected
                    // parameters.
                    pageTypes.submit(parameters);
                }

                @Override
                public void onSuccess(int id, String data) {
                    // On success the transaction screen opens with the returned id and optional
                    // data, and this screen finishes so back does not return to it.
                    Intent intent = new Intent(context, TransactionDetailsActivity.class);
                    intent.putExtra("id", id);
                    if (data != null)
                        intent.putExtra("data", data);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onCustomerIdField(TextInputEditText editText) {
                    setListener(editText, (number, name, label) -> setTextAndCursor(editText, number));
                }

                @Override
                public void onError(String message) {
                    MessageHelper.showMessage(context, message, false);
                }
            });
            pageTypes.show();
        });
        findViewById(R.id.layoutSold).setOnClickListener(v -> {
            // A zero count means nothing to list, so no sheet or request is made.
            if (soldCount != 0) showTransactionsDialog();
        });

        findViewById(R.id.layoutReview).setOnClickListener(v -> {
            if (reviewCount != 0) showReviewsDialog();
        });
    }

    /**
     * Rounds to one decimal by scaling by ten: 2.345 becomes 23.45, rounds to 23 and divides back
     * to 2.3.
     */
    private double roundOneDecimal(double value) {
        double scale = (long) Math.pow(10, 1);
        return Math.round(value * scale) / scale;
    }

    /**
     * Sets loading at once so further scroll events before the posted task runs cannot start a
     * second load; posting lets the progress bar lay out before the scroll to the bottom reveals
     * it, then the page is raised and fetched.
     */
    void loadMoreReviews() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> {
            scrollView.fullScroll(View.FOCUS_DOWN);
            page += 1;
            fetchReviews();
        });
    }

    /**
     * Requests the current page of voucher_reviews and appends its items to the adapter;
     * totalPages is refreshed from every successful response.
     */
    private void fetchReviews() {
        loading = true;
        Map<String, String> params = app.buildRequestParams();
        params.put("requests[voucher_reviews][id]", String.valueOf(productModel.getId()));
        params.put("requests[voucher_reviews][page]", String.valueOf(page));
        requestClient.post(app.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // Only the first page uses the full overlay; later pages rely on the small
                // progress bar.
                if (page == defaultPage) progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        // Each review needs all five fields; a missing one throws and ends the
                        // loop, leaving the items added before it in the list.
                        JSONArray reviews = jsonObject.getJSONObject("voucher_reviews").getJSONArray("results");
                        totalPages = jsonObject.getJSONObject("voucher_reviews").getInt("pages");
                        for (int i = 0; i < reviews.length(); i++) {
                            JSONObject review = reviews.getJSONObject(i);
                            Review item = new Review();
                            item.setUser(review.getBoolean("is_user"));
                            item.setName(review.getString("name"));
                            item.setPhone(review.getString("phone"));
                            item.setMessage(review.getString("message"));
                            item.setDate(review.getString("date"));
                            reviewAdapter.addItem(item);
                        }
                    } else {
                        MessageBar.make(context, jsonObject.getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                    }
                } catch (JSONException e) {
                    MessageBar.make(context, e.getMessage(), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                }
                // Reset on every success path, including server and parse errors, so scrolling can
                // request pages again.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                if (page == defaultPage) progressLayout.setVisibility(View.GONE);
                MessageBar.make(context, message, Toast.LENGTH_SHORT, MessageBar.ERROR).show();
            }
        });
    }

    /**
     * Resets the shared paging state, inflates the sheet with a new adapter, starts the first
     * request before the sheet is shown, and adds the scroll listeners only once it is shown.
     */
    private void showReviewsDialog() {
        page = defaultPage;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;
        @SuppressLint("InflateParams")
        View view = View.inflate(context, R.layout.product_reviews_dialog, null);
        progressLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        reviewAdapter = new ReviewAdapter();
        recyclerView.setAdapter(reviewAdapter);
        // Started before show; the callbacks use progressLayout and progressBar, which are already
        // assigned above.
        fetchReviews();
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheetLayout = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheetLayout != null) {
                    BottomSheetBehavior<?> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
                    // Peek height set to the content height so the sheet opens showing all of its
                    // content rather than a partial peek.
                    bottomSheetBehavior.setPeekHeight(view.getHeight());
                }
                // scrollView is assigned only here, which is safe for loadMoreReviews because
                // load-more is reached only through these listeners.
                scrollView = view.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // The scroll view is at its bottom when scrollY equals the content height
                    // minus the viewport height.
                    if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                        totalItemCount = layoutManager.getItemCount();
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                        // Loads more only with pages left, no request running and the last item in
                        // view: with 3 pages, page 1 and 10 items whose last visible position is
                        // 9, 10 <= 10 holds and page 2 is fetched.
                        if (page < totalPages && !loading && totalItemCount <= (lastVisiblePosition + 1)) {
                            loadMoreReviews();
                        }
                    }
                });
                // Loads the next page once the list itself is scrolled to its end
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView rv, int dx, int dy) {
                        super.onScrolled(rv, dx, dy);
                        totalItemCount = layoutManager.getItemCount();
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                        if (page < totalPages && !loading && totalItemCount <= (lastVisiblePosition + 1)) {
                            loadMoreReviews();
                        }
                    }
                });
                // Dismisses whichever sheet the bottomSheet field holds, which is this one while
                // it is open.
                view.findViewById(R.id.close).setOnClickListener(v -> bottomSheet.dismiss());
            }
        });
        bottomSheet.show();
    }

    /**
     * Same sequence as loadMoreReviews for the transactions sheet: mark loading, show the bar,
     * scroll down after layout, raise the page and fetch.
     */
    void loadMoreTransactions() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> {
            scrollView.fullScroll(View.FOCUS_DOWN);
            page += 1;
            fetchTransactions();
        });
    }

    /**
     * Requests the current page of voucher_transactions and appends each entry to
     * transactionAdapter, updating totalPages from the response.
     */
    private void fetchTransactions() {
        loading = true;
        Map<String, String> params = app.buildRequestParams();
        params.put("requests[voucher_transactions][id]", String.valueOf(productModel.getId()));
        params.put("requests[voucher_transactions][page]", String.valueOf(page));
        requestClient.post(app.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // The overlay is hidden only when the first page answers, as in fetchReviews.
                if (page == defaultPage) progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        JSONArray transactions = jsonObject.getJSONObject("voucher_transactions").getJSONArray("results");
                        totalPages = jsonObject.getJSONObject("voucher_transactions").getInt("pages");
                        for (int i = 0; i < transactions.length(); i++) {
                            JSONObject transaction = transactions.getJSONObject(i);
                            // Each transaction needs is_user, name, phone, customer_id and date; a
                            // missing field throws and stops the loop.
                            TransactionItem item = new TransactionItem();
                            item.setUser(transaction.getBoolean("is_user"));
                            item.setName(transaction.getString("name"));
                            item.setPhone(transaction.getString("phone"));
                            item.setCustomerId(transaction.getString("customer_id"));
                            item.setDate(transaction.getString("date"));
                            transactionAdapter.addItem(item);
                        }
                    } else {
                        MessageBar.make(context, jsonObject.getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                    }
                } catch (JSONException e) {
                    MessageBar.make(context, e.getMessage(), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                }
                // Cleared in every success path so later scrolls can continue paging.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                if (page == defaultPage) progressLayout.setVisibility(View.GONE);
                MessageBar.make(context, message, Toast.LENGTH_SHORT, MessageBar.ERROR).show();
            }
        });
    }

    /**
     * Mirrors showReviewsDialog with the transactions layout and adapter, sharing the same paging
     * fields, so only one list pages at a time.
     */
    private void showTransactionsDialog() {
        page = defaultPage;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;
        @SuppressLint("InflateParams")
        View view = View.inflate(context, R.layout.product_transactions_dialog, null);
        progressLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        transactionAdapter = new TransactionAdapter();
        recyclerView.setAdapter(transactionAdapter);
        fetchTransactions();
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheetLayout = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheetLayout != null) {
                    BottomSheetBehavior<?> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
                    // Peek height equals the content height so the sheet opens fully shown.
                    bottomSheetBehavior.setPeekHeight(view.getHeight());
                }
                scrollView = view.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                        totalItemCount = layoutManager.getItemCount();
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                        // Same end-of-list test as the reviews sheet, driving loadMoreTransactions
                        // instead.
                        if (page < totalPages && !loading && totalItemCount <= (lastVisiblePosition + 1)) {
                            loadMoreTransactions();
                        }
                    }
                });
                // Loads the next page once the list itself is scrolled to its end
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView rv, int dx, int dy) {
                        super.onScrolled(rv, dx, dy);
                        totalItemCount = layoutManager.getItemCount();
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                        if (page < totalPages && !loading && totalItemCount <= (lastVisiblePosition + 1)) {
                            loadMoreTransactions();
                        }
                    }
                });
                view.findViewById(R.id.close).setOnClickListener(v -> bottomSheet.dismiss());
            }
        });
        bottomSheet.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back always closes the screen with a fade, matching the fade used on entry.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        navigationHelper = new NavigationHelper(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.product_details_activity);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");
        requestClient = new ApiClient(this);
        carouselView = findViewById(R.id.carouselView);
        webView = findViewById(R.id.webView);
        // Links tapped inside the description go to app.handleUrl, and returning true keeps the
        // WebView itself from navigating away.
        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                app.handleUrl(url);
                return true;
            }
        });
        // With sales_summary off (default on) the whole summary row is hidden; otherwise
        // hide_testimonial (default off) hides only the review count.
        if (!(Boolean) app.getConfigValue("sales_summary", Boolean.TRUE)) {
            findViewById(R.id.salesSummary).setVisibility(View.GONE);
        } else {
            if ((Boolean) app.getConfigValue("hide_testimonial", Boolean.FALSE))
                findViewById(R.id.layoutReview).setVisibility(View.GONE);
        }
        // getSize fills screenSize with the display size in pixels, read by the header here and by
        // the carousel items later.
        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        LinearLayout carouselHeader = findViewById(R.id.carouselHeader);
        // Dark mode sets the header to the theme surface color, falling back to black, and on
        // Android Q and later also allows forced dark for the description.
        if (app.isDarkMode()) {
            carouselHeader.setBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.BLACK));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                webView.setForceDarkAllowed(true);
        }
        ViewGroup.LayoutParams layoutParams = carouselHeader.getLayoutParams();
        // Same width-minus-one height as the carousel items, so the header matches the images.
        layoutParams.height = screenSize.x - 1;
        // Without a model a non-zero id is needed to fetch one, otherwise an error is shown and
        // the screen closes; with a model it is bound at once and then refreshed by id.
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) != 0) {
                fetchProductDetails(getIntent().getIntExtra("id", 0));
            } else {
                MessageBar.make(context, getString(R.string.error), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                getOnBackPressedDispatcher().onBackPressed();
            }
        } else {
            productModel = (VoucherParser) getIntent().getSerializableExtra("productModel");
            bindProductDetails();
            fetchProductDetails(productModel.getId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (app.shouldShowProductImageButton()) {
            if (app.shouldShowProductImage()) {
                MenuItem itemMenu = menu.add(getString(R.string.hide_images));
                itemMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                itemMenu.setOnMenuItemClickListener(item -> {
                    app.saveShowProductImage(false);
                    Intent intent = getIntent();
                    intent.putExtra("animation", "");
                    startActivity(intent);
                    finish();
                    return true;
                });
            } else {
                MenuItem itemMenu = menu.add(getString(R.string.show_images));
                itemMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                itemMenu.setOnMenuItemClickListener(item -> {
                    app.saveShowProductImage(true);
                    Intent intent = getIntent();
                    intent.putExtra("animation", "");
                    startActivity(intent);
                    finish();
                    return true;
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
