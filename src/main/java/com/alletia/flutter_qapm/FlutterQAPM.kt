/*
 * Stamps the current wall-clock time for named launch scenes into two maps, which
 * FlutterMethodBeat.statisticsData reports. Null names are ignored.
 */
package com.alletia.flutter_qapm

class FlutterQAPM {
    companion object {

        @JvmStatic
        val beginLaunchMap: MutableMap<String, Any?> = HashMap()
        @JvmStatic
        val endLaunchMap: MutableMap<String, Any?> = HashMap()

        @JvmStatic
        fun beginLaunchScene(sceneName: String?) {

            if(sceneName == null) {
                return
            }
            // Removes every '$' and ',' from the name, so "home$1,a" becomes "home1a". A repeated
            // name overwrites its earlier time.
            beginLaunchMap[sceneName.replace("[\\\$,]".toRegex(),"")] = System.currentTimeMillis()
        }

        @JvmStatic
        fun endLaunchScene(sceneName: String?) {
            if(sceneName == null) {
                return
            }
            endLaunchMap[sceneName.replace("[\\\$,]".toRegex(),"")] = System.currentTimeMillis()
        }
    }
}
