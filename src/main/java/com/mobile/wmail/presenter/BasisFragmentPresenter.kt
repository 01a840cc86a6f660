/*
 * Declares the setup calls a presenter uses to attach chrome and page clients to a fragment's
 * WebView, reporting back through the fragment's view.
 */
package com.mobile.wmail.presenter

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView

interface BasisFragmentPresenter {
    /**
     * webview setWebChromeClient
     */
    fun webChromeClientInit(fragment_webView: WebView, mUploadMessage: ValueCallback<Uri>?)

    /**
     * webview setWebViewClient
     */
    fun webViewClientInit(fragment_webView: WebView, context: Context)
}
