/*
 * Builds MainActivity through create, start and resume under Robolectric. It prints the visible
 * tab's tag and class, the URL its WebView last loaded, the user agent and whether the bottom bar
 * shows.
 */
package com.mobile.wmail

import android.provider.Settings
import android.view.View
import android.webkit.WebView
import com.mobile.wmail.activity.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, its host here, and prints what it shows. Run by the README's
 * start command; it asserts nothing, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Robolectric's device has no ANDROID_ID; a phone always does.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tab shown on start is the first visible fragment; first throws
        // NoSuchElementException if none is visible.
        val tab = activity.supportFragmentManager.fragments.first { it.isVisible }
        val webView = tab.view!!.findViewById<WebView>(R.id.fragment_webview)
        println("Shown: ${activity.localClassName}, tab ${tab.tag} (${tab.javaClass.simpleName})")
        // lastLoadedUrl is null if the WebView has loaded nothing.
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("User agent: ${webView.settings.userAgentString}")
        println("Bottom bar shown: ${activity.bottomBar.visibility == View.VISIBLE}")
    }
}
