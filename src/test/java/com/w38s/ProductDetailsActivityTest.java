package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.link.AppSession;

import belanja.kuota.id.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

// native graphics: the legacy Typeface shadow cannot load the app font from assets
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductDetailsActivityTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        login("budi", "tok-budi");
        // the catalog the app keeps from its last sync
        AppSession.getInstance(context).saveProducts(backend.data.getJSONArray("products"));
    }

    private ProductDetailsActivity open(int id) {
        Intent intent = new Intent(context, ProductDetailsActivity.class).putExtra("id", id);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheVoucherFetchedById() {
        ProductDetailsActivity activity = open(101);
        assertEquals("Telkomsel 10.000", text(activity.getWindow().getDecorView(), R.id.voucher));
        assertEquals("Telkomsel", text(activity.getWindow().getDecorView(), R.id.productName));
        assertEquals("Telkomsel Reguler", text(activity.getWindow().getDecorView(), R.id.providerName));
        assertEquals("Operator", text(activity.getWindow().getDecorView(), R.id.labelProviderName));
        assertEquals(activity.productModel.getPrice(), text(activity.getWindow().getDecorView(), R.id.price));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.price).contains("10"));
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.sold));
        assertEquals("7", text(activity.getWindow().getDecorView(), R.id.review));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carouselView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.weight).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void favoriteButtonStoresAndRemovesTheVoucher() {
        ProductDetailsActivity activity = open(101);
        AppSession session = AppSession.getInstance(context);
        assertFalse(session.hasFavorite(101));
        activity.findViewById(R.id.buttonFavorite).performClick();
        assertTrue(session.hasFavorite(101));
        activity.findViewById(R.id.buttonFavorite).performClick();
        assertFalse(session.hasFavorite(101));
    }

    @Test
    public void buyingWithAPhoneNumberOpensTheNewTransaction() throws Exception {
        ProductDetailsActivity activity = open(101);
        activity.findViewById(R.id.buttonBuy).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, form.findViewById(R.id.customerIdLayout).getVisibility());
        ((TextView) form.findViewById(R.id.phoneNumber)).setText("081299998888");
        form.findViewById(R.id.submit).performClick();
        waitUntil(activity::isFinishing);

        JSONArray transactions = backend.data.getJSONArray("transactions");
        JSONObject created = transactions.getJSONObject(transactions.length() - 1);
        assertEquals("budi", created.getString("username"));
        assertEquals(101, created.getInt("voucher_id"));
        assertEquals("081299998888", created.getString("phone"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(created.getInt("id"), started.getIntExtra("id", 0));
        assertEquals(created.getInt("id"), new JSONObject(started.getStringExtra("data")).getInt("id"));
    }

    @Test
    public void anEmptyRequiredFieldShowsTheServersRefusal() throws Exception {
        ProductDetailsActivity activity = open(203);
        activity.findViewById(R.id.buttonBuy).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Nomor Meter", ((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.customerIdLayout)).getHint().toString());
        ((TextView) form.findViewById(R.id.phoneNumber)).setText("081299998888");
        form.findViewById(R.id.submit).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != form);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Nomor Meter harus diisi", message.getText().toString());
        assertTrue(form.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(backend.data.has("transactions") && backend.data.getJSONArray("transactions").toString().contains("081299998888"));
    }

    @Test
    public void buyButtonLabelFollowsProductIdThenName() {
        assertEquals("Sewa", text(open(401).getWindow().getDecorView(), R.id.buttonBuy));
        assertEquals("Donasi", text(open(301).getWindow().getDecorView(), R.id.buttonBuy));
        assertEquals("Cek", text(open(202).getWindow().getDecorView(), R.id.buttonBuy));
        assertEquals("Bayar", text(open(203).getWindow().getDecorView(), R.id.buttonBuy));
        assertEquals("Beli", text(open(101).getWindow().getDecorView(), R.id.buttonBuy));
    }

    @Test
    public void shippedVoucherShowsWeightInKilogramsAndOrigin() {
        ProductDetailsActivity activity = open(401);
        assertEquals("1.3 kg", text(activity.getWindow().getDecorView(), R.id.weight));
        assertEquals("Dikirim dari Bandung", text(activity.getWindow().getDecorView(), R.id.shippingAddress));
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.shippingAddress).getParent()).getVisibility());
    }

    @Test
    public void withoutIdOrModelTheScreenCloses() {
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(context, ProductDetailsActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownVoucherClosesTheScreen() {
        Intent intent = new Intent(context, ProductDetailsActivity.class).putExtra("id", 999);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void reviewsSheetListsTheFirstPageThenLoadsTheNext() {
        ProductDetailsActivity activity = open(101);
        activity.findViewById(R.id.layoutReview).performClick();
        RecyclerView list = activity.recyclerView;
        waitUntil(() -> list.getAdapter().getItemCount() >= 5);
        assertEquals(2, activity.totalPages);
        // newest first
        assertNotNull(list.getAdapter());
        if (activity.page == 1) list.scrollBy(0, 1000);
        waitUntil(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(2, activity.page);
        assertFalse(activity.loading);
    }
}
