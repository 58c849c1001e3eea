package com.minevel.sdk.geofence.internal

import android.content.Context
import com.minevel.common.MinevelLogger
import com.minevel.common.security.SecurityUtil
import org.json.JSONArray

/**
 * Reads the transition records that GeofenceTransitionHandler.flushRecords keeps. The companion
 * reads the same way, for callers without an instance.
 */
internal open class GeofenceRecordLoader {

    fun getGeofenceRecords(context: Context): JSONArray {
        val cached = SecurityUtil.getSharedPreferences(context, "minevel-geofence-tracker", Context.MODE_PRIVATE)
            .getString("geofence_records", null) ?: return JSONArray()
        return try {
            JSONArray(cached)
        } catch (t: Throwable) {
            MinevelLogger.d(t, "load geofence records failed: %s", cached)
            JSONArray()
        }
    }

    companion object : GeofenceRecordLoader()
}
