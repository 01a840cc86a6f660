/*
 * Registers with the XG push service and passes each token it returns, tagged with PLATFORM_XG, to
 * whichever listener setTokenListener holds when the answer arrives. Set the listener before
 * initPush or an early token is dropped. A failure is only logged, so the listener is never told
 * of it.
 */
package com.mobile.wmail.push

import android.content.Context
import android.util.Log
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushManager

/**
 * Registers the device with the XG push service and hands its token to the listener.
 */
object PushManager {
    /**
     * Platform number of the XG push service, passed on with its token
     */
    const val PLATFORM_XG = 1

    private var tokenListener: PushTokenListener? = null

    fun setTokenListener(listener: PushTokenListener?) {
        tokenListener = listener
    }

    fun initPush(context: Context?) {
        XGPushManager.registerPush(context, object : XGIOperateCallback {
            override fun onSuccess(data: Any?, flag: Int) {
                // A null data becomes the text "null" here.
                tokenListener?.onTokenRequested(PLATFORM_XG, data.toString())
            }

            override fun onFail(data: Any?, errCode: Int, msg: String?) {
                Log.e("PushManager", "push registration failed: $errCode $msg")
            }
        })
    }
}
