/*
 * Webview page for security verification. It loads securityUrl, which loginResult sets to the
 * configured URL plus the usr and sid query.
 */
package com.mobile.wmail.fragment

import android.util.Log
import com.mobile.wmail.app.MailApplication
import com.mobile.wmail.fragment.common.BasisFragment
import kotlinx.android.synthetic.main.fragment_common.*

/**
 * @Description:安全验证　标准界面
 */
class VerifidFragment : BasisFragment() {

    val mTag: String = "VerifidFragment"

    override fun webViewLoadUrl() {
        fragment_webview?.loadUrl(MailApplication.securityUrl)
        Log.d(mTag,fragment_webview.url)
    }
}
