/*
 * Both fields start null until a login result assigns them.
 */
package com.mobile.wmail.bean

/**
 * @Description:网页登录返回的JSON结果
 */
class JSBeanRsoult{
    var usr : String? =null
    var sid : String? =null
}
