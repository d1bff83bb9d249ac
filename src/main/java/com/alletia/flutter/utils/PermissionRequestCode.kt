/*
 * Defines one integer constant, AUDIO, with the value 101.
 */
package com.alletia.flutter.utils

/**
 * 申请权限的请求码
 *
 */
object PermissionRequestCode {
    val AUDIO = 101
}
