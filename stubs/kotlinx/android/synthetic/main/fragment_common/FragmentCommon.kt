// Stand-in for the synthetic view properties that Kotlin Android Extensions generated for layout
// fragment_common: platform-typed, null without a view, as the generated ones were.
package kotlinx.android.synthetic.main.fragment_common

import android.support.v4.app.Fragment

val Fragment.fragment_webview get() = FragmentCommonViews.webView(this)
