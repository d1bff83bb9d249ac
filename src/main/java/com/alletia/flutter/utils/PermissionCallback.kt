/*
 * Delivers a permission request's result: the permissions and their grant codes.
 */
package com.alletia.flutter.utils

interface PermissionCallback {
    fun onResult(permissions: Array<String>, grantResults: IntArray)
}
