package com.alletia.flutter.event

/**
 * Identifiers accepted by EventBus; EXIT_CLUB is the only value.
 */
enum class EventId{
    EXIT_CLUB
}
