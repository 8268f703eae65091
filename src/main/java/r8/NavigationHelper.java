package r8;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The JavaScript bridge of the app's WebViews. AppSession.configureWebView registers the object
 * returned by attach(WebView) under the name "w38s". No page script of the app calls into it, so it
 * exposes no methods yet.
 */
public class NavigationHelper {
    final Activity activity;
    /** true when a screen made it for its own WebViews; AppSession passes false for its default one. */
    final boolean ownScreen;
    WebView webView;

    public NavigationHelper(Activity activity) {
        this(activity, true);
    }

    public NavigationHelper(Activity activity, boolean ownScreen) {
        this.activity = activity;
        this.ownScreen = ownScreen;
    }

    /** Binds the bridge to the WebView and returns the object to add as its JavaScript interface. */
    public Object attach(WebView webView) {
        this.webView = webView;
        return this;
    }
}
