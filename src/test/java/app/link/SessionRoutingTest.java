package app.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.w38s.AccountActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.HomeActivity;
import com.w38s.MenuTabPageActivity;
import com.w38s.OrderActivityV3;
import com.w38s.ProductDetailsActivity;
import com.w38s.SettingsActivity;
import com.w38s.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import testutil.AppTest;

public class SessionRoutingTest extends AppTest {
    private Activity origin;
    private AppSession session;

    /** Opens the URL through the session and returns the intent it started. */
    private Intent route(String url) {
        session.handleUrl(url);
        return shadowOf(origin).getNextStartedActivity();
    }

    /** The started intent targets the class, and that screen opens. */
    private void assertOpens(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(screen, intent).setup();
    }

    @Test
    public void handleUrlOpensTheScreenOfEachPath() {
        // as in the app, the first screen creates the session
        origin = Robolectric.buildActivity(AccountActivity.class).setup().get();
        session = AppSession.getInstance(origin);
        login("budi");
        String base = backend.baseUrl();

        assertOpens(HomeActivity.class, route(base + "/"));

        Intent product = route(base + "/produk/pulsa/telkomsel/telkomsel-10000-12");
        assertEquals(12, product.getIntExtra("id", 0));
        assertOpens(ProductDetailsActivity.class, product);

        Intent settings = route(base + "/in-app/settings/pin-trx");
        assertEquals("pin-trx", settings.getStringExtra("action"));
        assertOpens(SettingsActivity.class, settings);

        Intent order = route(base + "/in-app/order-page?product=p&phone=0812");
        assertEquals("p", order.getStringExtra("product_id"));
        assertEquals("0812", order.getStringExtra("phone"));
        assertOpens(OrderActivityV3.class, order);

        Intent post = route(base + "/blog/some-post");
        assertEquals("some-post", post.getStringExtra("slug"));
        assertOpens(BlogSinglePostActivity.class, post);

        Intent tab = route(base + "/in-app/menu-tab-page/abc");
        assertEquals("abc", tab.getStringExtra("id"));
        assertOpens(MenuTabPageActivity.class, tab);

        // an unknown path is shown in the web view, logged in automatically
        Intent web = route(base + "/halaman/lain");
        assertEquals(base + "/halaman/lain", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("autologin", false));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(session.buildAutoLoginUrl(base + "/halaman/lain"), shadowOf(webView).getLastLoadedUrl());

        Intent browser = route("https://example.org/x");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/x"), browser.getData());
        assertNull(browser.getComponent());

        // a host that only holds a trusted one's name after "www" and one more character is not trusted
        Intent other = route("https://www2telegram.org/x");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertNull(other.getComponent());
    }
}
