/*
 * Gives true only when the context, its connectivity service and an active network all exist and
 * that network reports connected.
 */
package com.mobile.wmail.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkChecker {
    /**
     * 是否有已连接的网络
     */
    fun isConnectingToInternet(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
