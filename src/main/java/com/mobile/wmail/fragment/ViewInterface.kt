/*
 * Lists the screen operations that BasisFragment implements for a webview page: switching the
 * progress bar, webview and reload panel, opening the file chooser, and loading the page URL.
 */
package com.mobile.wmail.fragment

import android.net.Uri
import android.webkit.ValueCallback

interface ViewInterface {

    /**
     * 不可获取网络数据，触发重新链接按钮
     * */
    fun showLoadFailedView()

    /**
     * 显示load界面
     * */
    fun showProgress()

    /**
     * 隐藏load界面
     * */
    fun hideProgress()

    /**
     * 隐藏WebView
     * */
    fun hideWebView()

    /**
     * 显示WebView
     * */
    fun showWebView()

    /**
     * 打开文件选择页
     * */
    fun openChooserPage(uploadMsg: ValueCallback<Uri>?)

    /**
     * webview 加载链接
     * */
    fun webViewLoadUrl()
}
