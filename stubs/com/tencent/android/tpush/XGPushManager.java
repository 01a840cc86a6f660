// Stand-in for the XG push service's registration (Tencent's SDK, which no reachable registry serves).
// No push server is reached: an install gets one token, made once and kept in its preferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {
    private static final String PREFS = "xg_push";
    private static final String KEY_TOKEN = "token";

    /** Registers the device and answers with its token, or with a failure when it is offline. */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callback.onFail(null, -1, "no network");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        if (XGPushConfig.debug) {
            Log.d("XGPushManager", "registered, token " + token);
        }
        callback.onSuccess(token, 0);
    }
}
