/*
 * Shows the mail page. On first display it loads the login URL. When the file chooser returns, it
 * hands the picked file back to the webview callback that BasisFragment.openChooserPage stored.
 */
package com.mobile.wmail.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.mobile.wmail.app.MailApplication
import com.mobile.wmail.fragment.common.BasisFragment
import com.mobile.wmail.push.PushTokenListener
import kotlinx.android.synthetic.main.fragment_common.*

/**
 * @Description：写信／收件箱　标准界面
 */
class MailFragment : BasisFragment(),PushTokenListener {

    val mTag: String = "MailFragment"

    override fun webViewLoadUrl() {
        // After loginOut clears autoLogTag, one load gets ?err=q and the flag is restored, so
        // later loads use the bare login URL.
        val key: String = if(!MailApplication.autoLogTag){
            MailApplication.autoLogTag = true
            "?err=q"
        }else{
           ""
        }
        fragment_webview.loadUrl(MailApplication.loginUrl+key)
        Log.d(mTag,fragment_webview.url)
    }

    /**
     * 重新加载邮件页面
     */
    fun webViewFreshen() {
        // mailUrl is only set by loginResult, so it carries the usr and sid parameters.
        fragment_webview.loadUrl(MailApplication.mailUrl)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
        //该回调是文件选择的回调,结果是需要调用uploadMessage.onReceiveValue方法,这个很重要，需要在不处理逻辑的情况下也要调用
            1 ->{
                if (mUploadMessage == null) {
                    return
                }
                var result: Uri? = null
                //只处理选择单个文件的情况
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.data
                }
                mUploadMessage?.onReceiveValue(result)
                // Cleared so a later chooser result cannot answer an already-used callback.
                mUploadMessage = null
            }
        }
    }

}
