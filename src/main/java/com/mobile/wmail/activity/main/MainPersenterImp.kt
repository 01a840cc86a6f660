/*
 * Checks and reports the storage write permission for a MainView: the activity calls
 * hasPermissions before asking or downloading, and EasyPermissions calls back here with the
 * answer, shown as a short toast through the view.
 */
package com.mobile.wmail.activity.main

import android.Manifest
import android.content.Context
import android.util.Log
import pub.devrel.easypermissions.EasyPermissions

class MainPersenterImp(var view: MainView) : EasyPermissions.PermissionCallbacks {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e("MainPersenterImp", "requestCode" + requestCode)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        view.toast("获取权限成功")
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        view.toast("获取权限失败")
    }

    fun hasPermissions(context: Context): Boolean {
        return EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

}
