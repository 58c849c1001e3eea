/*
 * Implements the bound-service interface that clients call to pass in the core SDK handle, check
 * Google Play services, register geofences and flush transition records. Geofence work runs in
 * coroutines launched on GeofenceRegistrar.dispatcher, so each call returns before registration
 * finishes. Both geofence calls read service.manager, which GeofenceService sets in onCreate;
 * while it is null the request is dropped without a log. The stored geofence list is only replaced
 * after GeofenceRegistrar reports that registration succeeded.
 */
package com.minevel.sdk.geofence

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.CoreSdkManager
import com.minevel.common.ICoreSdk
import com.minevel.sdk.geofence.internal.CircularGeofenceParser
import com.minevel.sdk.geofence.internal.GeofenceRecordLoader
import com.minevel.sdk.geofence.internal.GeofenceRegistrar
import com.minevel.sdk.geofence.internal.GeofenceTransitionHandler
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class GeofenceBinder(private val service: GeofenceService) : IGeofenceService.Stub() {

    override fun setCoreSdk(sdk: ICoreSdk) {
        CoreSdkManager.get().updateCoreSdk(sdk)
    }

    override fun isPlayServiceAvailable(): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        // Any status other than SUCCESS, such as services missing or needing an update, gives
        // false.
        return availability.isGooglePlayServicesAvailable(service) == ConnectionResult.SUCCESS
    }

    override fun loadGeofences() {
        Loggers.d("load geofences")
        val manager = service.manager
        if (manager != null) {
            CoroutineScope(GeofenceRegistrar.dispatcher).launch {
                // The config is only read here to be logged; it does not change which geofences
                // are registered.
                val config = CoreSdkManager.get().geofenceConfig
                Loggers.d("geofence config: %s", config)
                // A null stored list becomes an empty list, so setupGeofences still runs with
                // nothing to register.
                val geofences = manager.geofenceStorage.getGeofences().orEmpty()
                GeofenceRegistrar.setupGeofences(manager, geofences)
            }
        }
    }

    override fun updateGeofences(content: String?) {
        val manager = service.manager
        if (manager != null) {
            // Null content becomes an empty object, which leads to an empty geofence list.
            // Malformed text throws JSONException here, on the caller's thread, before any
            // coroutine starts.
            val json = if (content == null) JSONObject() else JSONObject(content)
            CoroutineScope(GeofenceRegistrar.dispatcher).launch {
                // The expected shape is {"geofencing":{"geofences":[...]}}. A missing "geofencing"
                // gives an empty list, and a missing "geofences" array is treated as empty.
                val geofences = json.optJSONObject("geofencing")?.let {
                    val array = it.optJSONArray("geofences") ?: JSONArray()
                    (0 until array.length()).mapNotNull { i ->
                        try {
                            // mapNotNull drops any element that is not an object or that the
                            // parser rejects. For example, three entries where the second lacks
                            // "radius" give a list of two.
                            CircularGeofenceParser.parseCircularGeofence(array.getJSONObject(i))
                        } catch (t: Throwable) {
                            Loggers.e(t, "Failed to parse json to circular geofence: %d", i, json)
                            null
                        }
                    }
                } ?: emptyList()
                // Storage is only overwritten when registration succeeds, so a failed update
                // leaves the previously saved list in place.
                val success = GeofenceRegistrar.setupGeofences(manager, geofences)
                if (success) {
                    manager.geofenceStorage.saveGeofences(geofences)
                }
            }
        }
    }

    override fun flushGeofenceRecords() {
        // waits for any current holder of the record store monitor
        synchronized(GeofenceTransitionHandler.recordStore) {}
        Loggers.d("flush geofence records")
        // Records are loaded using the service as context and then flushed with force set.
        val records = GeofenceRecordLoader.getGeofenceRecords(service)
        GeofenceTransitionHandler.flushRecords(
                context = service,
                geofenceRecords = records,
                force = true,
        )
    }
}
