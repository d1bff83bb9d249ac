/*
 * Callback taking a string list; the slow-function monitor sends stack reports through it.
 */
package com.alletia.flutter_qapm.slow_function

interface SendMessageToFlutterHandler {
    fun send(array: List<String>)
}
