/*
 * Bridges the SDK's CircularGeofence model and Google Play services geofencing. It parses server
 * JSON into CircularGeofence objects and turns each one into a Play services Geofence with its own
 * GeofencingRequest and broadcast PendingIntent. It also maps geofencing status codes to readable
 * names and logs geofence events through CoreSdkManager. The object holds no state, and each
 * helper works only from its arguments.
 */
package com.minevel.sdk.geofence.internal

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager
import com.minevel.sdk.geofence.GeofenceBroadcastReceiver
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object GeofenceUtils {

    fun geofenceErrorMessage(errorCode: Int): String {
        // Any code not listed falls back to GEOFENCE_UNKNOWN_ERROR. GEOFENCE_NOT_AVAILABLE yields
        // the string GEOFENCE_SERVICE_NOT_AVAILABLE, not its constant name.
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "GEOFENCE_TOO_MANY_GEOFENCES"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
            GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
            GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT -> "GEOFENCE_REQUEST_TOO_FREQUENT"
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
            else -> "GEOFENCE_UNKNOWN_ERROR"
        }
    }

    /**
     * Get all geofences under the "geofencing" object of the given json.
     * @return null if there is no "geofencing" object.
     * Converting the JsonObject format from server to a CircularGeofence data class by the from method.
     * Entries that can't be parsed are skipped, the rest are still returned.
     */
    fun parseAndVerifyGeofencesFromJson(jsonObject: JSONObject): List<CircularGeofence>? {
        // Only a missing "geofencing" object gives null. For example, {} yields null, while
        // {"geofencing":{}} has no "geofences" array and yields an empty list.
        val geofence = jsonObject.optJSONObject("geofencing") ?: return null
        val circularGeofences = geofence.optJSONArray("geofences") ?: JSONArray()
        return mutableListOf<CircularGeofence>().apply {
            for (i in 0 until circularGeofences.length()) {
                try {
                    // When from returns null, the entry is skipped without logging. A non-object
                    // entry throws JSONException and is logged with its index.
                    CircularGeofence.from(circularGeofences.getJSONObject(i))?.let { add(it) }
                } catch (e: JSONException) {
                    MinevelLogger.e(e, "Failed to parse json to circular geofence: %d", i, jsonObject)
                }
            }
        }
    }

    /**
     * Converting CircularGeofence to Geofence from Google Play Service.
     */
    fun convertToGoogleGeofence(geofence: CircularGeofence): Geofence? {
        return try {
            Geofence.Builder().run {
                // The request id is the numeric id as text, so id 42 becomes "42". The radius is
                // narrowed to Float, as setCircularRegion takes a float.
                setRequestId(geofence.id.toString())
                setCircularRegion(geofence.latitude, geofence.longitude, geofence.radius.toFloat())
                setExpirationDuration(Geofence.NEVER_EXPIRE)
                setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                build()
            }
        } catch (e: Exception) {
            MinevelLogger.e(e, "Exception occurred when converting CircularGeofence to Geofence: %s", geofence)
            null
        }
    }

    /**
     * Wraps the geofence in a Geofencing Request with an initial enter trigger.
     */
    fun getGeofencingRequest(geofence: Geofence): GeofencingRequest {
        return GeofencingRequest.Builder().run {
            // With INITIAL_TRIGGER_ENTER, an enter event fires right away if the device is already
            // inside the region when the geofence is added.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofence(geofence)
            build()
        }
    }

    /**
     * Log the geofence update event.
     */
    fun logGeofenceUpdated() {
        CoreSdkManager.get().logEvent("geofence_updated")
    }

    fun logRegisterFailed(geofence: CircularGeofence, error: String) {
        // Records the failing geofence's id and name, together with the given error text, as event
        // parameters.
        CoreSdkManager.get().logEvent(
            "geofence_register_failed",
            JSONObject()
                .put("geofence_id", geofence.id)
                .put("geofence_name", geofence.name)
                .put("error", error)
        )
    }

    fun getGeofencingPendingIntent(context: Context, geofenceId: Int): PendingIntent {
        return PendingIntent.getBroadcast(
            context, geofenceId,
            Intent(context, GeofenceBroadcastReceiver::class.java),
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT
            else PendingIntent.FLAG_MUTABLE
        )
    }
}
