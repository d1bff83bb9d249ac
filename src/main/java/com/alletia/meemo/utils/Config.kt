/*
 * Holds compile-time constants that Kotlin inlines at each use site.
 */
package com.alletia.meemo.utils

object Config {
    const val domain: String = "app.example"

    const val tdmSrcId: Int = 0
}
