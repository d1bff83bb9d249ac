package com.alletia.flutter.event

/**
 * Receives the data object passed to EventBus.fire for each registered event.
 */
interface IEventHandler {
    fun handle(data:Any?)
}
