package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.home.BaseProductAdapter;
import app.home.HomeBuilder;
import app.home.HorizontalProductAdapter;
import app.home2.CategoryListView;
import app.home2.ProductGridView;
import app.home2.TopMenuView;
import app.home2.TopMenuView2;
import app.link.AppSession;
import app.link.Product;
import app.link.VoucherParser;

import belanja.kuota.id.R;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Backend;
import testutil.AppTest;

public class HomeActivityTest extends AppTest {

    /** The system's contacts for the picker test, which Robolectric lacks: phone row 7 is Ani's. */
    public static class ContactsStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("7".equals(args[0])) cursor.addRow(new Object[]{"+62 813-7777-8888", "Ani", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private LinearLayout container(HomeActivity activity) {
        return activity.findViewById(R.id.container);
    }

    /** Idles the main looper with the clock moving, so delayed posts (product rows wait 400 ms) run. */
    private static void settle(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The section whose R.id.title reads title, or null. */
    private static View section(ViewGroup container, String title) {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView view = container.getChildAt(i).findViewById(R.id.title);
            if (view != null && title.contentEquals(view.getText())) return container.getChildAt(i);
        }
        return null;
    }

    /** Items of the section's list; -1 while there is no such section. */
    private static int items(View section) {
        if (section == null) return -1;
        return ((RecyclerView) section.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void serveMainPage(String json) throws Exception {
        backend.data.put("main_page", new JSONArray(json));
    }

    @Test
    public void launchShowsEverySectionWithProductRowsFromTheServer() throws Exception {
        login("budi");
        LinearLayout container = container(start());
        settle(() -> items(section(container, "Terlaris")) == 3 && items(section(container, "Pilihan")) == 2);
        assertEquals(9, container.getChildCount());

        assertEquals("Selamat datang, promo setiap hari", text(container.getChildAt(0), R.id.text));
        assertNotNull(container.getChildAt(1).findViewById(R.id.pager));
        assertEquals(2, items(section(container, "Produk")));
        BaseProductAdapter row = (BaseProductAdapter) ((RecyclerView) section(container, "Terlaris")
                .findViewById(R.id.recyclerView)).getAdapter();
        assertEquals("Telkomsel 10.000", row.getProduct(0).getName());
        assertEquals(401, row.getProduct(2).getId());
        View tabs = container.getChildAt(5);
        assertEquals(2, ((TabLayout) tabs.findViewById(R.id.tabs)).getTabCount());
        assertEquals("Layanan 24 jam", text(tabs.findViewById(R.id.pages), R.id.text));
        assertEquals("Halo", text(container.getChildAt(6), R.id.title));
        assertNotNull(container.getChildAt(8).findViewById(R.id.webView));
        // The answer is kept for the next start
        assertEquals(9, new JSONArray(AppSession.getInstance(context).getMainPage()).length());
    }

    @Test
    public void launchKeepsTheServedCatalogAndConfig() {
        start();
        AppSession session = AppSession.getInstance(context);
        waitUntil(() -> session.getProductByKey("pln") != null);

        assertEquals("Nomor Meter", session.getProductByKey("pln").getCustomerIdLabel());
        // the seeded users' PINs have 6 digits
        assertEquals(6, session.getPinLength());
    }

    @Test
    public void orderFormContactButtonAsksForContactsThenFillsThePickedNumber() throws Exception {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        login("budi");
        HomeActivity home = startHome();
        LinearLayout container = container(home);
        settle(() -> items(section(container, "Terlaris")) == 3);
        RecyclerView row = section(container, "Terlaris").findViewById(R.id.recyclerView);
        row.getChildAt(0).findViewById(R.id.buy).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.phoneNumberLayout).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();

        // the rationale first; the user goes on and allows the contacts
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.permission_contacts_rationale),
                ((TextView) rationale.findViewById(R.id.message)).getText().toString());
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));

        assertEquals("081377778888", ((TextView) form.findViewById(R.id.phoneNumber)).getText().toString());
        JSONArray transactions = backend.data.getJSONArray("transactions");
        int before = transactions.length();
        form.findViewById(R.id.submit).performClick();
        waitUntil(() -> transactions.length() == before + 1);
        assertEquals("081377778888", transactions.getJSONObject(before).getString("phone"));
    }

    @Test
    public void demoUserGetsEveryDefaultCategoryAndNoProductRows() {
        login("demo");
        LinearLayout container = container(start());
        settle(() -> items(section(container, "Kategori Produk")) > 0);

        assertEquals(12, items(section(container, "Kategori Produk")));
        assertNull(section(container, "Produk"));
        assertNull(section(container, "Terlaris"));
        assertNull(section(container, "Pilihan"));
    }

    @Test
    public void xproductsFlagOverridesTheDemoRule() throws Exception {
        login("demo");
        backend.data.getJSONObject("config").put("xproducts", new JSONObject().put("show", false));
        LinearLayout container = container(start());
        settle(() -> items(section(container, "Produk")) > 0);

        assertEquals(2, items(section(container, "Produk")));
        assertNull(section(container, "Kategori Produk"));
    }

    @Test
    public void aDismissedCardStaysHiddenOverNewStartsWhileItIsServed() throws Exception {
        JSONArray page = backend.data.getJSONArray("main_page");
        page.getJSONObject(5).getJSONArray("contents").getJSONObject(0).getJSONArray("contents").put(new JSONObject(
                "{\"id\":\"card\",\"contents\":{\"id\":\"kupon-tab\",\"icon\":\"\",\"title\":\"Kupon\","
                + "\"message\":\"Kupon baru\",\"button\":{\"text\":\"OK\",\"url\":\"\"}}}"));
        LinearLayout container = container(startHome());
        section(container, "Halo").findViewById(R.id.materialCardView).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(true);
        ViewGroup tab = container.getChildAt(5).findViewById(R.id.pages);
        section(tab, "Kupon").findViewById(R.id.materialCardView).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(true);

        // the served page has a tabs section, whose builder renders the first tab
        assertEquals(View.GONE, section(container(startHome()), "Halo").getVisibility());

        for (int i = page.length() - 1; i >= 0; i--) {
            if (page.getJSONObject(i).optString("contents").contains("\"welcome\"")) page.remove(i);
        }
        // a start first shows the page kept from the last one, so the flag goes on the start after
        startHome();
        container = container(startHome());
        assertEquals("{\"kupon-tab\":true}", AppSession.getInstance(context).getPrefs().getString("card_main_content", null));
        assertEquals(View.GONE, section((ViewGroup) container.getChildAt(5).findViewById(R.id.pages), "Kupon").getVisibility());
    }

    @Test
    public void bannerSliderWrapsToTheFirstPageAndHoldsWhilePaused() throws Exception {
        serveMainPage("[{\"id\":\"banner\",\"config\":{\"auto_play_delay\":1000},\"data\":["
                + "{\"image\":\"file:///android_asset/products/xl.png\",\"url\":\"\"},"
                + "{\"image\":\"file:///android_asset/products/ovo.png\",\"url\":\"\"}]}]");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        LinearLayout container = container(controller.get());
        waitUntil(() -> container.getChildCount() == 1);
        ViewPager2 pager = container.findViewById(R.id.pager);

        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, pager.getCurrentItem());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void productSectionWhoseRequestFailsHidesItself() throws Exception {
        login("budi");
        serveMainPage("[{\"id\":\"running_text\",\"text\":\"Halo\"},"
                + "{\"id\":\"product\",\"title\":\"Pilihan\",\"orientation\":\"vertical\",\"data\":[202]}]");
        startHome();
        // Nothing answers there: every request of the screen fails
        System.setProperty(Backend.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        LinearLayout container = container(start());
        settle(() -> section(container, "Pilihan") != null && section(container, "Pilihan").getVisibility() == View.GONE);

        assertEquals(2, container.getChildCount());
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
    }

    @Test
    public void infoPopupsShowTheDontShowAgainBoxUnlessTheCardHidesIt() throws Exception {
        backend.data.getJSONArray("main_page").getJSONObject(7).getJSONObject("contents").put("checkbox_hidden", true);
        HomeActivity activity = start();
        LinearLayout container = container(activity);
        waitUntil(() -> section(container, "Halo") != null);
        section(container, "Halo").findViewById(R.id.materialCardView).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.checkbox).getVisibility());
        section(container, "Masuk").findViewById(R.id.materialCardView).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.checkbox).getVisibility());

        TopMenuView.TopMenuData menu = new TopMenuView.TopMenuData();
        menu.header = TopMenuView.TopMenuHeaderBinder.TopMenuHeader.parse(new JSONObject("{\"icon\":\"\",\"text\":[\"Saldo\",\"Rp 0\"]}"));
        menu.listData = TopMenuView.TopMenuListBinder.TopMenuListData.parse(new JSONArray("[]"));
        menu.infoData = TopMenuView.TopMenuInfoBinder.TopMenuInfo.parse(new JSONObject(
                "{\"icon\":\"\",\"title\":\"Info\",\"message\":\"Pesan\",\"button\":{\"text\":\"OK\",\"url\":\"\"}}"));
        new HomeBuilder(activity, container, null).addItem(menu);
        container.getChildAt(container.getChildCount() - 1).findViewById(R.id.topMenuInfoLayout).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Info", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void addItemShowsTopMenusAndTheListBlocks() throws Exception {
        serveMainPage("[]");
        HomeActivity activity = start();
        LinearLayout container = container(activity);
        waitUntil(() -> AppSession.getInstance(context).getPrefs().contains("main_page"));
        HomeBuilder builder = new HomeBuilder(activity, container, null);

        TopMenuView.TopMenuData menu = new TopMenuView.TopMenuData();
        menu.header = TopMenuView.TopMenuHeaderBinder.TopMenuHeader.parse(new JSONObject("{\"icon\":\"\",\"text\":[\"Saldo\",\"Rp 0\"]}"));
        menu.listData = TopMenuView.TopMenuListBinder.TopMenuListData.parse(new JSONArray(
                "[{\"id\":\"pln\",\"title\":\"PLN\",\"icon\":\"file:///android_asset/products/pln.png\"}]"));
        menu.infoData = null;
        builder.addItem(menu);

        TopMenuView2.TopMenuData menu2 = new TopMenuView2.TopMenuData();
        menu2.iconUrl = "file:///android_asset/products/xl.png";
        menu2.iconButton.image = "file:///android_asset/products/ovo.png";
        menu2.headline.leftItem.title = "Saldo";
        menu2.headline.leftItem.subtitle = "Rp 5.000";
        menu2.headline.leftItem.link = "";
        menu2.headline.rightItem.title = "Poin";
        menu2.headline.rightItem.subtitle = "12";
        menu2.headline.rightItem.link = "/poin";
        builder.addItem(menu2);

        CategoryListView.CategoryListData list = new CategoryListView.CategoryListData();
        list.title = "Layanan";
        list.products = Product.parseList(new JSONArray("[{\"id\":\"a\",\"title\":\"A\"},{\"id\":\"b\",\"title\":\"B\"}]"));
        builder.addItem(list);

        ProductGridView.ProductGridData grid = new ProductGridView.ProductGridData();
        grid.title = "Voucher";
        grid.products.add(VoucherParser.fromJson(activity, new JSONObject("{\"id\":7,\"name\":\"Voucher 7\",\"price\":7000,"
                + "\"product_id\":\"pln\",\"provider_id\":2,\"provider_name\":\"PLN\",\"shipping\":0,\"weight\":0}")));
        builder.addItem(grid);

        assertEquals(4, container.getChildCount());
        assertEquals(1, ((RecyclerView) container.getChildAt(0).findViewById(R.id.topMenuMenu)).getAdapter().getItemCount());
        // TopMenuView2's headline containers each hold one headline item
        ViewGroup left = container.getChildAt(1).findViewById(R.id.topMenuV2HeadlineMenu1);
        assertEquals(1, left.getChildCount());
        assertEquals("Rp 5.000", text(left, R.id.text2));
        assertEquals(View.GONE, ((ImageView) left.findViewById(R.id.icon)).getVisibility());
        assertEquals("Poin", text(container.getChildAt(1).findViewById(R.id.topMenuV2HeadlineMenu2), R.id.text));
        assertEquals(2, items(section(container, "Layanan")));
        assertEquals(1, items(section(container, "Voucher")));
    }

    @Test
    public void aRecycledProductRowShowsOnlyTheCountOrTheViewMoreOfItsOwnSlot() throws Exception {
        HomeActivity activity = start();
        HorizontalProductAdapter adapter = new HorizontalProductAdapter(activity);
        for (int id = 1; id <= 10; id++) {
            adapter.addProduct(VoucherParser.fromJson(activity, new JSONObject("{\"id\":" + id + ",\"name\":\"Voucher\",\"price\":7000,"
                    + "\"product_id\":\"pln\",\"provider_id\":2,\"provider_name\":\"PLN\",\"shipping\":0,\"weight\":0}")));
        }
        adapter.setCount(25);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(container(activity), 0);
        adapter.onBindViewHolder(holder, 9);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.leftLayout).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rightLayout).getVisibility());
        adapter.onBindViewHolder(holder, 9);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.leftLayout).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.rightLayout).getVisibility());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse("/page/info");
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    @Test
    public void webSectionOpensOtherLinksAsGivenHidesOnlyForItsPageAndSignsInOnlyToItsHost() throws Exception {
        login("budi");
        serveMainPage("[{\"id\":\"webview\",\"data\":\"/page/info\"}]");
        HomeActivity activity = startHome();
        View section = container(activity).getChildAt(0);
        WebView web = section.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // a link elsewhere opens as it is; a failed image keeps the section, a failed page hides it
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/cari?q=pulsa"));
        assertEquals(Uri.parse("https://example.org/cari?q=pulsa"), shadowOf(activity).getNextStartedActivity().getData());

        client.onReceivedHttpError(web, request(false), new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, section.getVisibility());
        client.onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", null, 500, "Error", null, null));
        assertEquals(View.GONE, section.getVisibility());

        // only the app's own host gets the signed-in user's credentials
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        client.onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "app");
        client.onReceivedHttpAuthRequest(web, handler, "cdn.example", "app");
        assertEquals(Arrays.asList("budi:tok-budi", "cancel"), answers);
    }
}
