package app.home2;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.home.HomeBuilder;

import belanja.kuota.id.R;

/**
 * Shows data.url in a WebView inside an inflated layout with a progress bar.
 */
public class WebContentView
{
    public final HomeBuilder context;
    public final View root;
    public final WebData data;
    private final ProgressBar progressBar;
    private final WebView webView;

    public static class WebData
    {
        public String url;
    }

    public WebContentView(HomeBuilder context, WebData data)
    {
        this.context = context;
        this.data = data;
        root = View.inflate(context.activity, R.layout.main_content_web_view, null);
        progressBar = root.findViewById(R.id.progressBar);
        webView = root.findViewById(R.id.webView);
    }

    public WebContentView load()
    {
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Only the page's own URL stays in the view; other links are opened by the app
                String webUrl = context.dataManager.resolveUrl(data.url).toLowerCase();
                // The comparison ignores case and one trailing slash, so ".../Page" and
                // ".../page/" count as the same page.
                if(!webUrl.endsWith("/"))
                {
                    webUrl += "/";
                }

                String loadUrl = url.toLowerCase();
                if(!loadUrl.endsWith("/"))
                {
                    // Only the compared copy gets the slash; the link is opened as it came.
                    loadUrl += "/";
                }

                if(loadUrl.equals(webUrl))
                {
                    return false;
                }

                context.dataManager.handleUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The progress bar is hidden only when a page finishes loading. A failed main page
                // hides the whole root instead.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                // This fires for any resource the page loads; only a failed main page hides the
                // whole view.
                if(request.isForMainFrame())
                {
                    root.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                if(request.isForMainFrame())
                {
                    root.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                // Only a challenge from the app's own host is answered with the data manager's
                // credentials; any other host's is cancelled.
                if(host != null && host.toLowerCase().replaceFirst("^www\\.", "").equals(context.dataManager.getHost()))
                {
                    handler.proceed(context.dataManager.getAuthUsername(), context.dataManager.getAuthPassword());
                }
                else
                {
                    handler.cancel();
                }
            }
        });

        context.dataManager.configureWebView(context.activity, webView, context.listener);

        // The client is installed before loading, so the first load already goes through its
        // callbacks. The load uses prepareUrl, while the link check compares against resolveUrl.
        webView.loadUrl(context.dataManager.prepareUrl(data.url));

        return this;
    }
}
