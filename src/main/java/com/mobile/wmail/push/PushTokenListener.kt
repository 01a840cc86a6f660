package com.mobile.wmail.push

/**
 * Provides a callback to receive push tokens as they are provided.
 */
interface PushTokenListener {
    /**
     * Callback fired when a push token is received
     * @param platform The platform for which the token is provided
     * @param token    The token to use for push notifications
     */
    fun onTokenRequested(platform: Int, token: String)
}
