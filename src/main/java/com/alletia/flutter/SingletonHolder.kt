/*
 * Lazily builds one instance of T from the first argument passed to getInstance, using
 * double-checked locking on a volatile field, then drops the creator so later arguments are
 * ignored.
 */
package com.alletia.flutter

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator!!(arg).also {
            instance = it
            creator = null
        }
    }
}
