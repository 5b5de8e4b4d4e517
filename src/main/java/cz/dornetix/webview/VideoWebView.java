/*
 * Adds nothing to WebView but the layout-inflation constructor, so it can be named as its own type
 * in XML layouts.
 */
package cz.dornetix.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of an article body, inflated from a layout. Embedded players go full screen through
 * the WebChromeClient that the host sets on it.
 */
public class VideoWebView extends WebView {

    public VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
