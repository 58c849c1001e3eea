/*
 * Holds one circular geofence (id, name, center latitude and longitude, whole-number radius) and
 * turns it into or out of a JSONObject keyed id, name, latitude, longitude and radius. Both
 * readers return null rather than throw on bad input. Being a data class, two instances are equal
 * only when all five fields match.
 */
package com.minevel.sdk.geofence.internal

import com.minevel.common.MinevelLogger
import org.json.JSONObject

// CircularGeofence describe the geofence info
// which is able to convert to google geofence
data class CircularGeofence(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Int,
) {

    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            put("latitude", latitude)
            put("longitude", longitude)
            put("radius", radius)
        }
    }

    /**
     * Gives the same object as toJsonObject.
     */
    fun toJson() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("latitude", latitude)
        put("longitude", longitude)
        put("radius", radius)
    }

    companion object {
        fun from(json: JSONObject): CircularGeofence? {
            return try {
                CircularGeofence(
                    id = json.getInt("id"),
                    name = json.getString("name"),
                    latitude = json.getDouble("latitude"),
                    longitude = json.getDouble("longitude"),
                    radius = json.getInt("radius"),
                )
            } catch (t: Throwable) {
                // Any Throwable, such as a missing "radius" key or a non-numeric "latitude", is
                // logged and becomes null.
                MinevelLogger.d(t, "convert CircularGeofence failed: %s", json)
                null
            }
        }

        fun from(json: String): CircularGeofence? {
            return try {
                // This catch only sees errors from parsing the string, because from(JSONObject)
                // already turns field errors into null.
                from(JSONObject(json))
            } catch (t: Throwable) {
                MinevelLogger.d(t, "convert CircularGeofence failed: %s", json)
                null
            }
        }
    }
}
