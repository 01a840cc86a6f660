/*
 * Hosts the tabbed web mail screen, where a bottom bar swaps four WebView fragments in one
 * container by hiding and showing them rather than recreating them. The mail fragment is built at
 * once and the other three on their first selection. Login and logout flip
 * MailApplication.loginTag, which decides whether the bar and refresh button show, and logout
 * removes the three later fragments so they are built fresh. When called as a DownloadListener, it
 * hands each download to DownloadManager, saving under a wmail folder and keying the file's
 * details by request id. An inner receiver, registered in onCreate and unregistered in onDestroy,
 * then opens each finished file in a viewer app.
 */
package com.mobile.wmail.activity.main

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import com.mobile.wmail.R
import com.mobile.wmail.app.MailApplication
import com.mobile.wmail.bean.FileInfo
import com.mobile.wmail.fragment.MailFragment
import com.mobile.wmail.fragment.NotifyFragment
import com.mobile.wmail.fragment.PersionFragment
import com.mobile.wmail.fragment.VerifidFragment
import com.mobile.wmail.util.PropertiesUtil
import com.roughike.bottombar.BottomBar
import pub.devrel.easypermissions.EasyPermissions
import java.io.File

class MainActivity : FragmentActivity(), DownloadListener, MainView {
    /**
     * These tags name each tab fragment in the fragment manager; the refresh button and the back
     * key match them against currentFragmentTag to find the tab on screen.
     */
    private val fragmentTagMail = "TAB_MAIL"
    private val fragmentTagNotify = "TAB_NOTIFY"
    private val fragmentTagSafe = "TAB_VERIFIED"
    private val fragmentTagMe = "TAB_ME"

    lateinit var bottomBar: BottomBar
    /**
     * Created on the first selection of its tab and set back to null by reSetFragments on logout.
     */
    private var mNotifyFragment: NotifyFragment? = null
    private var mVerifidFragment: VerifidFragment? = null
    private var mPersionFragment: PersionFragment? = null
    /**
     * Lives as long as the activity and is never removed, since both login and logout return to
     * the mail tab.
     */
    private val mMailFragment = MailFragment()
    /**
     * Every tab fragment that replaceFragment may have to hide; reSetFragments removes entries so
     * the list stays in step with the nullable fragment fields.
     */
    var fragmentList = ArrayList<Fragment>()
    /**
     * Download id to file details, read by DownloadReceiver; an entry is removed only after a
     * successful download that had a destination path.
     */
    var downLoadFiles = HashMap<Long, FileInfo>()
    /**
     * Null until a tab is selected; read by the refresh button and the back key.
     */
    private var currentFragmentTag: String ?= null
    /**
     * Set in onCreate before requestPermissions runs, because that method calls hasPermissions on
     * it.
     */
    private lateinit var persenter: MainPersenterImp
    override fun toast(toastText: String) {
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show()
    }

    private lateinit var downloadReceiver: BroadcastReceiver
    /**
     * Shows the bar and refresh button only while logged in; runOnUiThread lets other threads call
     * this.
     */
    fun updateBottomBar() {
        runOnUiThread {
            if (MailApplication.loginTag) {
                bottomBar.visibility = View.VISIBLE
                val freshBtn = findViewById<ImageView>(R.id.btnFreshen)
                freshBtn.visibility = View.VISIBLE
            } else {
                bottomBar.visibility = View.GONE
                val freshBtn = findViewById<ImageView>(R.id.btnFreshen)
                freshBtn.visibility = View.GONE

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listed before any tab is chosen so the first replaceFragment can hide it like the
        // others.
        fragmentList.add(mMailFragment)
        setContentView(R.layout.activity_main)
        // Status bar colour can only be set from Lollipop on, and the translucent flag is cleared
        // so the colour is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = this.resources.getColor(R.color.colorPrimary)
        }
        bottomBar = findViewById(R.id.bottomBar)
        // Each branch creates its fragment if missing and adds it to fragmentList before
        // replaceFragment, so later selections can hide it.
        bottomBar.setOnTabSelectListener { tabId ->
            when (tabId) {
                R.id.tab_mail -> {
                    replaceFragment(mMailFragment, fragmentTagMail)
                }
                R.id.tab_notify -> {
                    if (mNotifyFragment == null) {
                        mNotifyFragment = NotifyFragment()
                        fragmentList.add(mNotifyFragment!!)
                    }
                    replaceFragment(mNotifyFragment!!, fragmentTagNotify)
                }
                R.id.tab_safe -> {
                    if (mVerifidFragment == null) {
                        mVerifidFragment = VerifidFragment()
                        fragmentList.add(mVerifidFragment!!)

                    }
                    replaceFragment(mVerifidFragment!!, fragmentTagSafe)
                }
                R.id.tab_me -> {
                    if (mPersionFragment == null) {
                        mPersionFragment = PersionFragment()
                        fragmentList.add(mPersionFragment!!)
                    }
                    replaceFragment(mPersionFragment!!, fragmentTagMe)
                }
            }
        }
        // Listens for DownloadManager completion broadcasts while the activity lives; onDestroy
        // unregisters the same receiver.
        downloadReceiver = DownloadReceiver()
        val filter = IntentFilter()
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        this.registerReceiver(downloadReceiver, filter)
        persenter = MainPersenterImp(this)
        requestPermissions(this)
        val freshBtn = findViewById<ImageView>(R.id.btnFreshen)
        // Reloads the tab on screen; the later tabs use ?. because their fields may be null, and
        // nothing happens before any tab is chosen.
        freshBtn.setOnClickListener {
            when (currentFragmentTag) {
                fragmentTagMail -> mMailFragment.webViewLoadUrl()
                fragmentTagMe -> mPersionFragment?.webViewLoadUrl()
                fragmentTagNotify -> mNotifyFragment?.webViewLoadUrl()
                fragmentTagSafe -> mVerifidFragment?.webViewLoadUrl()
            }
        }
    }


    override fun onDestroy() {
        this.unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    /**
     * Asks only when write access to external storage is missing, with request code 0; the answer
     * reaches the presenter through onRequestPermissionsResult.
     */
    private fun requestPermissions(activity: Activity) {
        if (!persenter.hasPermissions(activity)) {
            // Request one permission
            EasyPermissions.requestPermissions(activity, getString(R.string.request_permissions), 0, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * The tag toast appears only in builds where PropertiesUtil says isProduce is false.
     */
    private fun replaceFragment(currentFragment: Fragment, fragmentTag: String) {
        developToast(this, fragmentTag)

        val transaction = supportFragmentManager.beginTransaction()
        // Selecting a tab for the first time adds it. Every selection hides every visible fragment
        // in fragmentList, so each tab fragment joins that list as soon as it is created.
        if (!currentFragment.isAdded) {    // 先判断是否被add过
            transaction.add(R.id.fragment_container, currentFragment, fragmentTag)
        }
        for (item in fragmentList) {
            if (!item.isHidden) {
                transaction.hide(item)  // hide当前的fragment
            }
        }
        transaction.show(currentFragment)  // 再把当前显示将需要显示的fragment
        transaction.commit()
        // Saved after commit; the refresh button and the back key rely on it.
        currentFragmentTag = fragmentTag  // 保存当前的fragment
    }

    /**
     * Removes the three later tab fragments from the manager, the list and their fields in one
     * transaction, so the next selection rebuilds each one; the mail fragment stays.
     */
    private fun reSetFragments() {
        var transaction = supportFragmentManager.beginTransaction()
        mNotifyFragment?.let {
            transaction.remove(it)
            fragmentList.remove(it)
            mNotifyFragment = null
        }
        mVerifidFragment?.let {
            transaction.remove(it)
            fragmentList.remove(it)
            mVerifidFragment = null
        }
        mPersionFragment?.let {
            transaction.remove(it)
            fragmentList.remove(it)
            mPersionFragment = null
        }
        transaction.commit()
    }


    /**
     * The flag is cleared first so updateBottomBar hides the bar; the mail tab is selected, and so
     * shown, before the other fragments are removed.
     */
    fun settingLogoutStatus() {
        MailApplication.loginTag = false
        runOnUiThread {
            updateBottomBar()
            bottomBar.selectTabWithId(R.id.tab_mail)
            mMailFragment.webViewLoadUrl()
            reSetFragments()
        }
    }

    /**
     * WEBVIEW_IS_NEED_CLEAR is set before the existing later tabs reload; tabs not yet created
     * have nothing to reload.
     */
    fun settingLoginStatus() {
        MailApplication.loginTag = true
        runOnUiThread {
            updateBottomBar()
            bottomBar.selectTabWithId(R.id.tab_mail)
            MailApplication.WEBVIEW_IS_NEED_CLEAR = true
            mNotifyFragment?.webViewLoadUrl()
            mVerifidFragment?.webViewLoadUrl()
            mPersionFragment?.webViewLoadUrl()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Expects every tab's fragment layout to hold a WebView with id fragment_webview. Web
            // history is walked back first. With none left, the task is moved to the background
            // rather than finished, so loaded pages are kept.
            val fragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
            // A tab must be selected and its view created, or a !! here throws.
            val webView = fragment!!.view!!.findViewById<WebView>(R.id.fragment_webview)
            if (webView.canGoBack()) {
                webView.goBack()// goBack()表示返回WebView的上一页面
            } else {
                moveTaskToBack(false)
            }
            // Back is consumed in both cases, so the default finish never runs.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Without permission the download is dropped and permission is requested; the user has to
     * start the download again.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        if (persenter.hasPermissions(this)) {
            load(url, userAgent, contentDisposition, mimetype, contentLength)
        } else {
            requestPermissions(this@MainActivity)
        }

    }

    /**
     * Looks up the id in DownloadManager and returns true only for STATUS_SUCCESSFUL; an unknown
     * id gives an empty cursor and false. The cursor is closed on both paths, and progress is
     * printed to standard output.
     */
    fun isDownLoadSuccess(downloadId: Long): Boolean {
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        return if (cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME))
            val downloadSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val downloadAll = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            cursor.close()
            println("下载进度: $downloadSoFar/$downloadAll")
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                println("下载成功, 打开文件, 文件路径: $filePath")
                return true
            }
            false
        } else {
            cursor.close()
            false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the result into the presenter's granted or denied callback.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, persenter)
    }


    /**
     * Does nothing for an empty url, and only shows a toast when Content-Disposition is missing or
     * has no "filename".
     */
    fun load(url: String?, userAgent: String?, contentDisposition: String?,
             mimetype: String?, contentLength: Long) {
        if (!TextUtils.isEmpty(url)) {
            val fileName: String
            if (contentDisposition == null || !contentDisposition.contains("filename")) {
                Toast.makeText(this, "file name null", Toast.LENGTH_LONG).show()
                return
            }
            // Takes the text after the first '=', without the quotes around it. For
            // attachment; filename="a.pdf" or filename=a.pdf it gives a.pdf.
            fileName = contentDisposition.substringAfter('=').trim('"')
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url))
            // Sends the WebView's cookies for this url, so the server sees the same session as the
            // page.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setTitle(fileName)
            request.setDescription("正在下载附件")
            // A wmail folder under the external storage root; mkdir creates only that last level.
            val path = File(Environment.getExternalStorageDirectory(), "/wmail")

            if (!path.exists()) {
                path.mkdir()
            }
            val fileInfo = FileInfo()
            // With an empty name no destination is set and fileInfo.path stays unset.
            if (!TextUtils.isEmpty(fileName)) {
                val file = File(path.absolutePath, fileName)
                // Names that resolve outside the folder are refused before any request is queued:
                // "../a.pdf" gives <root>/a.pdf, which lacks the <root>/wmail/ prefix.
                if (!file.canonicalPath.startsWith(path.canonicalPath + File.separator)) {
                    Toast.makeText(this, "file name invalid", Toast.LENGTH_LONG).show()
                    return
                }
                // An older file with the same name is deleted first, so the new download takes its
                // place.
                if (file.exists()) {
                    file.delete()
                }
                request.setDestinationUri(Uri.fromFile(file))
                fileInfo.path = file.absolutePath
            }
            fileInfo.mimetype = mimetype
            fileInfo.name = fileName
            // The id returned here comes back in the completion broadcast, so it keys
            // downLoadFiles.
            val id = downloadManager.enqueue(request)
            downLoadFiles[id] = fileInfo
        }
    }


    private fun developToast(context: Context, text: String) {
        val isProduce = PropertiesUtil(context).isProduce()
        if (!isProduce) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent!!.action
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                // Falls back to -1 if the extra is absent; that id finds no map entry and no query
                // row, so nothing opens.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val fileInfo = downLoadFiles[downloadId]
                val isSuccess = isDownLoadSuccess(downloadId)
                // Opens the file only when the download succeeded and a destination path was
                // recorded.
                if (isSuccess && fileInfo?.path != null) {
                    try {
                        val intent = Intent()
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.action = Intent.ACTION_VIEW
                        intent.setDataAndType(Uri.parse("file://" + fileInfo.path), fileInfo.mimetype)
                        startActivity(intent)
                    } catch (e: Throwable) {
                        // Only a missing viewer app shows a toast; any other error is ignored.
                        if (e is ActivityNotFoundException) {
                            Toast.makeText(this@MainActivity, "暂不支持该类型文件预览", Toast.LENGTH_LONG).show()
                        }
                    }

                    downLoadFiles.remove(downloadId)
                }
            }
        }
    }
}
