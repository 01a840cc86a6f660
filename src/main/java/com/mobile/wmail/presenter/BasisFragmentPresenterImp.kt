/*
 * Installs chrome and page clients on a fragment's WebView and turns their callbacks into calls on
 * the ViewInterface. File-chooser requests go to openChooserPage. A page start shows progress and
 * hides the page, or shows the failure view when offline. A finished page or a resource load at
 * full progress reverses that. Load errors, SSL errors and known error-page titles all lead to
 * showLoadFailedView.
 */
package com.mobile.wmail.presenter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.mobile.wmail.app.MailApplication
import com.mobile.wmail.fragment.ViewInterface
import com.mobile.wmail.util.NetworkChecker

class BasisFragmentPresenterImp(var viewInterface: ViewInterface) : BasisFragmentPresenter {
    override fun webChromeClientInit(fragment_webView: WebView, mUploadMessage: ValueCallback<Uri>?) {
        fragment_webView.setWebChromeClient(object : WebChromeClient() {
            // All three openFileChooser variants pass the upload callback on unchanged, so the
            // view receives the callback it must answer.
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                viewInterface.openChooserPage(uploadMsg)
            }

            // These overloads lack override because they match older hidden chooser signatures
            // that have no superclass method to override.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                viewInterface.openChooserPage(uploadMsg)
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                viewInterface.openChooserPage(uploadMsg)
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Titles are compared in lower case against error-page phrases, and the first
                // match shows the failure view and returns so it is not shown twice.
                if (!TextUtils.isEmpty(title)) {
                    if (title.toLowerCase().contains("webpage not available")) {
                        viewInterface.showLoadFailedView()
                        return
                    }
                    if (title.toLowerCase().contains("找不到网页")) {
                        viewInterface.showLoadFailedView()
                        return
                    }
                }
                // This phrase is checked even when the title is empty.
                if (title.toLowerCase().contains("网页无法打开")) {
                    viewInterface.showLoadFailedView()
                }
            }
        })
    }

    override fun webViewClientInit(fragment_webView: WebView, context: Context) {
        fragment_webView.setWebViewClient(object : WebViewClient() {
            // Every navigation is loaded back into this same WebView and reported as handled, so
            // links do not open an external browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // JavaScript is switched on again at the start of every page load.
                val settings = view.getSettings()
                settings.javaScriptEnabled = true
                Log.d("webViewClientInit", "webView onPageStarted: " + url)
                // When online, the page stays hidden behind the progress indicator until
                // onPageFinished or onLoadResource reveals it. When offline, the failure view is
                // shown at once.
                if (NetworkChecker.isConnectingToInternet(context)) {
                    viewInterface.showProgress()
                    viewInterface.hideWebView()
                } else {
                    viewInterface.showLoadFailedView()
                }
            }


            override fun onPageFinished(view: WebView, url: String) {
                Log.d("webViewClientInit", "webView onPageFinished: " + url)
                // CookieSyncManager is created with the context before sync is called, and cookie
                // acceptance is enabled each time a page finishes so the page's cookies are
                // persisted.
                val cookieSyncManager = CookieSyncManager.createInstance(context)
                CookieManager.getInstance().setAcceptCookie(true)
                cookieSyncManager.sync()
                viewInterface.hideProgress()
                viewInterface.showWebView()
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                if (view != null) {
                    // Reaching progress 100 during any resource load reveals the page, whether or
                    // not onPageFinished has fired. Repeated calls only re-show a page that is
                    // already visible.
                    if (view.progress == 100) {
                        Log.d("webViewClientInit", "webView onLoadResource progrees is 100 :" + url)
                        viewInterface.hideProgress()
                        viewInterface.showWebView()
                    }
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Progress is hidden before the failure view appears, so the spinner is not left
                // over the error.
                viewInterface.hideProgress()
                viewInterface.showLoadFailedView()
            }

            // Any certificate error shows the failure view and cancels the load instead of
            // proceeding.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                viewInterface.showLoadFailedView()
                /*
                * ssl证书失败后的处理事件
                * */
                handler.cancel()
            }

            /*
            * 当访问历史更新时调用
            * 如果需要清除，则清空掉历史记录
            * */
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                // While the application-wide flag is set, history is wiped after every update, so
                // back navigation cannot return to earlier pages.
                if (MailApplication.WEBVIEW_IS_NEED_CLEAR) {
                    fragment_webView.clearHistory()
                }
            }
        })
    }


}
