/*
 * Keeps app-wide state in a companion object: login flags, the parsed login result, page URLs that
 * BasisFragment's loginResult fills in, and the property reader. onCreate must run before any
 * fragment reads loginUrl or propertiesUtil, because both are lateinit.
 */
package com.mobile.wmail.app

import android.app.Application
import com.mobile.wmail.bean.JSBeanRsoult
import com.mobile.wmail.util.PropertiesUtil
import com.tencent.android.tpush.XGPushConfig

class MailApplication : Application() {

    companion object {
        /**
         * 登录状态标记
         */
        var loginTag = false
        /**
         * Set to false by loginOut; MailFragment's next load then adds ?err=q once and sets it
         * back to true.
         */
        var autoLogTag = true

        /**
         * 保存登录返回的JSON结果
         */
        var jsBeanResult = JSBeanRsoult()
        /**
         * 系统配置的URL
         */
        var securityUrl: String? = null
        var meUrl: String? = null
        var notifyUrl: String? = null
        var mailUrl: String? = null
        lateinit var loginUrl: String
        lateinit var propertiesUtil: PropertiesUtil

        /**
         * webview 是否需要清空历史数据
         */
        var WEBVIEW_IS_NEED_CLEAR = false
    }

    override fun onCreate() {
        super.onCreate()
        propertiesUtil = PropertiesUtil(this)
        loginUrl = propertiesUtil.loginUrl
        //非生产环境时开启推送调试
        if (!PropertiesUtil(this@MailApplication).isProduce()) {
            XGPushConfig.enableDebug(this, true)
        }
    }
}
