/*
 * Drives MainActivity under Robolectric and checks how login, logout, tab switching, refreshing,
 * downloads, permissions, the file chooser and page-load failures change what is loaded and shown.
 * The checks go through the page's JavaScript bridge and Robolectric's shadows. Each test begins
 * in start(), which resets the shared MailApplication flags, sets a known ANDROID_ID and builds a
 * fresh activity. Tasks queued on the main looper run when idle() drains it, so the helpers that
 * act (click, login) idle afterwards. Most checks read the last URL a tab's WebView loaded,
 * finding tabs by their fragment tags.
 */
package com.mobile.wmail

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import com.mobile.wmail.activity.main.MainActivity
import com.mobile.wmail.app.MailApplication
import com.mobile.wmail.bean.JSBeanRsoult
import com.mobile.wmail.fragment.MailFragment
import com.mobile.wmail.fragment.common.BasisFragment
import com.mobile.wmail.push.PushManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Written into ANDROID_ID before the activity starts, and expected back in the user agent and
     * in the push-token JavaScript call.
     */
    private val device = "0123456789abcdef"
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The active network at start, kept so that setOnline(true) can put it back after it has been
     * taken away.
     */
    private lateinit var network: NetworkInfo

    @Before
    fun start() {
        // The app's state lives in MailApplication's companion, which outlives one test.
        MailApplication.loginTag = false
        MailApplication.autoLogTag = true
        MailApplication.WEBVIEW_IS_NEED_CLEAR = false
        MailApplication.jsBeanResult = JSBeanRsoult()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        // setup() takes the activity through create, start, resume and visible, so the mail tab
        // and its WebView exist on return.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        network = connectivity.activeNetworkInfo
    }

    /**
     * Runs every task waiting on the main looper; work the page triggers can be queued there
     * rather than run at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Null when the tab with that tag has not been made yet or has been removed.
     */
    private fun fragment(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as BasisFragment?
    private fun webView(tag: String = "TAB_MAIL") = fragment(tag)!!.view!!.findViewById<WebView>(R.id.fragment_webview)
    private fun loaded(tag: String = "TAB_MAIL") = shadowOf(webView(tag)).lastLoadedUrl
    /**
     * The object the mail tab's WebView exposes to its page as PushAgent; calling its methods does
     * what the page's script would.
     */
    private fun agent() = shadowOf(webView()).getJavascriptInterface("PushAgent") as BasisFragment.JSObject
    private fun view(id: Int) = fragment("TAB_MAIL")!!.view!!.findViewById<View>(id)
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    /**
     * Builds the login JSON from usr and sid, e.g. alice and s1 give {"usr":"alice","sid":"s1"},
     * and hands it over as the page would.
     */
    private fun login(usr: String, sid: String) = agent().loginResult("{\"usr\":\"$usr\",\"sid\":\"$sid\"}").also { idle() }
    /**
     * With no active network the device reads as offline; going online restores the network
     * captured at start.
     */
    private fun setOnline(online: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)

    /**
     * Before login only the mail tab exists, showing the login page with JavaScript on and the
     * device number at the end of the user agent. The bottom bar and refresh button stay hidden,
     * and storage permission is asked for at start.
     */
    @Test
    fun startShowsMailTabWithLoginPage() {
        assertEquals("http://localhost:8080/test/login", loaded())
        assertTrue(fragment("TAB_MAIL")!!.isVisible)
        assertTrue(webView().settings.javaScriptEnabled)
        assertTrue(webView().settings.userAgentString.endsWith("/fromClient/deviceNum=$device"))
        assertEquals(View.GONE, activity.bottomBar.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnFreshen).visibility)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    /**
     * Each login rebuilds every tab URL from the new usr and sid, even for tabs not made yet (me,
     * security). A tab already made, here notify, is reloaded with them, and the mail tab is the
     * one shown afterwards.
     */
    @Test
    fun loginBuildsUrlsForEachUserAndReloadsMadeTabs() {
        login("alice", "s1")
        assertEquals("http://localhost:8080/test/mail?usr=alice&sid=s1", MailApplication.mailUrl)
        assertEquals(View.VISIBLE, activity.bottomBar.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnFreshen).visibility)
        // pageLoadStatesShowOnScreen shows that this flag makes the next history update clear the
        // WebView history.
        assertTrue(MailApplication.WEBVIEW_IS_NEED_CLEAR)
        click(R.id.tab_notify)
        login("bob", "s2")
        assertEquals("http://localhost:8080/test/notify?usr=bob&sid=s2", loaded("TAB_NOTIFY"))
        assertEquals("http://localhost:8080/test/me?usr=bob&sid=s2", MailApplication.meUrl)
        assertEquals("http://localhost:8080/test/security?usr=bob&sid=s2", MailApplication.securityUrl)
        assertTrue(fragment("TAB_MAIL")!!.isVisible)
    }

    /**
     * Each tab click toasts the tab's tag and leaves only that tab visible. Tabs are made on their
     * first click and reused after, which the identity check at the end proves.
     */
    @Test
    fun tabsAreMadeOnceAndShownAlone() {
        login("alice", "s1")
        val urls = mapOf(R.id.tab_notify to "TAB_NOTIFY", R.id.tab_safe to "TAB_VERIFIED", R.id.tab_me to "TAB_ME")
        for ((tab, tag) in urls) {
            click(tab)
            assertEquals(tag, ShadowToast.getTextOfLatestToast())
            // All tabs made so far, less the one just clicked; mapNotNull skips tabs not made yet.
            val others = listOf("TAB_MAIL", "TAB_NOTIFY", "TAB_VERIFIED", "TAB_ME").mapNotNull { fragment(it) } - fragment(tag)!!
            assertTrue(others.none { it.isVisible })
            assertTrue(fragment(tag)!!.isVisible)
        }
        assertEquals("http://localhost:8080/test/notify?usr=alice&sid=s1", loaded("TAB_NOTIFY"))
        assertEquals("http://localhost:8080/test/security?usr=alice&sid=s1", loaded("TAB_VERIFIED"))
        assertEquals("http://localhost:8080/test/me?usr=alice&sid=s1", loaded("TAB_ME"))
        val notify = fragment("TAB_NOTIFY")
        click(R.id.tab_notify)
        assertTrue(notify === fragment("TAB_NOTIFY") && notify!!.isVisible && !fragment("TAB_ME")!!.isVisible)
    }

    /**
     * Refresh reloads the current tab's built URL, not whatever page that tab has navigated to
     * since.
     */
    @Test
    fun refreshReloadsCurrentTab() {
        login("alice", "s1")
        click(R.id.tab_me)
        webView("TAB_ME").loadUrl("http://localhost:8080/elsewhere")
        click(R.id.btnFreshen)
        assertEquals("http://localhost:8080/test/me?usr=alice&sid=s1", loaded("TAB_ME"))
    }

    /**
     * Logout hides the bottom bar, sends the mail tab to the login page with err=q and removes the
     * other tabs.
     */
    @Test
    fun logoutReturnsToLoginPageAndDropsTabs() {
        login("alice", "s1")
        click(R.id.tab_notify)
        val notify = fragment("TAB_NOTIFY")
        // Called the way the page would call it; idle lets the work it queues run.
        agent().loginOut()
        idle()
        assertEquals(View.GONE, activity.bottomBar.visibility)
        assertEquals("http://localhost:8080/test/login?err=q", loaded())
        assertTrue(fragment("TAB_MAIL")!!.isVisible)
        assertNull(fragment("TAB_NOTIFY"))
        // Clicking the tab again makes a new fragment, not the one dropped at logout.
        click(R.id.tab_notify)
        assertNotSame(notify, fragment("TAB_NOTIFY"))
        (fragment("TAB_MAIL") as MailFragment).webViewLoadUrl()
        // After logout the mail tab's own reload goes to the plain login URL, without the err
        // parameter.
        assertEquals("http://localhost:8080/test/login", loaded())
    }

    /**
     * The token reaches the page only when the page asks through getPushToken, as
     * setPushToken(platform, token, device). A later registration alone loads nothing. Asking
     * again gives the same call, since the XGPushManager stub keeps one token per install.
     */
    @Test
    fun pushTokenGoesToPageOnceWithSameToken() {
        agent().getPushToken()
        idle()
        val first = loaded()
        // 1 is PushManager.PLATFORM_XG; the token is a UUID without its dashes, 32 hex digits,
        // which \w+ matches.
        assertTrue(first.matches(Regex("javascript:setPushToken\\(1,'\\w+','$device'\\)")))
        webView().loadUrl("about:blank")
        // Registering again on purpose: the listener hears a token, but the page, now about:blank,
        // must not be reloaded.
        PushManager.initPush(activity)
        idle()
        assertEquals("about:blank", loaded())
        agent().getPushToken()
        idle()
        assertEquals(first, loaded())
    }

    /**
     * Back goes back in the mail tab's WebView while it has an earlier entry, and only otherwise
     * moves the task to the back.
     */
    @Test
    fun backKeyWalksHistoryThenMovesTaskBack() {
        shadowOf(webView()).pushEntryToHistory("http://localhost:8080/test/login")
        shadowOf(webView()).pushEntryToHistory("http://localhost:8080/test/page2")
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        assertEquals(1, shadowOf(webView()).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        // With only one history entry left, the WebView cannot go back.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    /**
     * Starts a 10-byte PDF download and returns the id of the one entry it adds to downLoadFiles.
     * It returns null when none is added, as when permission is missing or the name is refused.
     */
    private fun download(disposition: String?): Long? {
        val before = activity.downLoadFiles.keys.toSet()
        activity.onDownloadStart("http://localhost:8080/att/1", "ua", disposition, "application/pdf", 10)
        return (activity.downLoadFiles.keys - before).singleOrNull()
    }

    /**
     * Without storage permission nothing is queued. With it, the request takes its title and file
     * name from the Content-Disposition, saves under a wmail folder, carries the page's cookies
     * and notifies on completion. Quoted and unquoted file names both parse.
     */
    @Test
    fun downloadAsksPermissionThenQueuesFile() {
        assertNull(download("attachment; filename=\"a.pdf\""))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A cookie for the download URL, which the request is expected to copy into its Cookie
        // header.
        CookieManager.getInstance().setCookie("http://localhost:8080/att/1", "sid=s1")
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(download("attachment; filename=\"a.pdf\"")!!))
        assertEquals("a.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/wmail/a.pdf"))
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=s1") })
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("b.pdf", activity.downLoadFiles[download("attachment; filename=b.pdf")]!!.name)
    }

    /**
     * A disposition without a filename, or none at all, is refused with one toast. A name with
     * ../, which would leave the wmail folder, is refused with another.
     */
    @Test
    fun downloadRefusesMissingAndEscapingNames() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertNull(download("attachment"))
        assertEquals("file name null", ShadowToast.getTextOfLatestToast())
        // Cleared so that the next toast check proves a new toast, not one left over.
        ShadowToast.reset()
        assertNull(download(null))
        assertEquals("file name null", ShadowToast.getTextOfLatestToast())
        assertNull(download("attachment; filename=\"../x.pdf\""))
        assertEquals("file name invalid", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Marks the request finished with the given status in the DownloadManager shadow, then sends
     * the completion broadcast and idles so the activity's receiver runs.
     */
    private fun complete(id: Long, status: Int) {
        shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id)).status = status
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    /**
     * A successful download opens its own file, under wmail in external storage, with ACTION_VIEW.
     * A failed one opens nothing, and a file no activity can open ends in a toast.
     */
    @Test
    fun completedDownloadsOpenInViewer() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Drops earlier started activities so that nextStartedActivity gives this download's
        // viewer.
        shadowOf(app).clearNextStartedActivities()
        for (name in listOf("a.pdf", "b.pdf")) {
            complete(download("attachment; filename=\"$name\"")!!, DownloadManager.STATUS_SUCCESSFUL)
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("application/pdf", opened.type)
            assertEquals(File(File(android.os.Environment.getExternalStorageDirectory(), "wmail"), name).path, opened.data!!.path)
        }
        complete(download("attachment; filename=\"c.pdf\"")!!, DownloadManager.STATUS_FAILED)
        assertNull(shadowOf(app).nextStartedActivity)
        // From here Robolectric throws ActivityNotFoundException for an intent no registered
        // activity resolves, so d.xyz must end in the unsupported-preview toast rather than a
        // crash.
        shadowOf(app).checkActivities(true)
        complete(download("attachment; filename=\"d.xyz\"")!!, DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("暂不支持该类型文件预览", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionResultIsReported() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(0, perms, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("获取权限成功", ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(0, perms, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("获取权限失败", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The page's file request opens a titled chooser around ACTION_GET_CONTENT. A picked file's
     * Uri and a cancel's null both reach the page's callback, so the page always gets an answer.
     */
    @Test
    fun chosenFileOrCancelReachesPage() {
        val received = mutableListOf<Uri?>()
        val callback = ValueCallback<Uri> { received.add(it) }
        val chrome = shadowOf(webView()).webChromeClient!!
        val picked = Uri.parse("content://files/a.txt")
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_CANCELED to null)) {
            chrome.openFileChooser(callback, "", "")
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("选择文件", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            assertEquals(Intent.ACTION_GET_CONTENT, (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.action)
            // Hands the result back as the system would, through onActivityResult.
            shadowOf(activity).receiveResult(chooser, result, data)
        }
        assertEquals(listOf(picked, null), received)
    }

    /**
     * Loading shows the progress bar in place of the WebView, and finishing swaps them back. Links
     * stay in the WebView. History is cleared on a visit only while WEBVIEW_IS_NEED_CLEAR is set,
     * and an error shows the reload view alone.
     */
    @Test
    fun pageLoadStatesShowOnScreen() {
        val client = shadowOf(webView()).webViewClient!!
        client.onPageStarted(webView(), "http://localhost:8080/test/login", null)
        assertTrue(shown(R.id.pb_progress) && !shown(R.id.fragment_webview))
        client.onPageFinished(webView(), "http://localhost:8080/test/login")
        assertTrue(!shown(R.id.pb_progress) && shown(R.id.fragment_webview))
        // true means the client handled the link itself, loading it into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "http://localhost:8080/test/link"))
        assertEquals("http://localhost:8080/test/link", loaded())
        client.doUpdateVisitedHistory(webView(), "http://localhost:8080/test/link", false)
        assertFalse(shadowOf(webView()).wasClearHistoryCalled())
        MailApplication.WEBVIEW_IS_NEED_CLEAR = true
        client.doUpdateVisitedHistory(webView(), "http://localhost:8080/test/link", false)
        assertTrue(shadowOf(webView()).wasClearHistoryCalled())
        client.onReceivedError(webView(), -2, "failed", "http://localhost:8080/test/link")
        assertTrue(shown(R.id.vs_reload) && !shown(R.id.fragment_webview) && !shown(R.id.pb_progress))
    }

    @Test
    fun failedLoadsShowFailureView() {
        val client = shadowOf(webView()).webViewClient!!
        val chrome = shadowOf(webView()).webChromeClient!!
        // Failed-page titles in English or Chinese, and a load started while offline, should each
        // bring up the reload view.
        val failures = listOf<() -> Unit>(
            { chrome.onReceivedTitle(webView(), "Webpage Not Available") },
            { chrome.onReceivedTitle(webView(), "找不到网页") },
            { chrome.onReceivedTitle(webView(), "网页无法打开") },
            { setOnline(false); client.onPageStarted(webView(), "http://localhost:8080/test/login", null) })
        for (failure in failures) {
            // Hidden before each failure, so each one is shown to raise the view on its own.
            view(R.id.vs_reload).visibility = View.GONE
            failure()
            assertTrue(shown(R.id.vs_reload))
        }
        var cancelled = false
        // Only cancel is overridden, so the test sees whether the SSL error cancelled the load
        // instead of letting it proceed.
        client.onReceivedSslError(webView(), object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://localhost"))
        assertTrue(cancelled)
        view(R.id.vs_reload).visibility = View.GONE
        // An ordinary title must leave the reload view hidden.
        chrome.onReceivedTitle(webView(), "Inbox")
        assertFalse(shown(R.id.vs_reload))
    }

    /**
     * The reload button does nothing while offline. Online, it hides the reload view, loads the
     * login URL rather than the failed page, and clears history.
     */
    @Test
    fun reloadButtonReloadsOnlyWhenOnline() {
        // An error first, so the reload view is up when the button is pressed.
        shadowOf(webView()).webViewClient!!.onReceivedError(webView(), -2, "failed", "http://localhost:8080/test/x")
        webView().loadUrl("http://localhost:8080/test/x")
        setOnline(false)
        view(R.id.btn_reload).performClick()
        assertTrue(shown(R.id.vs_reload))
        assertEquals("http://localhost:8080/test/x", loaded())
        setOnline(true)
        view(R.id.btn_reload).performClick()
        assertFalse(shown(R.id.vs_reload))
        assertEquals("http://localhost:8080/test/login", loaded())
        assertTrue(shadowOf(webView()).wasClearHistoryCalled())
    }

    @Test
    fun webViewFreshenLoadsMailUrl() {
        login("alice", "s1")
        (fragment("TAB_MAIL") as MailFragment).webViewFreshen()
        // webViewFreshen loads the mail URL built at login.
        assertEquals("http://localhost:8080/test/mail?usr=alice&sid=s1", loaded())
    }
}
