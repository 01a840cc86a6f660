// Stand-in for the XG push service's XGPushConfig (Tencent's SDK, which no reachable registry serves).
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    static boolean debug;

    /** Turns the push service's debug logging on or off. */
    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }
}
