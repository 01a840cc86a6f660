// Stand-in for the view lookup that Kotlin Android Extensions generated for layout fragment_common.
package kotlinx.android.synthetic.main.fragment_common;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.mobile.wmail.R;

public class FragmentCommonViews {
    /** The fragment's WebView, or null while it has no view. */
    public static WebView webView(Fragment fragment) {
        View view = fragment.getView();
        // Looks it up every call; generated code cached it.
        return view == null ? null : (WebView) view.findViewById(R.id.fragment_webview);
    }
}
