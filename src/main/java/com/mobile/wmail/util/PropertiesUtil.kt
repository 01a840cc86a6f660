/*
 * Reads config.properties from the app assets once, at construction. Server URLs are then resolved
 * for the environment that file names. Each URL getter works out the environment again and reads
 * the key with the matching test_, produce_ or develop_ prefix.
 */
package com.mobile.wmail.util

import android.content.Context

import java.util.Properties

class PropertiesUtil(context: Context) {

    private var ps: Properties = Properties()

    init {
        var res = context.getResources()
        // Construction throws if the asset cannot be opened or read.
        var inAs = res.getAssets().open("config.properties")
        ps.load(inAs)
        inAs.close()
    }

    /**
     * 推送服务器链接
     */
    val notifyUrl get() = getPrescribedUrl("notify_url")
    /**
     * 安全服务器链接
     */
    val securityUrl get() = getPrescribedUrl("security_url")
    /**
     * 个人信息服务器地址链接
     */
    val meUrl get() = getPrescribedUrl("me_url")
    /**
     * 邮箱服务器地址链接
     */
    val mailUrl get() = getPrescribedUrl("mail_url")
    /**
     * 认证服务器地址链接
     */
    val loginUrl get() = getPrescribedUrl("login_url")

    /**
     * For example, with environment=test, mailUrl reads test_mail_url.
     */
    private fun getPrescribedUrl(keySuffix: String): String {
        var url = ""
        when (getCurrentEnvironment()) {
            Environment.TEST -> url = ps.getProperty("test_$keySuffix")
            Environment.PRODUCE -> url = ps.getProperty("produce_$keySuffix")
            Environment.DEVELOP -> url = ps.getProperty("develop_$keySuffix")
        }
        return url
    }

    fun getCurrentEnvironment(): Environment {
        var envPro = ps.getProperty("environment")
        // Only the first character counts, in either case: "Dev" gives DEVELOP, and any other
        // letter falls back to PRODUCE.
        return when (envPro[0].toLowerCase()) {
            't' -> Environment.TEST
            'p' -> Environment.PRODUCE
            'd' -> Environment.DEVELOP
            else -> Environment.PRODUCE
        }
    }

    fun isProduce() = getCurrentEnvironment() == Environment.PRODUCE

}
