// Stand-in for the BottomBar library's OnTabSelectListener, which no reachable registry serves.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
