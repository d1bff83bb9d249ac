/*
 * Delivers the load result; code 0 with null info means bundled resources.
 */
package com.alletia.flutter.engine

interface OnResLoad {
  fun onResult(code: Int, msg: String?, assetsInfo:AssetsInfo?)
}
