/*
 * Keeps the storefront client's local state and routing in one shared object. Most data lives as
 * JSON text in the default SharedPreferences (server config, app config, products, vouchers,
 * payments, regions, validators and recent numbers) and is parsed into model objects on each read.
 * Token, username, PIN, validators, checkers, host and a product-by-id map are also held in
 * memory; they are filled lazily on first read and updated or cleared by the matching save and
 * clear methods. Links are made absolute against the encoded base URL, then either mapped by
 * resolveIntent to an Activity intent or opened in a WebView or an external browser by handleUrl.
 * The same base URL, together with the stored credentials, feeds the API URL and request-parameter
 * builders used for network calls.
 */
package app.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import belanja.kuota.id.R;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.ConvertPulsaActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.ForgotPassActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.MenuListPageActivity;
import com.w38s.MenuTabPageActivity;
import com.w38s.NotificationActivity;
import com.w38s.OrderActivityV3;
import com.w38s.ProductDetailsActivity;
import com.w38s.SettingsActivity;
import com.w38s.ShareActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.PasswordActivity;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import r8.FavoritesDbHelper;
import r8.NavigationHelper;
import r8.TextCodec;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class AppSession {
    /**
     * Guards only the creation of the singleton in getInstance; no other member takes this lock,
     * so the fields below can be read and written from any thread without synchronization.
     */
    private static final Object lock = new Object();
    /**
     * Built once from the Context given on the first getInstance call and kept for the life of the
     * process; Context arguments on later calls are ignored.
     */
    private static AppSession instance;
    public static final String[] trustedHosts = {"t.me", "telegram.org", "partner-store.example"};
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Maps a product id to its parsed Product. getProductByKey fills it, and saveProducts and
     * clearProducts empty it so that objects parsed from an older "products" value are not
     * returned.
     */
    private final HashMap productCache;
    /**
     * In-memory copies of the stored credentials; null until the first get or save, after which
     * the prefs are not read again for them.
     */
    private String token;
    private String username;
    /**
     * Parsed copy of the "validators" pref. getValidators fills it, saveValidators replaces it and
     * clearValidators resets it to null.
     */
    private JSONArray validators;
    private PermissionHelper permissions;
    /**
     * Raw list of Checker objects set by buildCheckers; findChecker builds it on first use if it
     * is still null.
     */
    private ArrayList checkers;
    private String pinApp;
    /**
     * Lowercased host of the base URL, computed once by getHost; it stays null if parsing fails,
     * so the next call tries again.
     */
    private String cachedHost;

    /**
     * Private so that getInstance is the only way to get an instance; all persisted values use the
     * app's default SharedPreferences file.
     */
    private AppSession(Context context){
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.productCache = new HashMap<>();
    }

    /**
     * Returns the single shared instance, creating it under the lock on the first call so that two
     * threads cannot build two copies.
     */
    public static AppSession getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppSession(context);
            }
            return instance;
        }
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Chooses the column count for product lists: two columns only when the stored style is "grid"
     * and the list shows vouchers; "list" style, or grid for non-voucher lists, gives one column.
     */
    public GridLayoutManager getProductLayoutManager(boolean isVouchers) {
        String layout_style = getProductLayout();
        if (layout_style.equals("grid")) {
            if (isVouchers) {
                return new GridLayoutManager(context, 2);
            }
            return new GridLayoutManager(context, 1);
        } else {
            return new GridLayoutManager(context, 1);
        }
    }

    /**
     * A null colour removes the key instead of storing null, so getMainPageBgColor falls back to
     * its null default and no stale colour is left from an earlier config.
     */
    public void saveMainPageBgColor(String bg) {
        if (bg == null) {
            getPrefs().edit().remove("main_page_bgcolor").apply();
            return;
        }
        getPrefs().edit().putString("main_page_bgcolor", bg).apply();
    }

    public String getMainPageBgColor() {
        return getPrefs().getString("main_page_bgcolor", null);
    }

    /**
     * Looks up a per-key message in the "http_failure_messages" object of the app config and
     * returns default_message when that object or key is missing or the value cannot be read as a
     * string.
     */
    public String getHttpFailureMessage(String key, String default_message){
        JSONObject jo = (JSONObject) getAppConfigValue("http_failure_messages", new JSONObject());
        try {
            if (jo.has(key)) {
                return jo.getString(key);
            }
        } catch (JSONException e){
            //pass
        }
        return default_message;
    }

    /**
     * Serializes every ProductInfo into one JSON object keyed by the map's keys and overwrites the
     * whole "product_info" pref, so keys not in products_info are dropped rather than merged.
     */
    public void saveProductInfo(HashMap<String, ProductInfo> products_info) throws JSONException {
        JSONObject temp = new JSONObject();
        for (Map.Entry<String, ProductInfo> i : products_info.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("background_color", i.getValue().backgroundColor );
            item.put("border_color", i.getValue().borderColor );
            item.put("text_color", i.getValue().textColor );
            item.put("message", i.getValue().message );
            temp.put( i.getKey(), item );
        }
        this.prefs.edit().putString( "product_info", temp.toString() ).apply();
    }

    /**
     * Reverse of saveProductInfo. A JSON error stops the loop, so the map keeps the entries read
     * before the failing key; an empty or missing pref gives an empty map.
     */
    public HashMap getProductInfo() {
        HashMap products_info = new HashMap<>();
        try {
            JSONObject temp = new JSONObject(this.prefs.getString("product_info", new JSONObject().toString()));
            Iterator<String> keys = temp.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                products_info.put(key, ProductInfo.fromJson(temp.getJSONObject(key)));
            }
        } catch (JSONException e) {
            // diabaikan
        }
        return products_info;
    }

    /**
     * Updates the cached PIN and the stored copy together so that getPinApp returns the new value
     * without reading the prefs again.
     */
    public void savePinApp(String s) {
        this.pinApp = s;
        this.prefs.edit().putString("pin_app", this.pinApp).apply();
    }

    /**
     * Server config flag; defaults to true when the config has no "show_hide_product_image_button"
     * entry.
     */
    public boolean shouldShowProductImageButton() {
        return (boolean) getConfigValue("show_hide_product_image_button", true);
    }

    /**
     * One fixed host always uses six digits; every other host reads "max_pin_length" from the
     * server config, defaulting to 4. The cast expects that config value to be an integer.
     */
    public int getPinLength() {
        if (getHost().equals("store-b.example")) {
           return 6;
        }
        return (int) getConfigValue("max_pin_length", 4);
    }

    /**
     * Returns the cached PIN, loading it from prefs on the first call; an empty string means no
     * PIN has been saved.
     */
    public String getPinApp() {
        if (this.pinApp != null) {
            return this.pinApp;
        }
        this.pinApp = this.prefs.getString("pin_app", "");
        return this.pinApp;
    }

    public void saveRegional(JSONArray regionals) {
        getPrefs().edit().putString("regional", regionals.toString()).apply();
    }

    public void savePaymentGroup(JSONObject group) {
        getPrefs().edit().putString("payment_group", group.toString()).apply();
    }

    /**
     * Returns the raw JSON text of the main-page layout saved by saveMainPage, or "[]" when none
     * is stored.
     */
    public String getMainPage() {
        return getPrefs().getString("main_page", "[]");
    }

    /**
     * Width type 1 scales the "logo" image to 252 px wide through scaleLogo, and any other value
     * returns it at its stored size. When "logo" is absent, "print_logo" is decoded unscaled for
     * every width type, and null is returned when neither key exists.
     */
    public Bitmap getLogo(int width_type) {
        String logosTxt = getPrefs().getString("logo", null);
        if (logosTxt != null) {
            if ( width_type == 1 ) {
                return this.scaleLogo( r8.ImageDecoder.decodeBase64( logosTxt ) );
            }
            return r8.ImageDecoder.decodeBase64( logosTxt );
        }
        // if [logo] = null, use [print_logo] instead
        logosTxt = getPrefs().getString("print_logo", null);
        if (logosTxt != null ) {
            return r8.ImageDecoder.decodeBase64( logosTxt );
        }
        return null;
    }

    public void savePayments(JSONArray payments) {
        getPrefs().edit().putString("payments", payments.toString()).apply();
    }

    /**
     * Rewrites an international "628" prefix to the local "08" form, e.g. "6281234567" becomes
     * "081234567"; other numbers are returned unchanged.
     */
    public String normalizePhone(String destination) {
        if (destination.startsWith("628")) {
            destination = "08" + destination.substring(3);
        }
        return destination;
    }

    /**
     * Stored as a decimal string rather than a long, so getLastConfirmPayment must parse it; the
     * "0" default means the action has never been recorded.
     */
    public void saveLastConfirmPayment(long time) {
        getPrefs().edit().putString("last_confirm_payment", String.valueOf(time)).apply();
    }

    public long getLastConfirmPayment() {
        return Long.parseLong(getPrefs().getString("last_confirm_payment", "0"));
    }

    /**
     * Stored as a string in the same way as the other timestamps in this class.
     */
    public void setLastSyncTime(long time) {
        getPrefs().edit().putString("last_sync_time", String.valueOf(time)).apply();
    }

    /**
     * Maps an already lowercased path to an Activity intent and returns null when nothing matches,
     * which makes handleUrl open the full url in a WebView. The checks are startsWith tests run in
     * order, so more specific prefixes must stay ahead of their shorter parents (the settings
     * sub-pages before "/in-app/settings"). url is used only where query parameters are needed.
     */
    public Intent resolveIntent(String url, String path) {
        if (null == path) {
            return null;
        }
        // Every "/in-app/" path is decided inside this block; one that matches no branch and no
        // menu pattern returns null here and never reaches the site paths below.
        if ( path.startsWith("/in-app/") ) {
            if ( path.startsWith("/in-app/edit-profile") ) {
                return new Intent(context, EditProfileActivity.class);
            } else if ( path.startsWith("/in-app/convert-pulsa") ) {
                return new Intent(context, ConvertPulsaActivity.class);
            } else if ( path.startsWith("/in-app/order-page") ) {
                try {
                    // url is made absolute so java.net.URL accepts it. parseQuery throws
                    // NullPointerException when the URL has no query string, which is why that
                    // exception is caught below.
                    Map<String, String> qs = parseQuery(new URL(toFullUrl(url)));
                    if ( qs.containsKey("product")) {
                        Intent intent = this.newOrderIntent();
                        intent.putExtra("product_id", qs.get("product"));
                        if ( qs.containsKey("provider_id") ) {
                            // A non-numeric provider_id throws NumberFormatException, which is
                            // caught below; the whole link then resolves to null instead of an
                            // order intent with no provider.
                            intent.putExtra("provider_id", Integer.parseInt(qs.get("provider_id")));
                        } else if ( qs.containsKey("provider_ids") ) {
                            try {
                                // parseQuery has already decoded the value once, so this is a
                                // second decode. For example, a raw "1%252C2" becomes "1%2C2" in
                                // parseQuery and "1,2" here. If the decode fails, the once-decoded
                                // value is stored instead.
                                String pids = URLDecoder.decode(qs.get("provider_ids"), StandardCharsets.UTF_8.name());
                                intent.putExtra("provider_ids", pids);
                            } catch (UnsupportedEncodingException ex){
                                intent.putExtra("provider_ids", qs.get("provider_ids"));
                            }
                        }
                        if ( qs.containsKey("phone") ) {
                            intent.putExtra("phone", qs.get("phone"));
                        }
                        if ( qs.containsKey("customer_id") ) {
                            intent.putExtra("customer_id", qs.get("customer_id"));
                        }
                        if ( qs.containsKey("voucher_id") ) {
                            intent.putExtra("voucher_id", qs.get("voucher_id"));
                        }
                        if ( qs.containsKey("background_color") ) {
                            intent.putExtra("attr_background_color", qs.get("background_color"));
                        }
                        if ( qs.containsKey("icon") ) {
                            intent.putExtra("attr_icon", qs.get("icon"));
                        }
                        if ( qs.containsKey("circle_icon") ) {
                            // Any value except "0" or "false" counts as true, so an empty
                            // "circle_icon=" enables the flag; show_icon below follows the same
                            // rule.
                            intent.putExtra("attr_circle_icon", !Objects.equals(qs.get("circle_icon"), "0") && !Objects.equals(qs.get("circle_icon"), "false"));
                        }
                        if ( qs.containsKey("show_icon") ) {
                            intent.putExtra("attr_show_icon", !Objects.equals(qs.get("show_icon"), "0") && !Objects.equals(qs.get("show_icon"), "false"));
                        }
                        if ( qs.containsKey("title") ) {
                            intent.putExtra("attr_title", qs.get("title"));
                        }
                        return intent;
                    }
                } catch (UnsupportedEncodingException ex) {
                    // ignored
                } catch (MalformedURLException ex) {
                    // ignored
                } catch (NullPointerException ex) {
                    // ignored
                } catch (NumberFormatException ex) {
                    // ignored
                }
            } else if ( path.startsWith("/in-app/share") ) {
                // Share links are checked in priority order: base64img opens ShareActivity,
                // otherwise text and then message open the system share chooser. A share link with
                // none of these keys falls through and resolves to null.
                try {
                    Map<String, String> qs = parseQuery(new URL(toFullUrl(url)));
                    if ( qs.containsKey("base64img") ) {
                        Intent intent = new Intent(context, ShareActivity.class);
                        intent.putExtra("base64img", qs.get("base64img"));
                        intent.setType("text/plain");
                        return intent;
                    } else if ( qs.containsKey("text") ) {
                        CharSequence title = null;
                        if ( qs.containsKey("title") ) {
                            title = qs.get("title");
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, qs.get("text"));
                        intent.setType("text/plain");
                        // The chooser title may stay null when the link has no "title" parameter.
                        return Intent.createChooser(intent, title);
                    } else if ( qs.containsKey("message") ) {
                        CharSequence title = null;
                        if ( qs.containsKey("title") ) {
                            title = qs.get("title");
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, qs.get("message"));
                        intent.setType("text/plain");
                        return Intent.createChooser(intent, title);
                    }
                } catch (UnsupportedEncodingException ex) {
                    // ignored
                } catch (MalformedURLException ex) {
                    // ignored
                } catch (NullPointerException ex) {
                    // ignored
                }
            } else if ( path.startsWith("/in-app/favorites") ) {
                return new Intent(context, FavoritesActivity.class);
            } else if ( path.startsWith("/in-app/shipping-address") ) {
                return new Intent(context, ShippingAddressActivity.class);
            } else if ( path.startsWith("/in-app/settings/change-password") ) {
                return new Intent(context, PasswordActivity.class);
            } else if ( path.startsWith("/in-app/settings/pin-app")) {
                // The three PIN sub-pages reuse SettingsActivity and tell it what to open through
                // the "action" extra.
                return new Intent(context, SettingsActivity.class).putExtra("action", "pin-app");
            } else if ( path.startsWith("/in-app/settings/pin-trx") ) {
                return new Intent(context, SettingsActivity.class).putExtra("action", "pin-trx");
            } else if ( path.startsWith("/in-app/settings/edit-pin") ) {
                return new Intent(context, SettingsActivity.class).putExtra("action", "edit-pin");
            } else if ( path.startsWith("/in-app/settings") ) {
                return new Intent(context, SettingsActivity.class);
            }
            // The id group is optional, so "/in-app/menu-list-page/" also matches and passes a
            // null "id" extra; only lowercase letters, digits and hyphens are accepted in the id.
            Pattern uid = Pattern.compile("^/in-app/menu-list-page/([-a-z0-9]+)?$");
            Matcher uid_matcher = uid.matcher(path);
            if (uid_matcher.matches()) {
                return new Intent(context, MenuListPageActivity.class).putExtra("id", uid_matcher.group(1));
            }
            uid = Pattern.compile("^/in-app/menu-tab-page/([-a-z0-9]+)?$");
            uid_matcher = uid.matcher(path);
            if (uid_matcher.matches()) {
                return new Intent(context, MenuTabPageActivity.class).putExtra("id", uid_matcher.group(1));
            }
            return null;
        } else if ( path.startsWith("/user/login") ) {
            return new Intent(context, LoginActivity.class);
        } else if ( path.startsWith("/user/forgot-password") ) {
            return getForgotPasswordIntent();
        } else if ( path.startsWith("/faq" ) ) {
            return new Intent(context, FaqActivity.class);
        } else if ( path.equals("/akun/verifikasi") ) {
            return new Intent(context, VerificationsActivity.class);
        } else if ( path.startsWith("/akun/profil") || path.startsWith("/user/logout") ) {
            return new Intent(context, AccountActivity.class);
        } else if ( path.startsWith("/akun/riwayat-saldo") ) {
            return new Intent(context, BalanceActivity.class);
        } else if ( path.startsWith("/akun/notifikasi") ) {
            return new Intent(context, NotificationActivity.class);
        } else if ( path.startsWith("/akun/transfer-saldo") ) {
            return new Intent(context, BalanceActivity.class).putExtra("transfer", true);
        } else if ( path.equals("/akun/deposit") ) {
            // An empty or missing "deposit_url" in the server config gives the native deposit
            // screen; any other value is loaded in a WebView.
            if ( getConfigValue("deposit_url", "").toString().isEmpty() ) {
                return getDepositIntent();
            }
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", getConfigValue("deposit_url", "").toString());
            return intent;
        } else if ( path.equals("/akun/riwayat-transaksi") ) {
            return new Intent(context, TransactionsActivity.class).putExtra("transfer", true);
        } else if ( path.startsWith("/akun/pengaturan") ) {
            return new Intent(context, SettingsActivity.class);
        } else if ( path.startsWith("/akun/contact-us") ) {
            return new Intent(context, ContactUsActivity.class);
        } else if ( path.startsWith("/testimonial") ) {
            return new Intent(context, TestimonialActivity.class);
        } else if ( path.startsWith("/blog") ) {
            // "/blog/some-post" opens the single post with slug "some-post"; "/blog" itself, or a
            // deeper path such as "/blog/a/b", opens the post list.
            Pattern slug = Pattern.compile("^/blog/([-a-z0-9]+)?$");
            Matcher slug_matcher = slug.matcher(path);
            if (slug_matcher.matches()) {
                return new Intent(context, BlogSinglePostActivity.class).putExtra("slug", slug_matcher.group(1));
            }
            return new Intent(context, BlogActivity.class);
        } else if ( path.equals("/") ) {
            return new Intent(context, HomeActivity.class);
        } else if ( path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$") ) {
            String[] sub_path = path.split("-");
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            try {
                intent.putExtra("id", Integer.valueOf(sub_path[sub_path.length - 1]));
            } catch (NumberFormatException ex) {
                return null;
            }
            return intent;
        }
        return null;
    }

    /**
     * Each entry needs id, name, template, rate, round and disabled. If any is missing, the JSON
     * error stops the loop and only the methods read so far are returned. A missing
     * "confirm_button" defaults to true.
     */
    public ArrayList getPaymentMethods() {
        ArrayList payments = new ArrayList<PaymentMethod>();
        String paymentsTxt = getPrefs().getString("payments", "[]");
        try {
            JSONArray jaPayments = new JSONArray(paymentsTxt);
            for (int i = 0; i < jaPayments.length(); i++) {
                JSONObject joPayment = jaPayments.getJSONObject(i);
                PaymentMethod payment = new PaymentMethod();
                payment.setId(joPayment.getString("id"));
                payment.setName(joPayment.getString("name"));
                payment.setTemplate(joPayment.getString("template"));
                payment.setRate(joPayment.getInt("rate"));
                payment.setRound(joPayment.getInt("round"));
                payment.setConfirmButton(!joPayment.has("confirm_button") || joPayment.getBoolean("confirm_button"));
                payment.setEnabled(!joPayment.getBoolean("disabled"));
                payments.add(payment);
            }
        } catch (JSONException e) {
            // diabaikan
        }
        return payments;
    }

    public Intent getDepositIntent() {
        return new Intent(context, DepositActivity.class);
    }

    /**
     * Clears the in-memory map and the stored list together so that getProductByKey cannot rebuild
     * entries from the old list.
     */
    public void clearProducts() {
        productCache.clear();
        getPrefs().edit().remove("products").apply();
    }

    public void clearValidators() {
        this.validators = null;
        getPrefs().edit().remove("validators").apply();
    }

    /**
     * Parses the stored array once and caches it; unreadable text is cached as an empty array, so
     * it is not parsed again until a save or clear.
     */
    public JSONArray getValidators() {
        if (this.validators != null) {
            return this.validators;
        }
        String validatorsTxt = getPrefs().getString("validators", "[]");
        try {
            this.validators = new JSONArray(validatorsTxt);
        } catch (JSONException e) {
            this.validators = new JSONArray();
        }
        return this.validators;
    }

    public Intent getForgotPasswordIntent() {
        return new Intent(context, ForgotPassActivity.class);
    }

    /**
     * On a miss, every stored product is parsed and put in the cache before the lookup is
     * repeated. An id that is not present therefore causes a full parse of the product list on
     * every call.
     */
    public Product getProductByKey(String id) {
        if (productCache.containsKey(id)) {
            return (Product) productCache.get(id);
        }
        ArrayList products = getProducts();
        for (int i = 0; i < products.size(); i++) {
            Product product = (Product) products.get(i);
            productCache.put(product.getId(), product);
        }
        if (productCache.containsKey(id)) {
            return (Product) productCache.get(id);
        }
        return null;
    }

    public void saveFcmToken(String fcm_token) {
        this.prefs.edit().putString("fcm_token", fcm_token).apply();
    }

    public String getFcmToken() {
        return this.prefs.getString("fcm_token", "");
    }

    public String getCustomMessageOrDefault(String key, String or_message) {
        return (String) getCustomMessage(key, or_message);
    }

    /**
     * Each entry of the server config "checkers" array is itself an array of label, target payment
     * id, category id and an optional fourth hint. A malformed entry is skipped alone, and the
     * result also replaces the cached list used by findChecker.
     */
    public ArrayList buildCheckers() {
        String checker_request_name = (String) getConfigValue("checker_request_name", "customer_info");
        JSONArray jcheckers = (JSONArray) getConfigValue("checkers", new JSONArray());
        ArrayList checkers = new ArrayList();
        for (int i = 0; i < jcheckers.length(); i++) {
            try {
                JSONArray checkerArray = jcheckers.getJSONArray(i);
                checkers.add(new Checker()
                        .setRequestName( checker_request_name )
                        .setLabel( checkerArray.getString(0) )
                        .setTargetPaymentId( checkerArray.getInt(1) )
                        .setCategoryId( checkerArray.getInt(2) )
                        .setHint( checkerArray.length() > 3 ? checkerArray.getString(3) : null )
                );
            } catch (JSONException e){
                // ignored
            }
        }
        this.checkers = checkers;
        return checkers;
    }

    /**
     * Returns the first checker whose target payment id or category id equals the argument. For
     * example, a checker with payment 5 and category 9 is returned both for (5, 1) and for (2, 9).
     */
    public Checker findChecker(int target_payment_id, int category_id) {
        if (checkers == null) {
            buildCheckers();
        }
        for (Object item : checkers) {
            Checker checker = (Checker) item;
            if (target_payment_id == checker.getTargetPaymentId() || category_id == checker.getCategoryId()) {
                return checker;
            }
        }
        return null;
    }

    /**
     * True only for a fixed set of four hosts, compared with the lowercased base-URL host from
     * getHost.
     */
    public boolean isSpecialHost() {
        return this.getHost().equals("store-c.example")
                || getHost().equals("store-d.example")
                || getHost().equals("store-e.example")
                || getHost().equals("app.store-e.example")
        ;
    }

    /**
     * Empties the id cache before storing so that getProductByKey rebuilds from the new list.
     */
    public void saveProducts(JSONArray products) {
        productCache.clear();
        getPrefs().edit().putString("products", products.toString()).apply();
    }

    /**
     * The stored style is read by getProductLayoutManager, where only "grid" changes the column
     * count; the default is "list".
     */
    public void saveProductLayout(String layout_style) {
        this.prefs.edit().putString("product_layout", layout_style).apply();
    }

    public String getProductLayout() {
        return this.prefs.getString("product_layout", "list");
    }

    /**
     * Stored as a string and parsed by getLastSendFeedback, with "0" when never set.
     */
    public void saveLastSendFeedback(long time) {
        getPrefs().edit().putString("last_send_feedback", String.valueOf(time)).apply();
    }

    public long getLastSendFeedback() {
        return Long.parseLong(getPrefs().getString("last_send_feedback", "0"));
    }

    /**
     * Updates the cache and prefs together, so getUsername and buildRequestParams use the new name
     * at once.
     */
    public void saveUsername(String username) {
        this.username = username;
        this.prefs.edit().putString("username", username).apply();
    }

    /**
     * Expects the server response to nest its settings under config.results. The main-page colour
     * and the transaction-PIN preference are derived from it on every save, and
     * "custom_contact_list" is added as false when absent. Without a "config" key, a minimal
     * config is stored and the colour is cleared, but the PIN preference is left unchanged.
     */
    public void saveConfig(JSONObject json) throws JSONException {
        if (json.has("config")) {
            JSONObject config = json.getJSONObject("config").getJSONObject("results");
            if (!config.has("custom_contact_list")) config.put("custom_contact_list", false);

            getPrefs().edit().putString("config", config.toString()).apply();
            // An empty colour string is handled like a missing one, so the stored colour is
            // removed instead of being set to "".
            if ( config.has("main_page_bgcolor") && !config.getString("main_page_bgcolor").isEmpty() ) {
                this.saveMainPageBgColor( config.getString("main_page_bgcolor") );
            } else {
                this.saveMainPageBgColor( null );
            }
            if ( config.has("pin_required") ) {
                getPrefs().edit().putBoolean("pref_use_pin_trx", config.getBoolean("pin_required")).apply();
            } else {
                getPrefs().edit().putBoolean("pref_use_pin_trx", false).apply();
            }
        } else {
            JSONObject config = new JSONObject().put("custom_contact_list", false);
            getPrefs().edit().putString("config", config.toString()).apply();
            this.saveMainPageBgColor( null );
        }
    }

    public void saveMainPage(JSONArray mainPage) {
        getPrefs().edit().putString("main_page", mainPage.toString()).apply();
    }

    /**
     * Each region needs id, name and a "cities" array whose items have id, name and an integer
     * postal_code. A JSON error ends parsing and returns the regions completed before it.
     */
    public ArrayList getRegionals() {
        ArrayList regionals = new ArrayList<Regional>();
        String regionalsTxt = getPrefs().getString("regional", "[]");
        try {
            JSONArray jaRegionals = new JSONArray(regionalsTxt);
            for (int i = 0; i < jaRegionals.length(); i++) {
                JSONObject joRegional = jaRegionals.getJSONObject(i);
                JSONArray jaCities = joRegional.getJSONArray("cities");
                ArrayList cities = new ArrayList<RegionalCity>();
                for (int j = 0; j < jaCities.length(); j++) {
                    JSONObject joCity = jaCities.getJSONObject(j);
                    RegionalCity city = new RegionalCity();
                    city.setId(joCity.getInt("id"));
                    city.setName(joCity.getString("name"));
                    city.setPostalCode(joCity.getInt("postal_code"));
                    cities.add(city);
                }
                Regional regional = new Regional();
                regional.setId(joRegional.getInt("id"));
                regional.setName(joRegional.getString("name"));
                regional.setCities(cities);
                regionals.add(regional);
            }
        } catch (JSONException e) {
            // diabaikan
        }
        return regionals;
    }

    public String getHost() {
        if ( this.cachedHost != null ) return this.cachedHost;
        try {
            URI uri = new URI( getBaseUrl() );
            this.cachedHost = uri.getHost().toLowerCase().replaceFirst( "www.", "" );
            return this.cachedHost;
        } catch (URISyntaxException e){
            // pass
        }
        return this.cachedHost;
    }

    /**
     * The image is shown only when the server config allows it (default true) and the user's own
     * preference is also on (default true).
     */
    public boolean shouldShowProductImage(){
        if ( (boolean) getConfigValue("show_product_image", true) ){
            return getPrefs().getBoolean("show_product_image", true);
        }

        return false;
    }

    /**
     * Sends the common auth and device parameters plus one batched "get" request for several
     * resources, with the transaction id used in both the testimonial and transaction_details
     * sub-requests; the response goes to callback.
     */
    public void requestTransactionDetails(ApiClient apiClient, int id, ApiClient.ApiCallback callback) {
        Map data = buildRequestParams();
        data.put("requests[0]", "recaptcha_key");
        data.put("requests[1]", "account");
        data.put("requests[2]", "print_logo");
        data.put("requests[3]", "payments");
        data.put("requests[testimonial][transaction_id]", String.valueOf(id));
        data.put("requests[transaction_details][id]", String.valueOf(id));
        data.put("requests[transaction_details][product_choices_support]", "1");

        apiClient.post(buildApiUrl("get"),
                data,
                callback
        );
    }

    /**
     * Merges into the "vouchers" object keyed by product id, replacing only that product's array.
     * If the stored text cannot be parsed, nothing is written.
     */
    public void saveVouchers(String product_id, JSONArray vouchers) {
        String vouchers_txt = getPrefs().getString("vouchers", null);
        try {
            JSONObject jovouchers;
            if (vouchers_txt == null) {
                jovouchers = new JSONObject();
            } else {
                jovouchers = new JSONObject(vouchers_txt);
            }
            jovouchers.put(product_id, vouchers);
            getPrefs().edit().putString("vouchers", jovouchers.toString()).apply();
        } catch (JSONException e) {
            // diabaikan
        }
    }

    /**
     * Merges the given id-to-description pairs into the stored "vouchers_description" object;
     * existing keys are replaced, and keys that are not given are kept.
     */
    public void saveVouchersDescription(Map<String, String> vouchers_des) {
        String vouchers_des_txt = getPrefs().getString("vouchers_description", "{}");
        try {
            JSONObject jovouchers_des = new JSONObject(vouchers_des_txt);
            for (Map.Entry<String, String> i : vouchers_des.entrySet()) {
                System.out.println( i.getKey() + " = " + i.getValue() );
                if ( jovouchers_des.has( i.getKey() ) ) {
                    jovouchers_des.remove( i.getKey() );
                }
                jovouchers_des.put(i.getKey(), i.getValue());
            }
            getPrefs().edit().putString("vouchers_description", jovouchers_des.toString()).apply();
        } catch (JSONException ignored) {
            // diabaikan
        }
    }

    /**
     * Looks up a description saved by saveVouchersDescription under the voucher id as a string;
     * returns null when it is absent or unreadable.
     */
    public String getStoredVoucherDescription(int voucher_id){
        String vouchers_des = getPrefs().getString("vouchers_description", "{}");
        String voucher_id_s = String.valueOf( voucher_id );
        try {
            JSONObject jo = new JSONObject(vouchers_des);
            if (jo.has(voucher_id_s)){
                return jo.getString(voucher_id_s);
            }
        } catch (JSONException e){
            // diabaikan
        }
        return null;
    }

    /**
     * regions is keyed by provider id as a string, e.g. a key "12" keeps vouchers whose provider
     * id is 12. A null map returns every voucher of the product unfiltered.
     */
    public ArrayList filterVouchers(String productId, LinkedHashMap regions) {
        ArrayList<VoucherParser> vouchers = getVouchers(productId);
        if(regions == null) return vouchers;
        ArrayList<VoucherParser> filteredVouchers = new ArrayList<VoucherParser>();
        for(int v = 0; v < vouchers.size(); v++) {
            if(regions.containsKey(String.valueOf(vouchers.get(v).getProviderId())))
                filteredVouchers.add(vouchers.get(v));
        }
        return filteredVouchers;
    }

    /**
     * Uses the string resource as the fallback when the app config has no custom message for key.
     */
    public String getCustomMessageRes(String key, int res) {
        return (String) getCustomMessage(key, context.getString(res));
    }

    public void clearVouchersDescription() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    public boolean usePinTrx() {
        return getPrefs().getBoolean("pref_use_pin_trx", false);
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, using the platform default charset
     * for the bytes. Or-ing with 0x100 forces three hex digits so that substring(1, 3) keeps a
     * leading zero: byte 0x0a becomes "10a", and then "0a". An empty input returns null.
     */
    public String md5(String st) {
        if (st.isEmpty()) return null;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(st.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digest) {
                String h = Integer.toHexString(0xFF & digestByte | 0x100);
                hexString.append(h.substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // diabaikan
        }
        return null;
    }

    public void saveSort(boolean b) {
        this.prefs.edit().putBoolean("sort", b).apply();
    }

    /**
     * Sorting defaults to enabled until saveSort stores false.
     */
    public boolean isSortEnabled() {
        return this.prefs.getBoolean("sort", true);
    }

    /**
     * Updates the cache and prefs together; getToken, buildRequestParams and buildAutoLoginUrl
     * read the new token at once.
     */
    public void saveToken(String token) {
        this.token = token;
        this.prefs.edit().putString("token", token).apply();
    }

    /**
     * Keeps the given array as the cache, so later changes to that array object are visible
     * through getValidators.
     */
    public void saveValidators(JSONArray validators) {
        this.validators = validators;
        getPrefs().edit().putString("validators", validators.toString()).apply();
    }

    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    /**
     * Converts a touch point in view coordinates to a character offset in the text; returns -1
     * when the TextView has not laid out its text yet.
     */
    public int getOffsetForPoint(TextView textView, float x, float y) {
        if (textView.getLayout() == null) {
            return -1;
        }
        int line = getLineAt(textView, y);
        return getOffsetAt(textView, line, x);
    }

    /**
     * Clamps y into the content area between the top and bottom padding, then adds the vertical
     * scroll so that the layout receives a position in text coordinates.
     */
    private int getLineAt(TextView tv, float y) {
        y = Math.max(0, y - tv.getTotalPaddingTop());
        y = Math.min(tv.getHeight() - tv.getTotalPaddingBottom() - 1, y);

        y += tv.getScrollY();
        return tv.getLayout().getLineForVertical((int) y);
    }

    private int getOffsetAt(TextView tv, int line, float x) {
        x = getTextX(tv, x);
        return tv.getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * Same clamping horizontally: the x position is kept between the left padding and the last
     * pixel before the right padding, then the horizontal scroll is added.
     */
    private float getTextX(TextView tv, float x) {
        x = Math.max(0, x - tv.getTotalPaddingLeft());
        x = Math.min(tv.getWidth() - tv.getTotalPaddingRight() - 1, x);

        x += tv.getScrollX();
        return x;
    }

    /**
     * Every URL builder in this class prefixes this value, which TextCodec.b produces from two
     * constant strings on each call.
     */
    private String getBaseUrl() {
        return TextCodec.b("d1b6660afd413a8b", "MjQ1IxDnL5I0GlWvTUfwOiArptcid8pmNU4uHm3eigRpglQ3fOOEtJcSb9hEHJjO").toString();
    }

    /**
     * Looks first in the product's stored voucher list for a matching id that has a "description";
     * otherwise, or when parsing fails, it falls back to the separately stored descriptions.
     */
    public String getVoucherDescription(String product_id, int voucher_id) {
        String vouchers_txt = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject jovouchers = new JSONObject(vouchers_txt);

            if (jovouchers.has(product_id)) {
                JSONArray vouchers = jovouchers.getJSONArray(product_id);

                for (int i = 0; i<vouchers.length(); i++){
                    JSONObject voucher = vouchers.getJSONObject(i);
                    if (voucher.getInt("id") == voucher_id && voucher.has("description") ) {
                        return voucher.getString("description");
                    }
                }

            }
        } catch (JSONException e) {
            // diabaikan
        }
        return getStoredVoucherDescription(voucher_id);
    }

    public void saveShowProductImage(boolean show_product_image){
        getPrefs().edit().putBoolean("show_product_image", show_product_image).apply();
    }

    /**
     * Returns an empty list when no products were ever saved. Each product needs id, name, image
     * and labels.provider and labels.voucher; a missing one ends parsing with the products read so
     * far. The boolean flags default to true when absent, and labels, input types and payments are
     * set only when present.
     */
    public ArrayList<Product> getProducts() {
        ArrayList products = new ArrayList<Product>();
        String productsTxt = getPrefs().getString("products", null);
        if (productsTxt != null) {
            try {
                JSONArray jaProducts = new JSONArray(productsTxt);
                for (int i = 0; i < jaProducts.length(); i++) {
                    JSONObject joProduct = jaProducts.getJSONObject(i);
                    JSONObject joLabels = joProduct.getJSONObject("labels");
                    Product product = new Product();
                    product.setId(joProduct.getString("id"));
                    product.setName(joProduct.getString("name"));
                    product.setImageUrl(joProduct.getString("image"));
                    product.setProviderLabel(joLabels.getString("provider"));
                    product.setVoucherLabel(joLabels.getString("voucher"));
                    if (joProduct.has("payments")) {
                        ArrayList<String> payments = new ArrayList<String>();
                        JSONArray jaPayments = joProduct.getJSONArray("payments");
                        for (int j = 0; j < jaPayments.length(); j++) {
                            payments.add(jaPayments.getString(j));
                        }
                        product.setPayments(payments);
                    }
                    product.setUsePhoneNumber(!joProduct.has("use_phone_number") || joProduct.getBoolean("use_phone_number"));
                    if (joLabels.has("phone_number")) {
                        product.setPhoneNumberLabel(joLabels.getString("phone_number"));
                    }
                    if (joLabels.has("customer_id")) {
                        product.setCustomerIdLabel(joLabels.getString("customer_id"));
                    }
                    if (joProduct.has("input_types")) {
                        if (joProduct.getJSONObject("input_types").has("phone_number"))
                            product.setPhoneNumberInputType(joProduct.getJSONObject("input_types").getString("phone_number"));
                        if (joProduct.getJSONObject("input_types").has("customer_id"))
                            product.setCustomerIdInputType(joProduct.getJSONObject("input_types").getString("customer_id"));
                    }
                    product.setReplace628(!joProduct.has("replace628") || joProduct.getBoolean("replace628"));
                    product.setShowCustomerIdButtons(!joProduct.has("show_customer_id_buttons") || joProduct.getBoolean("show_customer_id_buttons"));
                    product.setShowPhoneNumberButtons(!joProduct.has("show_phone_number_buttons") || joProduct.getBoolean("show_phone_number_buttons"));
                    products.add(product);
                }
            } catch (JSONException e) {
                // diabaikan
            }
        }
        return products;
    }

    /**
     * A null product_id collects the vouchers of every product; an id with no stored entry returns
     * an empty list. Each item is parsed by VoucherParser.fromJson.
     */
    public ArrayList getVouchers(String product_id) {
        ArrayList vouchers = new ArrayList<VoucherParser>();
        String vouchers_txt = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject jovouchers = new JSONObject(vouchers_txt);
            if (product_id == null || jovouchers.has(product_id)) {
                Iterator it = jovouchers.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // compare
                    if (product_id != null && !product_id.equals(key)) {
                        continue;
                    }
                    JSONArray jaVouchers = jovouchers.getJSONArray(key);
                    for (int i = 0; i < jaVouchers.length(); i++) {
                        JSONObject joVoucher = jaVouchers.getJSONObject(i);
                        vouchers.add(VoucherParser.fromJson(context, joVoucher));
                    }
                }
            }
        } catch (JSONException e) {
            // diabaikan
        }
        return vouchers;
    }

    /**
     * A leading slash is optional, e.g. "get" and "/get" both give the base URL plus
     * "/api/v2/get"; null gives the bare "/api/v2" root.
     */
    public String buildApiUrl(String v2Path) {
        if (v2Path != null) {
            if (v2Path.startsWith("/")) {
                return getBaseUrl() + "/api/v2" + v2Path;
            } else {
                return getBaseUrl() + "/api/v2/" + v2Path;
            }
        } else {
            return getBaseUrl() + "/api/v2";
        }
    }

    /**
     * Links whose host is neither the base host nor a trusted host, or that have no host, open in
     * an external browser. Links in the app are resolved to an Activity, otherwise they open in
     * the WebView with auto-login. The lowercased copy is used only for matching; the original
     * case is kept for the URL that is opened. A URI that cannot be parsed also goes to the
     * browser.
     */
    public void handleUrl(String url) {
        // make full url
        String o_url = toFullUrl(url);
        URI uri;
        try {
            uri = new URI(o_url.toLowerCase());
            String host = uri.getHost();
            if (host == null || (!host.replaceFirst("^www\\.", "").equals(getHost()) && !Arrays.asList(trustedHosts).contains(host.replaceFirst("^www\\.", "")))) {
                // open in browser if host not in trusted host
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(o_url));
                context.startActivity(intent);
                return;
            }
            if (uri.getPath() != null) {
                Intent intent = resolveIntent(o_url, uri.getPath().toLowerCase());
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    openWebView(o_url);
                }
            } else {
                openWebView(o_url);
            }
        } catch (URISyntaxException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(o_url));
            context.startActivity(intent);
        }
    }

    /**
     * The first occurrence of a key wins and keys without "=" get an empty value. For example,
     * "a=1&a=2&b" gives {a=1, b=}. A pair beginning with "=" keeps the whole pair undecoded as its
     * key. The LinkedHashMap keeps query order, and a URL without a query throws
     * NullPointerException at split.
     */
    public static Map parseQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> qs = new LinkedHashMap<>();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String key;
            String value;
            int idx = pair.indexOf("=");
            if (idx > 0) {
                key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
            } else {
                key = pair;
            }
            if (!qs.containsKey(key)) {
                if ((idx > 0 ) && (pair.length() > ++idx)) {
                    value = URLDecoder.decode(pair.substring(idx), "UTF-8");
                } else {
                    value = "";
                }
                qs.put(key, value);
            }
        }
        return qs;
    }

    /**
     * Returns true only when every named permission is granted; a null context, a null array or an
     * empty argument list also return true.
     */
    public boolean hasPermissions(String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads a key from the "app_config" JSON pref, parsing it on every call; returns or_value when
     * the key is absent or the text is unreadable.
     */
    public Object getAppConfigValue(String key, Object or_value) {
        try {
            String configTxt = prefs.getString("app_config", new JSONObject().toString());
            JSONObject joconfig = new JSONObject(configTxt);
            if (joconfig.has(key)) {
                return joconfig.get(key);
            }
        } catch (JSONException e) {
            // diabaikan
        }
        return or_value;
    }

    /**
     * Same lookup over the server config stored by saveConfig; the returned Object is cast by
     * callers, so its JSON type must match what they expect.
     */
    public Object getConfigValue(String key, Object or_value) {
        try {
            String configTxt = prefs.getString("config", new JSONObject().toString());
            JSONObject joconfig = new JSONObject(configTxt);
            if (joconfig.has(key)) {
                return joconfig.get(key);
            }
        } catch (JSONException e) {
            // diabaikan
        }
        return or_value;
    }

    /**
     * Returns the cached name, loading it from prefs once; an empty string means no user is
     * stored.
     */
    public String getUsername() {
        if (this.username != null) {
            return this.username;
        }
        this.username = this.prefs.getString("username", "");
        return this.username;
    }

    public boolean usePinApp() {
        return getPrefs().getBoolean("pref_use_pin_app", false);
    }

    /**
     * Puts the new number first, then keeps older numbers in order, skipping duplicates of it, up
     * to 10 in total. For example, the list [a, b, c] with b added becomes [b, a, c]. Lists are
     * stored per geosector key inside the "last_numbers" object.
     */
    public void addRecentNumber(String geosector, String number) {
        String temp = getPrefs().getString("last_numbers", "{}");
        try {
            JSONObject json = new JSONObject(temp);
            JSONArray numbers = new JSONArray();
            numbers.put(number);
            if (json.has(geosector)) {
                JSONArray old_json = json.getJSONArray(geosector);
                for (int i = 0; i < old_json.length(); i++) {
                    if (numbers.length() < 10 && !old_json.getString(i).equals(number)) {
                        numbers.put(old_json.getString(i));
                    }
                }
            }
            json.put(geosector, numbers);
            getPrefs().edit().putString("last_numbers", json.toString()).apply();
        } catch (JSONException e) {
            // diabaikan
        }
    }

    /**
     * Replaces the whole list for one geosector with the given order, with no cap or duplicate
     * removal, and leaves other sectors unchanged.
     */
    public void saveRecentNumbers(String geosector, ArrayList<String> list) {
        String recent_numbers = getPrefs().getString("last_numbers", "{}");
        try {
            JSONObject json = new JSONObject(recent_numbers);
            JSONArray numbers = new JSONArray();
            for (String s : list) {
                numbers.put(s);
            }
            json.put(geosector, numbers);
            getPrefs().edit().putString("last_numbers", json.toString()).apply();
        } catch (JSONException e) {
            // diabaikan
        }
    }

    /**
     * Returns null, not an empty list, when nothing was stored, the sector has no entry or the
     * stored text cannot be parsed.
     */
    public ArrayList getRecentNumbers(String geosector) {
        String last_numbers = getPrefs().getString("last_numbers", null);
        if (last_numbers != null) {
            try {
                JSONObject json = new JSONObject(last_numbers);
                if (json.has(geosector)) {
                    ArrayList<String> numbers = new ArrayList<>();
                    JSONArray old_json = json.getJSONArray(geosector);
                    for (int i = 0; i < old_json.length(); i++) {
                        numbers.add(old_json.getString(i));
                    }
                    return numbers;
                }
            } catch (JSONException e) {
                // ignored
            }
        }
        return null;
    }

    /**
     * A fixed fallback section in the main-page layout format: one titled section whose items
     * carry id, title, background colour, an asset icon path and an empty link.
     */
    public JSONArray getDefaultProductCategories() throws JSONException {
        return new JSONArray("[{\"title\":\"Kategori Produk\",\"contents\":[{\"id\":\"pulsa\",\"title\":\"Telkomsel\",\"background_color\":\"#fe0022\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/telkomsel.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Indosat\",\"background_color\":\"#fed500\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/indosat.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"XL Axiata\",\"background_color\":\"#1c3771\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/xl.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"AXIS\",\"background_color\":\"#712c92\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/axis.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Three\",\"background_color\":\"#b02e7f\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/three.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Smartfren\",\"background_color\":\"#ff0f57\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/smartfren.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Token PLN\",\"background_color\":\"#006492\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/pln.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Gojek\",\"background_color\":\"#00ac0b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/gojek.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"OVO\",\"background_color\":\"#4d2ca1\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/ovo.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"DANA\",\"background_color\":\"#339fed\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/dana.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"ShopeePay\",\"background_color\":\"#ee4b2b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/shopeepay.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Maxim\",\"background_color\":\"#ffcd00\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/maxim.png\",\"link\":\"\"}]}]");
    }

    /**
     * Looks up a key in the app config's "custom_messages" object; the value may be any JSON type,
     * and or_value is returned when the key is absent.
     */
    public Object getCustomMessage(String key, Object or_value) {
        JSONObject messages = (JSONObject) getAppConfigValue("custom_messages", new JSONObject());
        if (messages.has(key)) {
            try {
                return messages.get(key);
            } catch (JSONException ignored) {
                // default
            }
        }
        return or_value;
    }

    /**
     * Turns on JavaScript and exposes a NavigationHelper bridge named "w38s", using the given
     * helper or a new one bound to the activity. Downloads are handed to an external ACTION_VIEW
     * intent. When force-dark is supported, darkening follows the system night mode, using
     * force-dark below Android Q and algorithmic darkening from Q on.
     */
    public void configureWebView(Activity activity, WebView webView, NavigationHelper cb) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString("WebView");
        if (cb != null) {
            webView.addJavascriptInterface(cb.attach(webView), "w38s");
        } else {
            webView.addJavascriptInterface(new NavigationHelper(activity, false).attach(webView), "w38s");
        }
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        });

        // Force Dark Mode
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                // The light and undefined modes both turn darkening off so that pages keep their
                // own colours.
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_OFF);
                    } else {
                        if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, false);
                        }
                    }
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true);
                        }
                    } else {
                        WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_ON);
                    }
                    break;
            }
        }
    }

    public Intent newOrderIntent() {
        return new Intent(context, OrderActivityV3.class);
    }

    /**
     * Wraps the HTML fragment in a full page with the bundled stylesheet and the font named by
     * R.string.font. The asset base URL lets relative references in content load from app assets.
     */
    public void loadHtmlContent(Activity activity, WebView webView, String content, NavigationHelper cb) {
        this.configureWebView(activity, webView, cb);
        webView.loadDataWithBaseURL(
                "file:///android_asset/",//String baseUrl
                "<!DOCTYPE html><html lang=\"en\"><head>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                        "<link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\">" +
                        "<style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/" + activity.getString(R.string.font) + "');}*{font-family: 'OpenSans-Regular';}</style>" +
                        "</head><body><div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">" + content + "</div></body></html>",// String data,
                "text/html",//String mimeType,
                "UTF-8",//String encoding,
                null//String historyUrl
        );
    }

    /**
     * Paper widths offered for printing.
     */
    public String[] getPaperSizes() {
        return new String[]{"58mm", "80mm"};
    }

    /**
     * Links in the app that no screen handles open in the WebView with auto-login enabled.
     */
    private void openWebView(String url) {
        openWebViewWithAutoLogin(url, true);
    }

    /**
     * Uses the server config path when it is non-empty and a fixed relative path otherwise; the
     * result is relative, so callers must make it absolute.
     */
    public String getKtpVerificationPath() {
        String path = (String) getConfigValue("ktp_verification_url", "");
        if (!path.isEmpty()) {
            return path;
        }
        return "akun/verifikasi-ktp";
    }

    /**
     * WebViewActivity receives both the URL and the auto-login flag as extras.
     */
    private void openWebViewWithAutoLogin(String url, boolean autologin) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("autologin", autologin);
        context.startActivity(intent);
    }

    /**
     * Counts rows in the "favorites" table for the voucher id; the helper is closed by
     * try-with-resources after each call.
     */
    public boolean hasFavorite(int voucher_id) {
        try (SQLiteOpenHelper dbHelper = new FavoritesDbHelper(context)) {
            long count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "favorites", "voucher_id=" + voucher_id, null);
            return count != 0;
        }
    }

    public String toFullUrl(String url) {
        if (url.contains("http://") || url.contains("https://")) {
            return url;
        }
        return this.resolveUrl(url);
    }

    /**
     * Formats in the Indonesian locale and removes a ",00" fraction, e.g. a result ending in
     * "15.000,00" ends in "15.000"; any other fraction such as ",50" is kept.
     */
    public String formatCurrency(double amount) {
        Locale indo = new Locale("in", "ID");
        NumberFormat rupiahFormat = NumberFormat.getCurrencyInstance(indo);
        return rupiahFormat.format(amount).replace(",00", "");
    }

    /**
     * Fixes the width at 252 px and keeps the aspect ratio. For example, 504×200 gives a ratio of
     * 2.52 and a 252×100 result. A zero-height bitmap would make the ratio infinite.
     */
    private Bitmap scaleLogo(Bitmap data) {
        int TARGET_WIDTH = 252;
        int originalWidth = data.getWidth();
        int originalHeight = data.getHeight();
        float ratio = (float) originalWidth / originalHeight;
        return Bitmap.createScaledBitmap(data, TARGET_WIDTH, Math.round(TARGET_WIDTH / ratio), false);
    }

    /**
     * Joins the path to the base URL with exactly one slash when the path has none, e.g. "faq" and
     * "/faq" both give base plus "/faq"; null returns the base URL itself.
     */
    public String resolveUrl(String url) {
        if (url != null) {
            if (url.startsWith("/")) {
                return getBaseUrl() + url;
            } else {
                return getBaseUrl() + "/" + url;
            }
        } else {
            return getBaseUrl();
        }
    }

    public boolean isDarkMode() {
        return isDarkModeFor(context);
    }

    /**
     * Returns false for every context, so ui_mode is always sent as "light" by appendUiMode and
     * buildRequestParams.
     */
    public boolean isDarkModeFor(Context context) {
        return false;
    }

    /**
     * Adds the ui_mode parameter with "&" or "?" depending on whether a query exists, e.g. "x?a=1"
     * becomes "x?a=1&ui_mode=light"; a URL that already contains it is returned unchanged.
     */
    public String appendUiMode(String url) {
        String q = "ui_mode=" + ( isDarkMode() ? "dark" : "light" );
        if ( url.contains(q) ) {
            return url;
        } else if ( url.contains("?") ) {
            return url + "&" + q;
        } else {
            return url + "?" + q;
        }
    }

    /**
     * Null stays null, so callers can pass an optional image field directly.
     */
    public String getImageUrl(String url) {
        return url == null ? null : toFullUrl(url);
    }

    public String prepareUrl(String url) {
        return appendUiMode(toFullUrl(url));
    }

    /**
     * Passes the stored username and token as query parameters, and the absolute target as Base64
     * that is then URI-encoded, so the line breaks that Base64.DEFAULT inserts are escaped as
     * well.
     */
    public String buildAutoLoginUrl(String url) {
        return buildApiUrl("autologin?auth_username=" + Uri.encode(this.getUsername()) + "&auth_token=" + Uri.encode(this.getToken()) + "&redirect=" + Uri.encode(Base64.encodeToString(toFullUrl(url).getBytes(), Base64.DEFAULT)));
    }

    /**
     * Builds a new map on each call, so callers can add request keys freely. The version fields
     * stay empty strings if the package lookup fails, and the location defaults to empty strings
     * with a 0 timestamp.
     */
    public Map buildRequestParams() {
        String ver_name = "";
        String ver_code = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            ver_code = String.valueOf(info.versionCode);
            ver_name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // pass
        }
        Map params = new HashMap();
        params.put("auth_username", this.getUsername());
        params.put("auth_token", this.getToken());
        params.put("app_version_code", ver_code);
        params.put("app_version_name", ver_name);
        params.put("app_reg_id", this.getFcmToken());
        params.put("longitude", this.prefs.getString("longitude", ""));
        params.put("latitude", this.prefs.getString("latitude", ""));
        params.put("location_updated", String.valueOf( this.prefs.getLong("location_updated", 0) ));
        params.put("ui_mode", this.isDarkMode() ? "dark" : "light");
        params.put("c_rswa", "0");
        params.put("c_rswe", "0");
        params.put("c_rswa_e", "0");
        params.put("c_gg", "0");
        params.put("c_rc", "1");
        params.put("c_pn", "1");
        params.put("c_h2w", "0");
        params.put("vss", "1");
        return params;
    }

    /**
     * Returns the cached token, loading it from prefs once; an empty string means the user is not
     * signed in.
     */
    public String getToken() {
        if (this.token != null) {
            return this.token;
        }
        this.token = this.prefs.getString("token", "");
        return this.token;
    }

    /**
     * Aliases for the same stored username and token, used where auth is phrased as a username and
     * password pair.
     */
    public String getAuthUsername() {
        return getUsername();
    }

    public String getAuthPassword() {
        return getToken();
    }

    /**
     * Created once from the "permissions" custom-message object in the app config and then reused;
     * a later change to that config is not seen by the cached helper.
     */
    public PermissionHelper getPermissions() {
        if (this.permissions != null) {
            return this.permissions;
        }
        this.permissions = new PermissionHelper(context, (JSONObject) getCustomMessage("permissions", new JSONObject()));
        return this.permissions;
    }

}
