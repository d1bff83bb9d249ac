/*
 * Keeps a shared map from each EventId to a list of handlers. fire calls every handler registered
 * for that id, in registration order, with the same data.
 */
package com.alletia.flutter.event

class EventBus {
    private val handlers = hashMapOf<EventId, ArrayList<IEventHandler>>()

    private object Instance{
        val instance = EventBus()
    }

    fun reg(eventId: EventId, handler: IEventHandler) {
        var arr = handlers[eventId]
        if (arr == null) {
            arr = arrayListOf<IEventHandler>()
            handlers[eventId] = arr
        }
        // Duplicates are not checked, so a handler registered twice runs twice per fire.
        arr.add(handler)
    }

    fun unRegEvent(eventId: EventId, handler: IEventHandler) {
        handlers[eventId]?.remove(handler)
    }

    fun fire(eventId: EventId, data: Any?) {
        handlers[eventId]?.forEach { it.handle(data) }
    }

    companion object {
        @JvmStatic
        fun instance(): EventBus{
            return Instance.instance
        }
    }
}
