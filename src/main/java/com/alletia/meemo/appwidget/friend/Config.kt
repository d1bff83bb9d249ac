/*
 * Friend widget settings filled by Gson; fields missing from the JSON keep these zero or empty
 * defaults.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep

/**
 *@Desc 好友数据的Config
 */
@Keep
class Config {
    var iRefreshTime: Int = 0
    var aRefreshTime: Int = 0
    var bigBackground: String = ""
    var smallBackground: String = ""
    var defaultJump:String=""
    var permHintInterval:Int=0
    var permUrl:String =""
}
