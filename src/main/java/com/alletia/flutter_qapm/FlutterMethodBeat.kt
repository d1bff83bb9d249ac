/*
 * Records the startup timing of each Flutter engine, keyed by its FlutterJNI instance, and hands
 * it out as maps. trackInitBegin must come first for an instance: it numbers the engine, queues it
 * and creates the record that trackInitEnd and trackEngineStart later fill. Calls for an unknown
 * instance are ignored. statisticsData takes the oldest queued engine, so records come out in the
 * order engines began, next to the launch scene maps from FlutterQAPM.
 */
package com.alletia.flutter_qapm

import io.flutter.embedding.engine.FlutterJNI
import java.util.concurrent.ConcurrentLinkedQueue

class FlutterMethodBeat {

    class MethodRecord {
        var initBeginTime: Long = 0
        var initEndTime: Long = 0
        var engineStartTime: Long = 0
        var engineCount: Long = 0
        var engineName:String = "default"
    }
    companion object {

        /**
         * First-in, first-out order of engines not yet reported.
         */
        private val sQueueEngine = ConcurrentLinkedQueue<Any>()
        /**
         * Running engine counter; the first engine gets count 1 and the name "default1".
         */
        private var sEngineCount: Long = 0
        private val sMap = HashMap<Any?, MethodRecord>()

        @JvmStatic
        fun statisticsData(): Map<String, Map<String, Any?>> {

            val map = HashMap<String, Any?>()
            // Removes the oldest engine. If the queue is empty, the "basic" entry is an empty map.
            val key: Any? = sQueueEngine.poll()
            if (key != null && sMap.containsKey(key)) {
                val record = sMap[key]
                record?.let {
                    map["initBeginTime"] = it.initBeginTime
                    map["initEndTime"] = it.initEndTime
                    map["engineStartTime"] = it.engineStartTime
                    map["engineCount"] = it.engineCount
                    map["engineName"] = it.engineName
                }

            }
            val result: MutableMap<String, Map<String, Any?>> = HashMap()
            result["basic"] = map
            // These are the same map objects held by FlutterQAPM, not copies, so later scene
            // updates show through the returned result.
            result["beginLaunch"] = FlutterQAPM.beginLaunchMap
            result["endLaunch"] = FlutterQAPM.endLaunchMap
            return result
        }

        @JvmStatic
        fun trackEngineStart(flutterJNI: FlutterJNI, timeInMillis: Long) {
            if (sMap.containsKey(flutterJNI)) {
                val record = sMap[flutterJNI]
                record?.let {
                    it.engineStartTime = timeInMillis
                }

            }
        }

        @JvmStatic
        fun trackInitBegin(flutterJNI: FlutterJNI, timeInMillis: Long) {
            sEngineCount += 1
            sQueueEngine.offer(flutterJNI)
            val record = MethodRecord()
            record.apply {
                initBeginTime = timeInMillis
                engineCount = sEngineCount
                engineName = "default$sEngineCount"
            }
            // A second call with the same FlutterJNI replaces its record and queues the instance
            // again.
            sMap[flutterJNI] = record
        }

        @JvmStatic
        fun trackInitEnd(flutterJNI: FlutterJNI, timeInMillis: Long) {

            if (sMap.containsKey(flutterJNI)) {
                val record = sMap[flutterJNI]
                record?.let {
                    it.initEndTime = timeInMillis
                }

            }

        }
    }

}
