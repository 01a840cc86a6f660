/*
 * Sets up the WebView and progress bar in a fragment's view: it turns on JavaScript, zoom, DOM
 * storage, file access and the app cache, adds the device ID to the user agent, and allows remote
 * debugging in debuggable builds. It then hides the progress bar. Call it only while the
 * fragment's view exists, because both lookups use view with !!.
 */
package com.mobile.wmail.webview_util

import android.content.pm.ApplicationInfo
import android.os.Build
import android.support.v4.app.Fragment
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import com.mobile.wmail.R
import com.mobile.wmail.util.DeviceUtil

object WebViewSettingsUtil {
    fun initialization(fragment: Fragment) {
        val webView: WebView = fragment.view!!.findViewById(R.id.fragment_webview)
        val progressBar: ProgressBar = fragment.view!!.findViewById(R.id.pb_progress)
        val mSettings: WebSettings = webView.settings
        mSettings.run {
            javaScriptEnabled = true

            //支持屏幕适配
            loadWithOverviewMode = true
            //是否启动缩放模式
            setSupportZoom(true)
            defaultZoom = WebSettings.ZoomDensity.FAR
            //设置是否使用WebView推荐的放大和缩小机制，false为不使用
            builtInZoomControls = true
            //不显示放大缩小的按钮
            displayZoomControls = false
            textZoom = 100 //设置文本缩放百分比
            //DOM存储API是否开启，默认false
            domStorageEnabled = true
            allowFileAccess = true  //设置可以访问文件
            setAppCacheEnabled(true) //开启应用缓存
        }

        val deviceID: String = DeviceUtil.getDeviceID(fragment.context)
        val mUserAgent: String = mSettings.userAgentString
        // 在UserAgent中附加设备号，已包含时不再重复添加
        if (!mUserAgent.contains(deviceID)) {
            // If the agent ends in "Safari/537.36" and the device ID is "abc", it becomes
            // "Safari/537.36/fromClient/deviceNum=abc".
            webView.settings.userAgentString = "$mUserAgent/fromClient/deviceNum=$deviceID"
        }

        //可调试构建中打开远程调试
        val debuggable = (webView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // This call needs API 19 or higher, and it applies to every WebView in the process, not
        // only this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && debuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        //隐藏进度条
        progressBar.visibility = View.GONE
    }
}
