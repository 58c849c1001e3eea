package com.minevel.sdk.geofence

import android.location.Location
import com.google.android.gms.location.Geofence
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The host app's part, with Robolectric as Android: binds the service, hands in a core SDK that
 * prints what it gets, and fires transitions through the Play services stand-in. Not part of the
 * test suite; README gives the command. Input, as system properties:
 * payload (a JSON file), transitions ("enter:1,2:25.04:121.51:10;exit:1:..."), config (JSON).
 */
@RunWith(RobolectricTestRunner::class)
class GeofenceExample {

    @Test
    fun run() {
        val host = Host(JSONObject(System.getProperty("config") ?: "{}"), print = true)
        println("isPlayServiceAvailable: ${host.binder.isPlayServiceAvailable}")
        val payload = System.getProperty("payload") ?: "example/sample.json"
        host.binder.updateGeofences(File(payload).readText())
        host.settle()
        println("updateGeofences($payload): registered ${host.client.added.keys}")
        host.binder.loadGeofences()
        host.settle()
        println("loadGeofences: registered ${host.client.added.keys}")
        for (transition in (System.getProperty("transitions") ?: "").split(";").filter { it.isNotBlank() }) {
            val (kind, ids, latitude, longitude, accuracy) = transition.trim().split(":")
            val location = Location("gps").apply {
                this.latitude = latitude.toDouble()
                this.longitude = longitude.toDouble()
                this.accuracy = accuracy.toFloat()
                time = System.currentTimeMillis()
            }
            println("fire $transition")
            host.client.fire(
                if (kind == "exit") Geofence.GEOFENCE_TRANSITION_EXIT else Geofence.GEOFENCE_TRANSITION_ENTER,
                ids.split(","), location)
            host.settle()
        }
        println("flushGeofenceRecords")
        host.binder.flushGeofenceRecords()
    }
}
