/*
 * Receives a page's lifecycle state name together with its route.
 */
package com.alletia.flutter_qapm

interface LifecycleHandler {
    fun onStateChanged(state: String, route: String)
}
