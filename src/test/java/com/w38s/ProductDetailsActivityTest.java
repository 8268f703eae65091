/*
 * Checks the voucher detail screen against the backend's catalog and transaction data for the
 * logged-in user "budi". The screen is opened by voucher id, and open() returns once loading ends.
 * The tests cover the fields and labels shown, toggling favorites in AppSession, and buying
 * through the form dialog, which either creates a transaction and opens its details or shows the
 * server's refusal. They also cover closing on a missing or unknown id, and the buyers and reviews
 * sheets read through the activity's recyclerView, scrollView, loading, page and totalPages
 * fields.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.link.AppSession;

import belanja.kuota.id.R;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

public class ProductDetailsActivityTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        login("budi");
        // the catalog the app keeps from the home screen's request
        startHome();
    }

    /**
     * Waits for the progress bar to hide, meaning the voucher fetch has answered, before any field
     * is read.
     */
    private ProductDetailsActivity open(int id) {
        Intent intent = new Intent(context, ProductDetailsActivity.class).putExtra("id", id);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    /** The voucher's transactions that did not fail, oldest first, as the server counts them. */
    private List<JSONObject> sales(int voucherId) throws Exception {
        JSONArray transactions = backend.data.getJSONArray("transactions");
        List<JSONObject> sales = new ArrayList<>();
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject transaction = transactions.getJSONObject(i);
            if (transaction.getInt("voucher_id") == voucherId && !transaction.getString("status").equals("gagal")) sales.add(transaction);
        }
        return sales;
    }

    /**
     * Takes any root view, so the same lookup works for rows and dialog windows as well as
     * screens.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the decor view, so it also finds views outside the content layout.
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void showsTheVoucherFetchedById() throws Exception {
        ProductDetailsActivity activity = open(101);
        assertEquals("Telkomsel 10.000", text(activity, R.id.voucher));
        assertEquals("Telkomsel", text(activity, R.id.productName));
        assertEquals("Telkomsel Reguler", text(activity, R.id.providerName));
        assertEquals("Operator", text(activity, R.id.labelProviderName));
        assertEquals(AppSession.getInstance(context).formatCurrency(10500), text(activity, R.id.price));
        // The sold count is worked out from the backend's transactions, so it stays right when
        // other tests add sales.
        assertEquals(String.valueOf(sales(101).size()), text(activity, R.id.sold));
        assertEquals("7", text(activity, R.id.review));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carouselView).getVisibility());
        // Voucher 101 has no weight, so its weight view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.weight).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void favoriteButtonStoresAndRemovesTheVoucher() {
        ProductDetailsActivity activity = open(101);
        AppSession session = AppSession.getInstance(context);
        assertFalse(session.hasFavorite(101));
        // Each click flips the favorite state, which is stored in the session.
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
        // Voucher 101 asks for no customer id, so only the phone number is needed.
        assertEquals(View.GONE, form.findViewById(R.id.customerIdLayout).getVisibility());
        ((TextView) form.findViewById(R.id.phoneNumber)).setText("081299998888");
        form.findViewById(R.id.submit).performClick();
        // The screen finishes once the purchase succeeds.
        waitUntil(activity::isFinishing);

        JSONArray transactions = backend.data.getJSONArray("transactions");
        // The new transaction is appended last to the backend's array.
        JSONObject created = transactions.getJSONObject(transactions.length() - 1);
        assertEquals("budi", created.getString("username"));
        assertEquals(101, created.getInt("voucher_id"));
        assertEquals("081299998888", created.getString("phone"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), started.getComponent().getClassName());
        // The new transaction's id is passed twice: as an int extra and inside the JSON in the
        // "data" extra.
        assertEquals(created.getInt("id"), started.getIntExtra("id", 0));
        assertEquals(created.getInt("id"), new JSONObject(started.getStringExtra("data")).getInt("id"));
    }

    @Test
    public void anEmptyRequiredFieldShowsTheServersRefusal() throws Exception {
        // Voucher 203 needs a customer id, labelled "Nomor Meter", which is deliberately left
        // empty here.
        ProductDetailsActivity activity = open(203);
        // Counts transactions before submitting, to show that the refusal stored none.
        int transactions = backend.data.getJSONArray("transactions").length();
        activity.findViewById(R.id.buttonBuy).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Nomor Meter", ((TextInputLayout) form.findViewById(R.id.customerIdLayout)).getHint().toString());
        ((TextView) form.findViewById(R.id.phoneNumber)).setText("081299998888");
        form.findViewById(R.id.submit).performClick();
        // The refusal opens a new dialog, so the check waits until the latest dialog is no longer
        // the form.
        waitUntil(() -> ShadowDialog.getLatestDialog() != form);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Nomor Meter harus diisi", message.getText().toString());
        // The form stays open so the user can fill in the missing field.
        assertTrue(form.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(transactions, backend.data.getJSONArray("transactions").length());
    }

    @Test
    public void buyButtonLabelFollowsProductIdThenName() {
        // Each of these voucher ids gives a different button label, and 101 gives "Beli".
        assertEquals("Sewa", text(open(401), R.id.buttonBuy));
        assertEquals("Donasi", text(open(301), R.id.buttonBuy));
        assertEquals("Cek", text(open(202), R.id.buttonBuy));
        assertEquals("Bayar", text(open(203), R.id.buttonBuy));
        assertEquals("Beli", text(open(101), R.id.buttonBuy));
    }

    @Test
    public void shippedVoucherShowsWeightInKilogramsAndOrigin() {
        ProductDetailsActivity activity = open(401);
        // Voucher 401 is shipped, so its weight shows in kilograms with one decimal, "1.3 kg",
        // along with its origin city.
        assertEquals("1.3 kg", text(activity, R.id.weight));
        assertEquals("Dikirim dari Bandung", text(activity, R.id.shippingAddress));
        // The shipping address row is shown through its parent container.
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.shippingAddress).getParent()).getVisibility());
    }

    @Test
    public void withoutIdOrModelTheScreenCloses() {
        // The intent has no "id" extra and no model, so the screen closes during setup.
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(context, ProductDetailsActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownVoucherClosesTheScreen() {
        Intent intent = new Intent(context, ProductDetailsActivity.class).putExtra("id", 999);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        // Id 999 is not in the backend, so the screen closes after the server answers.
        waitUntil(activity::isFinishing);
    }

    @Test
    public void buyersSheetListsTheVouchersSales() throws Exception {
        ProductDetailsActivity activity = open(101);
        activity.findViewById(R.id.layoutSold).performClick();
        // Reads the activity's own recyclerView and loading fields, which the buyers sheet fills.
        RecyclerView list = activity.recyclerView;
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && !activity.loading);
        List<JSONObject> sales = sales(101);
        // The sheet lists at most 5 sales; for example, 7 sales give 5 rows and 3 sales give 3.
        assertEquals(Math.min(5, sales.size()), list.getAdapter().getItemCount());
        // newest first, the number masked
        String phone = sales.get(sales.size() - 1).getString("phone");
        // Keeps the first and last four digits around "****", so "081299998888" shows as
        // "0812****8888".
        assertEquals(phone.substring(0, 4) + "****" + phone.substring(phone.length() - 4), text(list.getChildAt(0), R.id.phone));
    }

    @Test
    public void contactPickedFromTheInAppSheetFillsThePhoneField() throws Exception {
        // Turns on the in-app contact list in the backend config. Home is then started again so
        // the app picks up the changed config.
        backend.data.getJSONObject("config").put("custom_contact_list", true);
        startHome();
        // Stores one contact as the JSON list that the in-app sheet reads from prefs.
        AppSession.getInstance(context).getPrefs().edit().putString("contact_list", "[{\"name\":\"Ani\",\"phone\":\"081377778888\",\"photo\":\"\"}]").apply();
        // Grants the contacts permission so no permission request gets in the way.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProductDetailsActivity activity = open(101);
        activity.findViewById(R.id.buttonBuy).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // The phone field's end icon opens the contact sheet.
        form.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView contacts = sheet.findViewById(R.id.recyclerView);
        waitUntil(() -> contacts.getChildCount() == 1);
        assertEquals("Ani", text(contacts.getChildAt(0), R.id.name));
        contacts.getChildAt(0).performClick();
        // Picking a contact writes its number into the form's phone field and closes the sheet.
        assertEquals("081377778888", text(form.getWindow().getDecorView(), R.id.phoneNumber));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void reviewsSheetListsTheFirstPageThenLoadsTheNextAtTheEnd() {
        ProductDetailsActivity activity = open(101);
        activity.findViewById(R.id.layoutReview).performClick();
        RecyclerView list = activity.recyclerView;
        // The first page shows 5 reviews. scrollView is non-null only once the sheet has been
        // built.
        waitUntil(() -> list.getAdapter().getItemCount() == 5 && activity.scrollView != null);
        // 7 reviews at 5 per page gives 2 pages.
        assertEquals(2, activity.totalPages);
        // newest first
        assertEquals("Terbaik", text(list.getChildAt(0), R.id.message));
        assertEquals("Akun Demo", text(list.getChildAt(0), R.id.name));

        // the user scrolls the sheet to its end
        NestedScrollView sheet = activity.scrollView;
        waitUntil(() -> !sheet.isLayoutRequested() && list.getChildCount() == 5);
        // Scrolls the sheet to its end offset, content height minus viewport height, which
        // triggers loading of the next page.
        sheet.scrollTo(0, sheet.getChildAt(0).getMeasuredHeight() - sheet.getMeasuredHeight());
        waitUntil(() -> list.getAdapter().getItemCount() == 7 && !activity.loading);
        // After loading, the list holds all 7 reviews and the activity's page counter reads 2.
        assertEquals(2, activity.page);
    }
}
