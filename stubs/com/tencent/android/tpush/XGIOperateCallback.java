// Stand-in for the XG push service's operation callback (Tencent's SDK, which no reachable registry serves).
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    /** data is the device's push token. */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
