/*
 * Shows an HTML ad in a WebView held inside a RelativeLayout, loaded either from a URL or from a
 * built-in page template filled with an ad definition, colors and margins. init() has to be called
 * first, since the constructors only build the layout and init() creates the WebView. reload()
 * loads content, CustomWebViewClient reads the page HTML back after it finishes, and
 * onHtmlReceived decides on the main thread whether an ad is present, showing or hiding the view
 * and notifying the OnPreparedListener. Link navigation is handed to Tools instead of happening
 * inside the WebView.
 */
package cz.dornetix.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cz.dornetix.tools.Tools;

public class AdView extends RelativeLayout {

    /**
     * Handles page events for the ad WebView: measures the loaded HTML, blanks the page on errors
     * and sends link navigation out of the view.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Undoes the fixed height set in reload() so the view can take the height of the new
            // content.
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.requestLayout();
            // Reads the whole document back as one string, which the callback passes on for the
            // length check.
            view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html) {
                            onHtmlReceived(html);
                        }
                    });
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On this older error callback any error clears the page to the empty body.
            view.loadData(EMPTY_DATA, "text/html", "utf-8");
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from navigating; the link is opened through Tools
            // instead.
            Tools.openUrl(url, getContext());
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            Tools.openUri(request.getUrl(), getContext());
            return true;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed image or tracker leaves the ad page as it is; only a failed main page is
            // cleared.
            if (!request.isForMainFrame())
                return;
            // Clear the view on error
            view.loadUrl("about:blank");
            // The empty body then replaces the blank page, so the view shows no error page.
            view.loadData(EMPTY_DATA, "text/html", "utf-8");
        }
    }

    private class JavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            onHtmlReceived(html);
        }
    }

    /**
     * A minimal body with no margin or padding, loaded to clear the view.
     */
    private static final String EMPTY_DATA = "<body style=\"margin: 0; padding: 0\">";
    /**
     * Page template; reload() replaces the square-bracket markers: ad_def with the ad definition,
     * bg_color and ad_color with hex colors written without '#', and tm and bm with pixel padding.
     */
    private static final String AD_DATA = "<html><head><style type='text/css'>* {-webkit-tap-highlight-color: rgba(0,0,0,0.3);}body {padding: [tm]px 0px [bm]px 0px;margin:0px;background-color:#[bg_color]}</style></head><body><center><div id=\"ad_bg\" style=\"background-color:#[ad_color];display:inline-block;\"><script type=\"text/javascript\" language=\"JavaScript\">adserver = \"https://adserver.example/zone1\";target = \"[ad_def]\";random = Math.round(Math.random() * 100000000);if (!pageNum) var pageNum = Math.round(Math.random() * 100000000);document.write('<scr');document.write('ipt src=\"' + adserver + '/jserver/random=' + random + target + \"/viewid=\"+ pageNum + '\">');document.write('</scr'); document.write('ipt>');</script></div></center></body></html>";
    @Deprecated
    public static final int TYPE_UNKNOWN = 0;
    @Deprecated
    public static final int TYPE_STRIP = 1;
    @Deprecated
    public static final int TYPE_RECTANGLE = 2;

    private String adUrl;
    private String adDef;
    /**
     * Set by every reload() call, even offline, and cleared by init() and by a reset that goes
     * ahead; requestReload loads only while it is false.
     */
    private boolean reloadRequest = false;
    /**
     * True when the last page read back was longer than 1000 characters.
     */
    private boolean contentLoaded = false;
    private WebView webView;
    private View containerView;
    private OnPreparedListener listener;

    /**
     * Hex colors without '#' inserted into CSS; the defaults have eight digits with zero alpha,
     * while the setters store six digits and thus an opaque color.
     */
    private String bgColor = "00000000";
    private String adBgColor = "00000000";
    private int marginTop = 0;
    private int marginBottom = 0;

    //   Konstruktory 
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //   Metody 
    private void onHtmlReceived(String html) {
        // Posts to the main looper so state and visibility change on the UI thread whichever
        // thread delivers the HTML.
        new Handler(getContext().getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Length is the only test for an ad: a short page, such as EMPTY_DATA
                        // wrapped in html tags, stays at or under 1000 characters and hides the
                        // view.
                        if (html.length() > 1000) {
                            contentLoaded = true;
                            setVisibility(View.VISIBLE);
                        } else {
                            contentLoaded = false;
                            setVisibility(View.GONE);
                        }
                        // The listener is told after every page, ad or not, and can ask
                        // isContentLoaded().
                        if (listener != null)
                            listener.onAdViewLoaded(AdView.this);
                    }
                });
    }

    /** @deprecated {@link #setAdUrl(String)} or {@link #setAdDef(String)} must be called. */
    @Deprecated
    public void init(int adType, String url) {
        // adType is ignored; only the URL is kept before the WebView is set up.
        adUrl = url;
        // Setup
        init();
    }

    public boolean isContentLoaded() {
        return contentLoaded;
    }

    public void onPause() {
        if (webView != null)
            webView.onPause();
    }

    public void onResume() {
        if (webView != null)
            webView.onResume();
    }

    /*
     * Reload frame
     */
    public void reload() {
        // Offline, nothing loads and the view is hidden unless an earlier ad is still shown.
        if (Tools.isConnected(getContext())) {
            if (webView != null) {
                // Prepare height - prevent webView from collapsing
                webView.getLayoutParams().height = webView.getMeasuredHeight();
                webView.requestLayout();
                // Load URL / source data
                if (!TextUtils.isEmpty(adUrl)) {
                    webView.stopLoading();
                    webView.loadUrl(adUrl);
                } else if (!TextUtils.isEmpty(adDef)) {
                    // Fills the template; e.g. setMargin(8) gives the body padding 8px 0px 8px
                    // 0px.
                    String data = AD_DATA.replace("[ad_def]", adDef)
                            .replace("[bg_color]", bgColor)
                            .replace("[ad_color]", adBgColor)
                            .replace("[tm]", Integer.toString(marginTop))
                            .replace("[bm]", Integer.toString(marginBottom));
                    // Clear and load whole content
                    webView.stopLoading();
                    // Loaded with an https base URL so relative references in the ad resolve
                    // against it.
                    webView.loadDataWithBaseURL("https://img.example/", data, "text/html", "utf-8", null);
                }
            }
        } else if (!contentLoaded)
            setVisibility(View.GONE);
        // Mark reload as requested
        reloadRequest = true;
    }

    /*
     * Start loading frame
     */
    public void requestReload() {
        // Loads only once until reset() or init() clears reloadRequest; later calls do nothing.
        if (!reloadRequest)
            reload();
    }

    /**
     * Remove banner from view. Set GONE visibility.
     */
    public void reset() {
        reset(false);
    }

    public void setAdBackgroundColor(int newColor) {
        String colorZpatky;
        // Drops the alpha byte and formats six lowercase hex digits, e.g. 0xFF336699 gives
        // "336699".
        colorZpatky = String.format("%06x", 0xFFFFFF & newColor);
        bgColor = colorZpatky;
        if (webView != null) {
            // Applies the color to the current page at once; the stored value is used by the next
            // template load.
            String js = "document.body.style.backgroundColor='" + "#"+colorZpatky+"'";
            webView.evaluateJavascript(js, null);
        }
    }

    public void setAdDef(String adDef) {
        this.adDef = adDef;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public void setContainerView(View v) {
        containerView = v;
    }

    public void setIframeBackgroundColor(int newColor) {
        String colorZpatky;
        colorZpatky = String.format("%06x", 0xFFFFFF & newColor);
        adBgColor = colorZpatky;
        if (webView != null) {
            // Targets the ad_bg element from the template, so the change shows only on pages built
            // from AD_DATA.
            String js = "document.getElementById('ad_bg').style.backgroundColor='" + "#"+colorZpatky+"';";
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * Affects only the next template load; the current page keeps its padding.
     */
    public void setMargin(int size) {
        marginTop = size;
        marginBottom = size;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.listener = listener;
    }

    public void setScale(int scale) {
        if (webView != null) {
            Resources resources = getResources();
            float density = resources.getDisplayMetrics().density;
            // The value is multiplied by the screen density, e.g. 100 at density 2.0 sets an
            // initial scale of 200; nothing happens before init().
            webView.setInitialScale((int) (scale * density));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Also shows or hides the WebView and the optional container view, so hiding the ad can
        // collapse an outer layout too.
        super.setVisibility(visibility);
        // Propagate visibility to the web view and the container
        if (webView != null)
            webView.setVisibility(visibility);
        if (containerView != null)
            containerView.setVisibility(visibility);

    }

    /**
     * Remove banner from view. Set GONE visibility. If {@code removeWebView} is true, no check
     * for internet connection will be made.
     */
    public void reset(boolean removeWebView) {
        // Offline and without removeWebView nothing changes, so an ad already shown stays visible.
        if (removeWebView || Tools.isConnected(getContext())) {
            if (webView != null) {
                setVisibility(View.GONE);
                // Clear content
                webView.stopLoading();
                // Loading the empty body triggers onPageFinished, whose short HTML keeps the view
                // hidden and notifies the listener.
                webView.loadData(EMPTY_DATA, "text/html", "utf-8");
            }
            // Reset state
            contentLoaded = false;
            // Lets the next requestReload load again.
            reloadRequest = false;
        }
    }

    /*
     * You have to call this method by yourself. No support for constructors for now.
     */
    public void init() {
        // Any failure during setup leaves webView null, after which the methods that check it do
        // nothing.
        try {
            setBackgroundColor(Color.TRANSPARENT);
            // Needs layout params already set; without them getLayoutParams returns null and the
            // catch leaves webView null.
            getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            webView = new WebView(getContext());
            webView.setLayoutParams(params);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new CustomWebViewClient());
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Disable scrollbars
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // Disable focus
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            // Disable long click
            webView.setLongClickable(false);
            // Consumes long clicks so no selection or context menu appears.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            // Disable finger motion
            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumes only move events, so taps still reach the page while dragging and
                    // scrolling are blocked.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
            addView(webView);
            // Setup vars
            contentLoaded = false;
            reloadRequest = false;
            // Starts hidden; the view appears only once onHtmlReceived finds enough content.
            setVisibility(View.GONE);
        } catch (Exception ee) {
            webView = null;
        }

    }

    public void setMargin(int top, int bottom) {
        marginTop = top;
        marginBottom = bottom;
    }

    /**
     * Called on the main thread after each page the WebView finishes, whether or not it held an
     * ad.
     */
    public interface OnPreparedListener {
        void onAdViewLoaded(AdView view);
    }
}
