/*
 * Contract for a root check returning a single Boolean result.
 */
package com.alletia.flutter_qapm.trust_fall.Rooted

interface CheckApiVersion {
    fun checkRooted(): Boolean
}
