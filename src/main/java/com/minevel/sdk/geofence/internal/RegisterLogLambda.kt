/*
 * Callback that logs each geofence it was built with, one debug line per geofence, without reading
 * its argument.
 */
package com.minevel.sdk.geofence.internal

import com.minevel.common.MinevelLogger.Loggers

internal class RegisterLogLambda(
        private val geofences: List<CircularGeofence>,
) : Function1<Void?, Unit> {

    override fun invoke(p1: Void?) {
        geofences.forEach {
            Loggers.d("register geofence: %s", it)
        }
    }
}
