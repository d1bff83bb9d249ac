/*
 * Turns AndroidX lifecycle events into state and route strings and passes them to one shared
 * handler, which the plugin sets to forward them to Dart. Each owner is registered once per route
 * with addLifecycleOwner. Visibility changes of fragments driven by user-visible hints arrive
 * separately through setUserVisibleHint. While the handler is null, nothing is reported.
 */
package com.alletia.flutter_qapm

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object LifecycleHelper {
    /**
     * Global receiver, replaced by each setLifecycleHandler call and set to null on detach.
     */
    internal var handler: LifecycleHandler? = null

    fun addLifecycleOwner(owner: LifecycleOwner?, route: String?) {
        // A null owner or a blank route is ignored; otherwise "onCreate" is reported at once, at
        // registration.
        if (owner == null || route.isNullOrBlank()) return
        handler?.onStateChanged("onCreate", route)
        // A newly added observer also receives catch-up events up to the owner's current state, so
        // an already resumed owner reports onStart and onResume immediately.
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // The handler is read at every event, so events that arrive while it is null are
                // dropped. ON_CREATE and ON_ANY map to "onUnknown".
                handler?.let { lifecycleHandler ->
                    val state = when (event) {
                        Lifecycle.Event.ON_START -> "onStart"
                        Lifecycle.Event.ON_RESUME -> {
                            // A fragment that is hidden by its hint reports neither resume nor
                            // pause here; its visibility comes through setUserVisibleHint instead.
                            if (source is Fragment && !source.userVisibleHint) {
                                return
                            }
                            "onResume"
                        }
                        Lifecycle.Event.ON_PAUSE -> {
                            if (source is Fragment && !source.userVisibleHint) {
                                return
                            }
                            "onPause"
                        }
                        Lifecycle.Event.ON_STOP -> "onStop"
                        // The observer is removed first, and "onDestroy" is still reported
                        // afterwards.
                        Lifecycle.Event.ON_DESTROY -> {
                            // 退订监听器
                            owner.lifecycle.removeObserver(this)
                            "onDestroy"
                        }
                        else -> "onUnknown"
                    }
                    lifecycleHandler.onStateChanged(state, route)
                }
            }
        })
    }

    /**
     * A null flag or a blank route is ignored; true maps to "onResume" and false to "onPause".
     */
    fun setUserVisibleHint(isVisibleToUser: Boolean?, route: String?) {
        if (isVisibleToUser == null || route.isNullOrBlank()) return
        handler?.run {
            val state = if (isVisibleToUser) "onResume" else "onPause"
            onStateChanged(state, route)
        }
    }

    fun setLifecycleHandler(handler: LifecycleHandler?) {
        this.handler = handler
    }
}
