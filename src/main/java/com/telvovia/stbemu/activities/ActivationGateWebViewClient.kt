package com.telvovia.stbemu.activities

import android.webkit.WebView
import android.webkit.WebViewClient
import com.telvovia.stbemu.ActivationWatcher

/** Keeps the gate's pages in its web view and asks for a heartbeat when one has loaded. */
class ActivationGateWebViewClient(private val activity: MainActivity) : WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String) = false

    override fun onPageFinished(view: WebView, url: String) = ActivationWatcher.trackActivity(activity)
}
