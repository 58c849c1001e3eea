/*
 * Holds two module-internal string keys for registration failure and geofence updates.
 */
package com.minevel.sdk.geofence.internal

internal class Constants {
    companion object {
        internal const val GEOFENCE_REGISTER_FAILED = "geofence_register_failed"
        internal const val GEOFENCE_UPDATED = "geofence_updated"
    }
}
