package com.mobile.wmail.activity.main

/**
 * Lets the presenter show a short message without knowing the activity.
 */
interface MainView {
    fun toast(toastText:String)
}
