/*
 * Shared base for the webview tabs. It inflates one layout, sets up the webview clients through
 * the presenter, exposes a JavaScript bridge named PushAgent, and leaves the page choice to
 * webViewLoadUrl. Setup happens in onActivityCreated, and onResume loads the page only if the
 * webview has no URL yet. The page then uses the bridge to report login or logout, or to ask for a
 * push token, which comes back through onTokenRequested as a javascript: call. loginResult stores
 * usr and sid in MailApplication and rebuilds every page URL from them.
 */
package com.mobile.wmail.fragment.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import com.google.gson.Gson
import com.mobile.wmail.R
import com.mobile.wmail.activity.main.MainActivity
import com.mobile.wmail.app.MailApplication
import com.mobile.wmail.bean.JSBeanRsoult
import com.mobile.wmail.fragment.ViewInterface
import com.mobile.wmail.presenter.BasisFragmentPresenter
import com.mobile.wmail.presenter.BasisFragmentPresenterImp
import com.mobile.wmail.push.PushManager
import com.mobile.wmail.push.PushTokenListener
import com.mobile.wmail.util.DeviceUtil
import com.mobile.wmail.util.NetworkChecker
import com.mobile.wmail.webview_util.WebViewSettingsUtil
import kotlinx.android.synthetic.main.fragment_common.*

/**
 * @Description:邮件主页＼书信Fragment公共部分提取父类
 */
abstract class BasisFragment : Fragment(), ViewInterface, PushTokenListener {


    // Inflated once and kept, so later onCreateView calls return the same view and its webview.
    private var mMainView: View? = null

    lateinit var btnReload: Button

    // Reload panel shown by showLoadFailedView; hidden at setup and when a reload tap finds a
    // connection.
    private var reloadView: View? = null

    /**
     * 文件选择结果回调
     */
    var mUploadMessage: ValueCallback<Uri>? = null

    var presenter: BasisFragmentPresenter = BasisFragmentPresenterImp(this)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(mMainView == null){
            mMainView = inflater.inflate(R.layout.fragment_common, container, false)
        }

        return mMainView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        WebViewSettingsUtil.initialization(this@BasisFragment)
        btnReload = mMainView!!.findViewById(R.id.btn_reload)
        reloadView = mMainView!!.findViewById(R.id.vs_reload)
        // Starts hidden; only a load failure shows it.
        reloadView!!.visibility = View.GONE

        presenter.webViewClientInit(view!!.findViewById(R.id.fragment_webview),context!!)
        presenter.webChromeClientInit(view!!.findViewById(R.id.fragment_webview),mUploadMessage)
        // Downloads go to the hosting activity, so this fragment must be attached to a
        // MainActivity or the cast fails.
        view!!.findViewById<WebView>(R.id.fragment_webview).setDownloadListener(activity as MainActivity)
        // Page scripts reach JSObject's annotated methods as window.PushAgent.
        fragment_webview.addJavascriptInterface(JSObject(),"PushAgent")
    }

    override fun onResume() {
        super.onResume()
        // An empty URL means nothing has loaded yet, so a fragment that already shows a page keeps
        // it instead of reloading.
        val url: String? = view!!.findViewById<WebView>(R.id.fragment_webview).url
        if (TextUtils.isEmpty(url)) {
            webViewLoadUrl()
        }
    }

    override fun hideWebView() {
        if (view!!.findViewById<WebView>(R.id.fragment_webview) != null) {
            view!!.findViewById<WebView>(R.id.fragment_webview).visibility = View.GONE
        }
    }

    override fun hideProgress() {
        if (view!!.findViewById<ProgressBar>(R.id.pb_progress) != null) {
            view!!.findViewById<ProgressBar>(R.id.pb_progress).visibility = View.GONE
        }
    }

    override fun showProgress() {
        if (view!!.findViewById<ProgressBar>(R.id.pb_progress) != null) {
            view!!.findViewById<ProgressBar>(R.id.pb_progress).visibility = View.VISIBLE
        }
    }

    override fun showWebView() {
        if (view!!.findViewById<WebView>(R.id.fragment_webview) != null) {
            view!!.findViewById<WebView>(R.id.fragment_webview).visibility = View.VISIBLE
        }
    }

    override fun showLoadFailedView() {
        hideProgress()
        // The listener is replaced on each failure. A tap without a connection does nothing and
        // leaves the panel visible.
        btnReload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (NetworkChecker.isConnectingToInternet(context)) {
                    reloadView!!.visibility = View.GONE
                    hideWebView()
                    webViewLoadUrl()
                    // Drops the webview's back history once the reload is issued.
                    view!!.findViewById<WebView>(R.id.fragment_webview)?.clearHistory()
                }
            }
        })

        reloadView!!.visibility = View.VISIBLE
        hideWebView()
    }

    override fun openChooserPage(uploadMsg: ValueCallback<Uri>?) {
        mUploadMessage = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        startActivityForResult(Intent.createChooser(i, resources.getString(R.string.choose_file)), 1)
    }

    abstract override fun webViewLoadUrl()

    // Methods of this bridge are called by page JavaScript on a WebView background thread, not the
    // UI thread.
    inner class JSObject{

        @JavascriptInterface
        fun getPushToken(){
            Log.d(activity?.localClassName, "START GET TOKEN ")
            // The fragment is registered before push starts, so the token reaches
            // onTokenRequested.
            PushManager.setTokenListener(this@BasisFragment)
            PushManager.initPush(context)
        }

        /**
         * 接收网页传递的登录结果
         */
        @JavascriptInterface
        fun loginResult(jsonResult:String){
            val gson = Gson()
            // The parsed result must be stored before the URLs below, because
            // generateGetMethodParameter reads usr and sid from it.
            val result: JSBeanRsoult = gson.fromJson(jsonResult,JSBeanRsoult::class.java)
            MailApplication.jsBeanResult = result
            val mainActivity = this@BasisFragment.activity as MainActivity
            // Each configured page URL gets the same suffix. For example, usr a@b and sid x give
            // base?usr=a%40b&sid=x.
            MailApplication.notifyUrl =  MailApplication.propertiesUtil.notifyUrl + generateGetMethodParameter()
            MailApplication.meUrl =  MailApplication.propertiesUtil.meUrl + generateGetMethodParameter()
            MailApplication.securityUrl =  MailApplication.propertiesUtil.securityUrl + generateGetMethodParameter()
            MailApplication.mailUrl = MailApplication.propertiesUtil.mailUrl + generateGetMethodParameter()
            mainActivity.settingLoginStatus()
        }

        @JavascriptInterface
        fun loginOut(){
            val mainActivity = this@BasisFragment.activity as MainActivity
            // Cleared so MailFragment's next login load adds ?err=q once.
            MailApplication.autoLogTag = false
            mainActivity.settingLogoutStatus()
        }
    }




    override fun onTokenRequested(platform: Int, token: String) {
        Log.d(activity?.localClassName, "TOKEN GET SUCCESS ")
        val deviceID = DeviceUtil.getDeviceID(context)
        // post moves the javascript: load onto the webview's UI thread, since this callback may
        // arrive elsewhere.
        fragment_webview.post(object : Runnable {
            override fun run() {
                // The token and device ID are placed inside single quotes as given. For example,
                // platform 2, token abc and device d1 give javascript:setPushToken(2,'abc','d1').
                fragment_webview.loadUrl("javascript:setPushToken(" + platform + ",'" + token + "','"+deviceID+"')")
                Log.d(activity?.localClassName, "TOKEN RETURN TO JS ")
            }
        })
        // The listener is removed, so later token events skip this fragment until getPushToken
        // registers it again.
        PushManager.setTokenListener(null)
    }


    // Reads the login result that loginResult last stored and percent-encodes both values with
    // Uri.encode.
    fun generateGetMethodParameter(): String {
        return ("?usr=" + Uri.encode(MailApplication.jsBeanResult.usr) + "&sid=" + Uri.encode(MailApplication.jsBeanResult.sid))
    }
}
