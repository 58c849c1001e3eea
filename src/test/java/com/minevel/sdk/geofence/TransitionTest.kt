/*
 * Robolectric tests that register one geofence of radius 100 m at latitude 25.0, longitude 121.5,
 * fire transitions through the stub client's registered PendingIntent, and check the logged event
 * names and the count of stored records. Each test builds its own Host, and config values decide
 * deduplication, accuracy filtering and when stored records are sent as one aiq_geofence event.
 */
package com.minevel.sdk.geofence

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
import com.google.android.gms.location.GeofencingRequest
import com.minevel.sdk.geofence.internal.GeofenceRecordLoader
import com.minevel.sdk.geofence.internal.GeofenceUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransitionTest {

    /**
     * Clearing events after setup means each test's assertions see only what its own fire calls
     * produce.
     */
    private fun host(config: JSONObject = JSONObject()): Host {
        val host = Host(config)
        host.binder.updateGeofences(
            """{"geofencing":{"geofences":[{"id":1,"name":"g1","latitude":25.0,"longitude":121.5,"radius":100}]}}""")
        host.settle()
        host.events.clear()
        return host
    }

    // latitude 25.0 is the centre; 0.01 degrees is about 1.1 km
    private fun Host.fire(transition: Int, latitude: Double = 25.0, accuracy: Float = 5f,
                          location: Boolean = true, errorCode: Int? = null) {
        val point = Location("gps").apply {
            this.latitude = latitude
            longitude = 121.5
            this.accuracy = accuracy
        }
        // Request id "1" matches the geofence id 1 in the JSON above; passing a null location lets
        // a test send a transition without a triggering location.
        client.fire(transition, listOf("1"), point.takeIf { location }, errorCode)
        settle()
    }

    /**
     * Counts the stored transition records that have not yet been sent.
     */
    private fun Host.records() = GeofenceRecordLoader.getGeofenceRecords(context).length()

    @Test
    fun bindsOnlyWithTheActionAndHasNoPlayServicesHere() {
        val host = Host()
        assertNull(host.service.onBind(Intent("other")))
        assertNotNull(host.service.onBind(Intent("com.minevel.sdk.geofence.GeofenceService_BIND")))
        assertFalse(host.binder.isPlayServiceAvailable)
    }

    /**
     * With the default config the second enter is suppressed; once expirationWindowSeconds is set
     * to 0 on the live config, the next enter is logged again.
     */
    @Test
    fun enterIsLoggedOncePerExpirationWindow() {
        val host = host()
        host.fire(GEOFENCE_TRANSITION_ENTER)
        host.fire(GEOFENCE_TRANSITION_ENTER)
        assertEquals(listOf("geofence_enter"), host.names())
        assertEquals(1, host.events[0].second!!.getInt("geofence_id"))

        // The config is changed after setup, and the very next fire already follows the new value.
        host.config.put("expirationWindowSeconds", 0)
        host.fire(GEOFENCE_TRANSITION_ENTER)
        assertEquals(listOf("geofence_enter", "geofence_enter"), host.names())
    }

    /**
     * The first exit has no prior enter, so nothing is logged; after an enter, the same exit is.
     */
    @Test
    fun exitIsLoggedOnlyAfterAnEnter() {
        val host = host()
        host.fire(GEOFENCE_TRANSITION_EXIT, latitude = 25.01)
        assertEquals(emptyList<String>(), host.names())
        host.fire(GEOFENCE_TRANSITION_ENTER)
        host.fire(GEOFENCE_TRANSITION_EXIT, latitude = 25.01)
        assertEquals(listOf("geofence_enter", "geofence_exit"), host.names())
    }

    @Test
    fun otherActionErroredAndLocationlessEventsAreDropped() {
        val host = host()
        val other = PendingIntent.getBroadcast(host.context, 0,
            Intent(host.context, GeofenceBroadcastReceiver::class.java).setAction("other"),
            PendingIntent.FLAG_MUTABLE)
        // The original registration is saved first because re-adding request id "1" replaces its
        // entry in the stub's map.
        val registered = host.client.added.getValue("1")
        val geofence = GeofenceUtils.convertToGoogleGeofence(
            host.service.manager!!.geofenceStorage.getGeofences()!![0])!!
        // FLAG_MUTABLE is needed because the stub sends the transition as fill-in extras, which an
        // immutable PendingIntent would ignore.
        host.client.addGeofences(GeofencingRequest.Builder().addGeofence(geofence).build(), other)
        host.fire(GEOFENCE_TRANSITION_ENTER)
        // Restores the original PendingIntent so that the errored and locationless fires reach the
        // receiver's real action.
        host.client.addGeofences(GeofenceUtils.getGeofencingRequest(geofence), registered.second)

        host.fire(GEOFENCE_TRANSITION_ENTER, errorCode = 1000)
        host.fire(GEOFENCE_TRANSITION_ENTER, location = false)
        assertEquals(emptyList<String>(), host.names())
        // None of the three dropped transitions leaves a stored record.
        assertEquals(0, host.records())
    }

    @Test
    fun lowAccuracyPointIsSkippedButAClearExitPasses() {
        // An enter reported with 80 m accuracy, above the 50 m setting, is not logged, yet it
        // still leaves one stored record.
        val host = host(JSONObject().put("accuracy", 50).put("accuracyRatio", 0.5))
        host.fire(GEOFENCE_TRANSITION_ENTER, accuracy = 80f)
        assertEquals(emptyList<String>(), host.names())
        assertEquals(1, host.records())

        host.fire(GEOFENCE_TRANSITION_ENTER)
        // 0.0005 degrees is about 55 m, inside the 100 m radius, so this imprecise exit is
        // dropped, while the exit at 25.01, about 1.1 km out, is logged.
        host.fire(GEOFENCE_TRANSITION_EXIT, latitude = 25.0005, accuracy = 80f)
        assertEquals(listOf("geofence_enter"), host.names())
        host.fire(GEOFENCE_TRANSITION_EXIT, latitude = 25.01, accuracy = 80f)
        assertEquals(listOf("geofence_enter", "geofence_exit"), host.names())
    }

    @Test
    fun recordsAreSentOnceTheAmountIsReached() {
        // A window of 0 lets the second enter through, and that second record reaches the
        // flushAmount of 2, so both records are sent together and the store is emptied.
        val host = host(JSONObject().put("flushAmount", 2).put("expirationWindowSeconds", 0))
        host.fire(GEOFENCE_TRANSITION_ENTER)
        assertEquals(listOf("geofence_enter"), host.names())
        host.fire(GEOFENCE_TRANSITION_ENTER)
        val sent = host.events.single { it.first == "aiq_geofence" }.second!!
        assertEquals(2, JSONArray(sent.getString("transitions")).length())
        assertEquals(0, host.records())
    }

    @Test
    fun flushSendsTheStoredRecordsThenTheIntervalRuleTakesOver() {
        val host = host(JSONObject().put("flushIntervalSeconds", 0))
        host.fire(GEOFENCE_TRANSITION_EXIT, latitude = 25.01)
        assertEquals(1, host.records())

        host.binder.flushGeofenceRecords()
        // The second flush finds nothing stored and sends no event.
        host.binder.flushGeofenceRecords()
        assertEquals(listOf("aiq_geofence"), host.names())
        assertEquals(1, JSONArray(host.events[0].second!!.getString("transitions")).length())

        // a flush has happened, so with a zero interval the next record goes out at once
        host.fire(GEOFENCE_TRANSITION_EXIT, latitude = 25.01)
        assertEquals(listOf("aiq_geofence", "aiq_geofence"), host.names())
    }
}
