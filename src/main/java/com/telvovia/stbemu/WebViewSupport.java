/*
 * Sets up the activation gate's web view and dialog: the web view takes focus and fills the
 * dialog, and the shown dialog's window fills the screen.
 */
package com.telvovia.stbemu;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

public final class WebViewSupport {

    private WebViewSupport() { }

    public static void setupWebView(Dialog dialog, WebView webView) {
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.requestFocus();
    }

    public static void prepareDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
