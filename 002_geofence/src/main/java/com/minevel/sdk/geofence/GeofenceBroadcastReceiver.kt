package com.minevel.sdk.geofence

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager
import com.minevel.sdk.geofence.internal.CircularGeofence
import com.minevel.sdk.geofence.internal.GeofenceStorage
import com.minevel.sdk.geofence.internal.GeofenceUtils
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handles geofence transitions. Only enter and exit events are logged, and they are flushed once
 * after the whole batch.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    @SuppressLint("VisibleForTests")
    override fun onReceive(context: Context?, intent: Intent?) {
        // Either argument may be null, so bail out rather than dereference it.
        if (context == null || intent == null) {
            MinevelLogger.w("onReceive but invalid: %s, %s", context, intent)
            return
        }

        // fromIntent returns null when the intent carries no geofencing data.
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent == null) {
            MinevelLogger.w("Get geofencing event failed: %s", intent)
            return
        }
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceUtils.geofenceErrorMessage(geofencingEvent.errorCode)
            MinevelLogger.e("Get geofencing event but error: %d, %s", geofencingEvent.errorCode, errorMessage)
            return
        }

        processGeofencingEvent(context, geofencingEvent)
    }

    @SuppressLint("VisibleForTests")
    private fun processGeofencingEvent(context: Context, geofencingEvent: GeofencingEvent) {
        val triggeringGeofences = geofencingEvent.triggeringGeofences
        // Nothing to match against local storage, so skip launching the coroutine.
        if (triggeringGeofences.isNullOrEmpty()) {
            MinevelLogger.e("No geofence trigger found")
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            val geofenceTransition = geofencingEvent.geofenceTransition

            MinevelLogger.d("Start processing geofencing event: %s, %d", triggeringGeofences, geofenceTransition)

            // Any other transition, such as dwell, is dropped before storage is read.
            if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                return@launch
            }

            // Storage is read off the main thread. A null result means no trigger can match.
            val localGeofences = withContext(Dispatchers.IO) {
                val localGeofenceStorage = GeofenceStorage(context)
                localGeofenceStorage.getGeofences()
            }

            for (triggeringGeofence in triggeringGeofences) {
                // Request ids are the stringified local geofence ids, so id 42 matches requestId
                // "42".
                val triggeredGeofence = localGeofences?.firstOrNull {
                    it.id.toString() == triggeringGeofence.requestId
                }
                if (triggeredGeofence == null) {
                    MinevelLogger.w("No matched geofence in local storage for id: %s", triggeringGeofence.requestId)
                    continue
                }
                logGeofenceTransitionEvent(context, triggeredGeofence, geofencingEvent)
            }

            MinevelLogger.d("Before flushing geofencing events")
            // Flushed once after all matches are logged, not once per event.
            CoreSdkManager.get().flush()
        }
    }

    @SuppressLint("VisibleForTests")
    internal fun logGeofenceTransitionEvent(context: Context,
                                           triggeredGeofence: CircularGeofence,
                                           geofencingEvent: GeofencingEvent) {
        var eventName = ""
        var readableGeofenceTransition = ""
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

        // Catches Throwable so a failure on one geofence does not stop the loop in the caller.
        try {
            val triggeringLocation = geofencingEvent.triggeringLocation
            // No event is logged without a location, because every parameter below depends on it.
            if (triggeringLocation != null) {
                MinevelLogger.d("Receive %s triggered by geofence: %d | %s",
                               readableGeofenceTransition, triggeredGeofence.id, triggeredGeofence.name)
                val eventParams = JSONObject().apply {
                    put("latitude", triggeringLocation.latitude)
                    put("longitude", triggeringLocation.longitude)
                    put("altitude", triggeringLocation.altitude)
                    put("accuracy", triggeringLocation.accuracy)
                    put("speed", triggeringLocation.speed)
                    // Location time is in milliseconds. For example, 1700000000123 becomes
                    // 1700000000 seconds.
                    put("timestamp", triggeringLocation.time / 1000)
                    // Pipe-joined "id|lat|lng|radius", e.g. "7|25.03|121.56|100.0".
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
            MinevelLogger.w(e, "Exception in logGeofenceTransitionEvent")
        }
    }

}
