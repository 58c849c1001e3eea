/*
 * When the geofence config enables it, waits under the given lock on the condition for up to 60
 * seconds and then asks the registrar for the current location. Any failure, including
 * interruption during the wait, is caught and logged at debug level.
 */
package com.minevel.sdk.geofence.internal

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.CoreSdkManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

internal class InitialLocationLambda(
        private val lock: Lock,
        private val manager: GeofenceRegistrar,
        private val condition: Condition,
) {

    suspend fun invoke() {
        val config = CoreSdkManager.get().geofenceConfig
        if (config.queryInitialLocation) {
            try {
                Loggers.d("start waiting for registering geofences completed")
                // The boolean returned by await is not checked, so a 60-second timeout leads to
                // the location fetch just as a signal does. The wait blocks the calling thread.
                lock.withLock { condition.await(60L, TimeUnit.SECONDS) }
                Loggers.d("registering geofences completed")
                manager.fetchCurrentLocation()
            } catch (t: Throwable) {
                Loggers.d(t, "request fresh location failed")
            }
        } else {
            Loggers.d("querying initial location is disabled")
        }
    }
}
