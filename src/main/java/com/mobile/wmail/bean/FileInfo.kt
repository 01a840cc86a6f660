/*
 * Holds the name, path and MIME type of a file the webview downloads.
 */
package com.mobile.wmail.bean

/**
 * @Description:webview 文件下载时　保存的文件信息
 */
class FileInfo{
    var name : String? =null
    var path : String? =null
    var mimetype : String? =null
}
