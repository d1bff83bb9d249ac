/*
 * Receives a config fetch outcome as a result code and a key-value map.
 */
package com.alletia.meemo.utils.config

interface ConfigCallback {
    fun onConfigGet(code: Int, data: Map<String,String>)
}
