/*
 * Callback that receives a status code, a message and optional typed result data.
 */
package com.alletia.meemo.utils.net

/**
 * @Description: 标准回调
 */
interface INetCallback<T : Result> {
    fun onResult(code: Int, msg: String, data: T?)
}
