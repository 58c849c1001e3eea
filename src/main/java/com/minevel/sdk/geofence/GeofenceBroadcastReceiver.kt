/*
 * Receives geofence transition broadcasts from Google Play services and passes valid ones to
 * GeofenceTransitionHandler. onReceive rejects, in order, null arguments, a wrong action, an event
 * that cannot be parsed, an error event, an event with no triggering geofences and an event with
 * no location. Each rejection logs and returns. Accepted events are handed to a coroutine on
 * GeofenceRegistrar.dispatcher, and onReceive returns without waiting for it. A second path,
 * processGeofencingEvent with logGeofenceTransitionEvent, matches triggering request ids against
 * stored geofences, logs one event per match and then flushes the core SDK.
 */
package com.minevel.sdk.geofence

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.CoreSdkManager
import com.minevel.sdk.geofence.internal.CircularGeofence
import com.minevel.sdk.geofence.internal.GeofenceRegistrar
import com.minevel.sdk.geofence.internal.GeofenceStorage
import com.minevel.sdk.geofence.internal.GeofenceTransitionHandler
import com.minevel.sdk.geofence.internal.GeofenceUtils
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            Loggers.w("onReceive but invalid: %s, %s", context, intent)
            return
        }

        // A broadcast with any other action, including a null action, is ignored.
        if (intent.action != "com.minevel.sdk.geofence.ACTION_GEOFENCE_EVENT") {
            Loggers.w("onReceive but invalid action: %s", intent.action)
            return
        }

        val event = GeofencingEvent.fromIntent(intent)
        if (event == null) {
            Loggers.w("onReceive but get geofencing event failed: %s", intent)
            return
        }

        if (event.hasError()) {
            // The name is only used in the log; any code not listed here is reported as
            // GEOFENCE_UNKNOWN_ERROR.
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
        // A null list and an empty list are both rejected.
        if (triggeringGeofences.isNullOrEmpty()) {
            Loggers.e("onReceive but no geofences: %s", intent)
            return
        }

        val triggeringLocation = event.triggeringLocation
        if (triggeringLocation == null) {
            Loggers.d("handle geofence event but no location: %s", intent)
            return
        }

        Loggers.d("onReceive: %s", intent)
        CoroutineScope(GeofenceRegistrar.dispatcher).launch {
            // waits for any current holder of the record store monitor
            synchronized(GeofenceTransitionHandler.recordStore) {}
            // The raw transition code is passed through unchanged; this method does not filter
            // enter, exit or other transition types.
            GeofenceTransitionHandler.instance.handleTransitions(
                    context = context,
                    transition = event.geofenceTransition,
                    googleGeofences = triggeringGeofences,
                    location = triggeringLocation,
            )
        }
    }

    @SuppressLint("VisibleForTests")
    private fun processGeofencingEvent(context: Context, geofencingEvent: GeofencingEvent) {
        val triggeringGeofences = geofencingEvent.triggeringGeofences
        if (triggeringGeofences.isNullOrEmpty()) {
            MinevelLogger.e("No geofence trigger found")
            return
        }

        // The coroutine runs on the main thread, and only the storage read is moved to the IO
        // dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            val geofenceTransition = geofencingEvent.geofenceTransition

            MinevelLogger.d("Start processing geofencing event: %s, %d", triggeringGeofences, geofenceTransition)

            // Only enter and exit are handled; any other transition ends the coroutine before
            // storage is read or a flush happens.
            if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                return@launch
            }

            val localGeofences = withContext(Dispatchers.IO) {
                // getGeofences may return null. In that case every trigger falls through to the
                // no-match warning, and the flush below still runs.
                GeofenceStorage(context).getGeofences()
            }

            for (triggeringGeofence in triggeringGeofences) {
                val triggeredGeofence = localGeofences?.firstOrNull {
                    // Stored integer ids are compared as strings against the request id, so id 42
                    // matches "42". If ids are duplicated, the first stored match wins.
                    it.id.toString() == triggeringGeofence.requestId
                }
                if (triggeredGeofence == null) {
                    MinevelLogger.w("No matched geofence in local storage for id: %s", triggeringGeofence.requestId)
                    continue
                }
                logGeofenceTransitionEvent(context, triggeredGeofence, geofencingEvent)
            }

            MinevelLogger.d("Before flushing geofencing events")
            // The flush runs once after all triggers are processed, even if none of them matched.
            CoreSdkManager.get().flush()
        }
    }

    @SuppressLint("VisibleForTests")
    internal fun logGeofenceTransitionEvent(context: Context,
                                           triggeredGeofence: CircularGeofence,
                                           geofencingEvent: GeofencingEvent) {
        var eventName = ""
        var readableGeofenceTransition = ""
        // The when has no else branch, so a transition other than enter or exit keeps the initial
        // values of both variables.
        when (geofencingEvent.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                readableGeofenceTransition = "GEOFENCE_TRANSITION_ENTER"
                eventName = "geofence_enter"
            }

            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                readableGeofenceTransition = "GEOFENCE_TRANSITION_EXIT"
                eventName = "geofence_exit"
            }
        }

        try {
            val triggeringLocation = geofencingEvent.triggeringLocation
            // Without a location, no event is built or logged for this geofence.
            if (triggeringLocation != null) {
                MinevelLogger.d("Receive %s triggered by geofence: %d | %s",
                               readableGeofenceTransition, triggeredGeofence.id, triggeredGeofence.name)
                val eventParams = JSONObject().apply {
                    put("latitude", triggeringLocation.latitude)
                    put("longitude", triggeringLocation.longitude)
                    put("altitude", triggeringLocation.altitude)
                    put("accuracy", triggeringLocation.accuracy)
                    put("speed", triggeringLocation.speed)
                    // Location time is in milliseconds; integer division gives whole seconds, for
                    // example 5500 becomes 5.
                    put("timestamp", triggeringLocation.time / 1000)
                    // Packs the geofence as id|latitude|longitude|radius. For example, id 7 at
                    // 1.5, 2.25 with radius 100 gives "7|1.5|2.25|100".
                    put("geofence_config",
                        "${triggeredGeofence.id}|${triggeredGeofence.latitude}|${triggeredGeofence.longitude}|${triggeredGeofence.radius}")
                    put("geofence_id", triggeredGeofence.id)
                    put("geofence_name", triggeredGeofence.name)
                    put("geofence_latitude", triggeredGeofence.latitude)
                    put("geofence_longitude", triggeredGeofence.longitude)
                    put("geofence_radius", triggeredGeofence.radius)
                }
                CoreSdkManager.get().logEvent(eventName, eventParams)
            }
        } catch (e: Throwable) {
            // Any exception thrown while building or logging the event is caught, so one failing
            // geofence does not stop the loop in processGeofencingEvent.
            MinevelLogger.w(e, "Exception in logGeofenceTransitionEvent")
        }
    }

}
