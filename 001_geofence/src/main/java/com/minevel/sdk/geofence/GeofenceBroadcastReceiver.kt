package com.minevel.sdk.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.sdk.geofence.internal.GeofenceRegistrar
import com.minevel.sdk.geofence.internal.GeofenceTransitionHandler
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives geofence broadcasts, drops invalid ones, and passes valid events to the transition
 * handler off the main thread.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            Loggers.w("onReceive but invalid: %s, %s", context, intent)
            return
        }

        // Only the SDK's own geofence action is handled. Any other intent delivered here is
        // ignored.
        if (intent.action != "com.minevel.sdk.geofence.ACTION_GEOFENCE_EVENT") {
            Loggers.w("onReceive but invalid action: %s", intent.action)
            return
        }

        val event = GeofencingEvent.fromIntent(intent)
        if (event == null) {
            Loggers.w("onReceive but get geofencing event failed: %s", intent)
            return
        }

        // An errored event carries no transitions. Its code is mapped to a name only for the log.
        if (event.hasError()) {
            val error = when (event.errorCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "GEOFENCE_TOO_MANY_GEOFENCES"
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
                GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
                GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT -> "GEOFENCE_REQUEST_TOO_FREQUENT"
                else -> "GEOFENCE_UNKNOWN_ERROR"
            }
            Loggers.e("onReceive but geofencing event error: %d, %s", event.errorCode, error)
            return
        }

        val triggeringGeofences = event.triggeringGeofences
        // A null list and an empty list both stop here, so the handler always gets at least one
        // geofence.
        if (triggeringGeofences.isNullOrEmpty()) {
            Loggers.e("onReceive but no geofences: %s", intent)
            return
        }

        val triggeringLocation = event.triggeringLocation
        // The handler needs a non-null location, so events without one are skipped.
        if (triggeringLocation == null) {
            Loggers.d("handle geofence event but no location: %s", intent)
            return
        }

        Loggers.d("onReceive: %s", intent)
        // Handling runs on the registrar dispatcher, so onReceive returns before the handling
        // finishes.
        CoroutineScope(GeofenceRegistrar.dispatcher).launch {
            // waits for any current holder of the record store monitor
            synchronized(GeofenceTransitionHandler.recordStore) {}
            GeofenceTransitionHandler.instance.handleTransitions(
                    context = context,
                    transition = event.geofenceTransition,
                    geofences = triggeringGeofences,
                    location = triggeringLocation,
            )
        }
    }
}
