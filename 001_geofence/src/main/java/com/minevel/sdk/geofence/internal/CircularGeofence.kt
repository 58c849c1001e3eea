package com.minevel.sdk.geofence.internal

import org.json.JSONObject

internal data class CircularGeofence(
        val id: Int,
        val name: String,
        val latitude: Double,
        val longitude: Double,
        val radius: Int,
) {

    /**
     * Writes the same five keys the parser reads, so the output parses back to an equal value.
     */
    fun toJson() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("latitude", latitude)
        put("longitude", longitude)
        put("radius", radius)
    }
}
