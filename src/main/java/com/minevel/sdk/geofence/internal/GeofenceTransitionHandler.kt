package com.minevel.sdk.geofence.internal

import android.content.Context
import android.location.Location
import android.os.Build
import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager
import com.minevel.common.security.SecurityUtil
import com.google.android.gms.location.Geofence
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

internal class GeofenceTransitionHandler {

    companion object {

        val recordStore = GeofenceRecordLoader()

        val instance = GeofenceTransitionHandler()

        /**
         * Decides whether the batch is sent now. Sent batches clear the stored list; otherwise the
         * whole array is written back as the new stored list.
         */
        fun flushRecords(context: Context, geofenceRecords: JSONArray, force: Boolean) {
            val shouldFlush: Boolean = when {
                force -> {
                    MinevelLogger.d("send geofences records (force): %d", geofenceRecords.length())
                    true
                }

                geofenceRecords.length() >= CoreSdkManager.get().geofenceConfig.flushAmount -> {
                    MinevelLogger.d("send geofences records (amount): %d", geofenceRecords.length())
                    true
                }

                else -> {
                    // check flush interval
                    val preferences =
                        SecurityUtil.getSharedPreferences(context, "minevel-geofence-tracker", Context.MODE_PRIVATE)
                    val flushTime =
                        preferences.getLong("geofence_records_flush_time", 0L)
                    // A zero flush time means no flush has happened yet, so the interval rule
                    // stays off until a force or amount flush sets it. Example: 3600 seconds gives
                    // 3,600,000 ms.
                    if (flushTime > 0 &&
                        System.currentTimeMillis() - flushTime >=
                        CoreSdkManager.get().geofenceConfig.flushIntervalSeconds * 1000L
                    ) {
                        MinevelLogger.d(
                            "send geofences records (interval): %d, %d",
                            (System.currentTimeMillis() - flushTime),
                            geofenceRecords.length()
                        )
                        true
                    } else {
                        false
                    }
                }
            }
            val preferences =
                SecurityUtil.getSharedPreferences(context, "minevel-geofence-tracker", Context.MODE_PRIVATE)
            if (shouldFlush) {
                // An empty batch returns before any write, so the flush time stays unchanged and
                // the interval rule keeps firing on later calls.
                if (geofenceRecords.length() == 0) {
                    MinevelLogger.d("send geofence records but empty")
                    return
                }
                CoreSdkManager.get().logEvent(
                    "aiq_geofence",
                    JSONObject()
                        .put("transitions", geofenceRecords.toString())
                )
                // The stored list and the flush time are reset in one edit, so the next interval
                // is measured from this send.
                preferences.edit()
                    .putString("geofence_records", JSONArray().toString())
                    .putLong("geofence_records_flush_time", System.currentTimeMillis())
                    .apply()
            } else {
                preferences.edit()
                    .putString("geofence_records", geofenceRecords.toString())
                    .apply()
            }
        }

        /**
         * Location time is in milliseconds and is sent in seconds, e.g. 12,345 ms becomes 12.
         * Optional fields are added only when the location reports having them.
         */
        private fun buildRecordJson(location: Location, geofence: CircularGeofence): JSONObject {
            return JSONObject()
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("timestamp", location.time / 1000) // unix
                .put("provider", location.provider)
                .put("geofence_id", geofence.id)
                .put("geofence_name", geofence.name)
                .put("geofence_latitude", geofence.latitude)
                .put("geofence_longitude", geofence.longitude)
                .put("geofence_radius", geofence.radius).apply {
                    if (location.hasAltitude()) {
                        put("altitude", location.altitude)
                    }
                    if (location.hasAccuracy()) {
                        put("accuracy", location.accuracy)
                    }
                    if (location.hasSpeed()) {
                        put("speed", location.speed)
                    }
                }
        }
    }

    /**
     * Null until the first load. After that it is the in-memory copy of the persisted enter times,
     * keyed by geofence id.
     */
    private var enteredGeofences: MutableMap<String, Long>? = null

    fun handleTransitions(
        context: Context, transition: Int, googleGeofences: List<Geofence>, location: Location
    ) {
        loadEnteredGeofences(context)
        val stored = GeofenceStorage(context).getGeofences().orEmpty()
        val geofences = mutableListOf<CircularGeofence>()
        // Geofences are matched by id string against the request id. Triggered ids with no stored
        // geofence are logged and dropped.
        for (googleGeofence in googleGeofences) {
            val geofence =
                stored.find { it.id.toString() == googleGeofence.requestId }
            if (geofence != null) {
                MinevelLogger.d(
                    "handle geofence transition: %d, %s, %s, %s",
                    transition, geofence, location, googleGeofence
                )
                geofences.add(geofence)
            } else {
                MinevelLogger.d(
                    "handle geofence transition but not stored: %d, %s, %s",
                    transition, location, googleGeofence
                )
            }
        }
        for (geofence in geofences) {
            val record =
                buildRecordJson(location, geofence).put("transition", transition)
            if (location.hasBearing()) {
                record.put("bearing", location.bearing)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    record.put("bearingAccuracyDegrees", location.bearingAccuracyDegrees)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasVerticalAccuracy()) {
                    record.put("verticalAccuracy", location.verticalAccuracyMeters)
                }
                if (location.hasSpeedAccuracy()) {
                    record.put("speedAccuracy", location.speedAccuracyMetersPerSecond)
                }
            }
            record.put("isMock", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                location.isMock else {
                @Suppress("deprecation")
                location.isFromMockProvider
            })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                record.put("isComplete", location.isComplete)
            }
            MinevelLogger.d("add geofence record: %s", record)
            // The raw record is stored and may be flushed before the accuracy check, so rejected
            // transitions still reach the batch.
            val records = GeofenceTransitionHandler.recordStore.getGeofenceRecords(
                context)
            records.put(record)
            GeofenceTransitionHandler.flushRecords(
                context, records, false
            )

            val geofenceConfig = CoreSdkManager.get().geofenceConfig
            // skip low accuracy points
            if (geofenceConfig.accuracy < location.accuracy &&
                (geofence.radius <= 0 ||
                        location.accuracy / geofence.radius > geofenceConfig.accuracyRatio)
            ) {
                // check exit event
                var pass = false
                if (Geofence.GEOFENCE_TRANSITION_EXIT == transition) {
                    try {
                        val distance = FloatArray(1)
                        Location.distanceBetween(
                            location.latitude, location.longitude,
                            geofence.latitude, geofence.longitude, distance
                        )
                        // An exit still counts if the point lies farther from the centre than both
                        // the radius and the accuracy, so even a coarse fix is certainly outside.
                        if (distance[0] > max(geofence.radius.toFloat(), location.accuracy)) {
                            pass = true
                            MinevelLogger.d("handle geofence transition (valid exit): %s, %s", geofence, location)
                        }
                    } catch (t: Throwable) {
                        MinevelLogger.d(t, "validate geofence exit event failed: %s, %s", geofence, location)
                    }
                }
                if (!pass) {
                    MinevelLogger.d("handle geofence transition but invalid: %s, %s", geofence, location)
                    continue
                }
            }
            when (transition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> {
                    // An unexpired repeat enter only refreshes the timestamp and sends no event.
                    // An expired one falls to the else branch and is reported as a new enter.
                    if (isAlreadyEntered(geofence, true)) {
                        MinevelLogger.d("handle geofence enter (already): %s, %s", geofence, location)
                        enteredGeofences?.put(geofence.id.toString(),
                            System.currentTimeMillis()
                            )
                        enteredGeofences?.let {
                            SecurityUtil.getSharedPreferences(context, "minevel-geofence-tracker", Context.MODE_PRIVATE).edit()
                                .putString("entered_geofences", JSONObject(it.toMap()).toString())
                                .apply()
                        }
                    } else {
                        MinevelLogger.d("handle geofence enter: %s, %s", geofence, location)
                        enteredGeofences?.put(geofence.id.toString(),
                            System.currentTimeMillis()
                            )
                        enteredGeofences?.let {
                            SecurityUtil.getSharedPreferences(context, "minevel-geofence-tracker", Context.MODE_PRIVATE).edit()
                                .putString("entered_geofences", JSONObject(it.toMap()).toString())
                                .apply()
                        }
                        CoreSdkManager.get().logEvent(
                            "geofence_enter",
                            buildRecordJson(location, geofence)
                                .put(
                                    "geofence_config",
                                    "${geofence.id}|${geofence.latitude}|${geofence.longitude}|${geofence.radius}"
                                )
                        )
                    }
                }

                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    // Exit ignores expiration, so any recorded enter, however old, is paired with
                    // this exit and then removed.
                    if (isAlreadyEntered(geofence, false)) {
                        MinevelLogger.d("handle geofence exit: %s, %s", geofence, location)
                        removeEnteredGeofence(
                            context, geofence.id.toString()
                        )
                        CoreSdkManager.get().logEvent(
                            "geofence_exit",
                            buildRecordJson(location, geofence)
                                .put(
                                    "geofence_config",
                                    "${geofence.id}|${geofence.latitude}|${geofence.longitude}|${geofence.radius}"
                                )
                        )
                    } else {
                        MinevelLogger.d("handle geofence exit but not entered: %s, %s", geofence, location)
                    }
                }

                else -> {
                    MinevelLogger.d(
                        "handle geofence transition but invalid transition: %d, %s",
                        transition,
                        geofence
                    )
                }
            }
        }
    }

    /**
     * Runs once per instance. The empty map is set before parsing, so a corrupt cache leaves an
     * empty map and is not retried.
     */
    private fun loadEnteredGeofences(context: Context) {
        if (enteredGeofences != null) {
            return
        }
        enteredGeofences = LinkedHashMap()
        try {
            val currentTime = System.currentTimeMillis()
            val cached =
                SecurityUtil.getSharedPreferences(context, "minevel-geofence-tracker", Context.MODE_PRIVATE)
                    .getString("entered_geofences", null)
            if (!cached.isNullOrEmpty()) {
                val cachedJson = JSONObject(cached)
                for (key in cachedJson.keys()) {
                    // A non-numeric value reads as 0, which makes that geofence count as expired
                    // on the next enter check.
                    val timestamp = cachedJson.optLong(key)
                    MinevelLogger.d("add geofence cache: %s (%d, %d)", key, timestamp, currentTime)
                    enteredGeofences?.put(key, timestamp)
                }
            }
            MinevelLogger.d("initialize entered geofences cache: %s", enteredGeofences)
        } catch (t: Throwable) {
            MinevelLogger.d(t, "initialize entered geofences cache failed")
        }
    }

    private fun isAlreadyEntered(geofence: CircularGeofence, checkExpiration: Boolean): Boolean {
        val entered = enteredGeofences?.get(geofence.id.toString()) ?: return false
        if (checkExpiration) {
            val expiredWindow =
                CoreSdkManager.get().geofenceConfig.expirationWindowSeconds * 1000L
            // Example: a 600 second window is 600,000 ms. An enter is expired once that much time
            // has passed, inclusive.
            if (entered + expiredWindow <= System.currentTimeMillis()) {
                MinevelLogger.d(
                    "already entered the geofence but expired: %d, %d, %s",
                    entered,
                    expiredWindow,
                    geofence
                )
                return false
            }
        }
        return true
    }

    /**
     * The whole map is rewritten to storage after each removal.
     */
    private fun removeEnteredGeofence(context: Context, geofenceId: String) {
        enteredGeofences?.remove(geofenceId)
        enteredGeofences?.let {
            SecurityUtil.getSharedPreferences(context, "minevel-geofence-tracker", Context.MODE_PRIVATE).edit()
                .putString("entered_geofences", JSONObject(it.toMap()).toString())
                .apply()
        }
    }
}
