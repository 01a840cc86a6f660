/*
 * Webview page for notifications. It loads notifyUrl, which loginResult sets to the configured URL
 * plus the usr and sid query.
 */
package com.mobile.wmail.fragment

import android.util.Log
import com.mobile.wmail.app.MailApplication
import com.mobile.wmail.fragment.common.BasisFragment
import com.mobile.wmail.push.PushTokenListener
import kotlinx.android.synthetic.main.fragment_common.*

/**
 * @Description:通知　标准界面
 */
class NotifyFragment : BasisFragment(),PushTokenListener {

    val mTag: String = "NotifyFragment"

    override fun webViewLoadUrl() {
        fragment_webview?.loadUrl(MailApplication.notifyUrl)
        Log.d(mTag,fragment_webview.url)
    }
}
