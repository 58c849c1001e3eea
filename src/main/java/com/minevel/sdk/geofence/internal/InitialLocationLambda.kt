package com.minevel.sdk.geofence.internal

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.CoreSdkManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

internal class InitialLocationLambda(
        private val lockRef: Ref.ObjectRef<Lock>,
        private val manager: GeofenceRegistrar,
        private val conditionRef: Ref.ObjectRef<Condition>,
) {

    /**
     * Does nothing beyond logging unless the config enables querying the initial location.
     */
    suspend fun invoke() {
        val config = CoreSdkManager.get().getGeofenceConfig()
        if (config.queryInitialLocation) {
            try {
                Loggers.d("start waiting for registering geofences completed")
                val lock = lockRef.element
                // The lock must be held to await. The wait ends on a signal or after 60 seconds,
                // and in both cases the location fetch follows.
                lock.withLock { conditionRef.element.await(60L, TimeUnit.SECONDS) }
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
