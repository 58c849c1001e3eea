/*
 * Builds a CircularGeofence from a JSON object that needs id, name, latitude, longitude and
 * radius. Any missing or mistyped field makes a getter throw, and that exception is logged and
 * turned into null. org.json truncates a numeric radius, so 12.7 becomes 12.
 */
package com.minevel.sdk.geofence.internal

import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONObject

internal object CircularGeofenceParser {

    fun parseCircularGeofence(json: JSONObject): CircularGeofence? {
        return try {
            CircularGeofence(
                    id = json.getInt("id"),
                    name = json.getString("name"),
                    latitude = json.getDouble("latitude"),
                    longitude = json.getDouble("longitude"),
                    radius = json.getInt("radius"),
            )
        } catch (t: Throwable) {
            Loggers.d(t, "convert CircularGeofence failed: %s", json)
            null
        }
    }
}
