package com.minevel.common

/**
 * The geofence settings that the core SDK gives; the defaults serve while it gives none.
 */
data class GeofenceConfig(
    // a point less accurate than this many metres is checked against accuracyRatio
    val accuracy: Float = 100f,
    // a checked point is skipped when its accuracy divided by the radius is above this
    val accuracyRatio: Float = 0.5f,
    val expirationWindowSeconds: Long = 600,
    val flushAmount: Int = 10,
    val flushIntervalSeconds: Long = 3600,
    val queryInitialLocation: Boolean = false,
)
