/*
 * Declares an abstract base type that has no members or behavior.
 */
package com.alletia.flutter.startup

abstract class BaseStartFlowDelegate
