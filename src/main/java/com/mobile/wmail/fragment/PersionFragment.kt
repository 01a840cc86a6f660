/*
 * Webview page for personal info. It loads meUrl, which loginResult sets to the configured URL
 * plus the usr and sid query.
 */
package com.mobile.wmail.fragment

import android.util.Log
import com.mobile.wmail.app.MailApplication
import com.mobile.wmail.fragment.common.BasisFragment
import kotlinx.android.synthetic.main.fragment_common.*

/**
 * @Description:个人信息　标准界面
 */
class PersionFragment : BasisFragment() {

    val mTag: String = "PersionFragment"

    override fun webViewLoadUrl() {
        fragment_webview?.loadUrl(MailApplication.meUrl)
        Log.d(mTag,fragment_webview.url)
    }
}
