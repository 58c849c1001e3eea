package com.minevel.sdk.geofence

import com.minevel.sdk.geofence.internal.CircularGeofence
import com.minevel.sdk.geofence.internal.GeofenceRegistrar
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    /**
     * entry(3) gives latitude 25.03, so each id also gets its own position.
     */
    private fun entry(id: Int) = """{"id":$id,"name":"g$id","latitude":25.0$id,"longitude":121.5,"radius":100}"""

    private fun payload(vararg entries: String) =
        """{"geofencing":{"geofences":[${entries.joinToString(",")}]}}"""

    /**
     * Saved ids in storage order; the !! calls fail the test if the manager or the stored list is
     * null.
     */
    private fun saved(host: Host) = host.service.manager!!.geofenceStorage.getGeofences()!!.map { it.id }

    private fun logged(text: String) = ShadowLog.getLogsForTag("Minevel").any { it.msg.startsWith(text) }

    @Test
    fun updateRegistersAndSavesThenMergesTheNextSet() {
        val host = Host()
        host.binder.updateGeofences(payload(entry(1), entry(2)))
        host.settle()
        assertEquals(setOf("1", "2"), host.client.added.keys)
        assertEquals(listOf(1, 2), saved(host))
        assertEquals(listOf("geofence_updated"), host.names())

        host.binder.updateGeofences(payload(entry(2), entry(3)))
        host.settle()
        // The merge removes 1, keeps 2 and adds 3.
        assertEquals(listOf("2", "3"), host.client.added.keys.toList())
        assertEquals(listOf(2, 3), saved(host))
    }

    @Test
    fun badEntryIsSkippedAndNullEmptiesTheSet() {
        val host = Host()
        // The entry with id 5 lacks name, longitude and radius, so only id 1 is registered.
        host.binder.updateGeofences(payload("""{"id":5,"latitude":1.0}""", entry(1)))
        host.settle()
        assertEquals(setOf("1"), host.client.added.keys)

        // A null payload empties both the registered set and the saved list.
        host.binder.updateGeofences(null)
        host.settle()
        assertEquals(emptySet<String>(), host.client.added.keys)
        assertEquals(emptyList<Int>(), saved(host))
    }

    @Test
    fun registrarJobsWaitTheirTurnOnTheOneDispatcher() {
        val host = Host()
        val registrar = GeofenceRegistrar(host.context)
        // Holding the one-thread dispatcher keeps both launched jobs queued, so storage stays
        // empty for the whole second of polling.
        runBlocking(GeofenceRegistrar.dispatcher) {
            registrar.loadGeofences()
            registrar.updateGeofences(JSONObject(payload(entry(1))))
            val end = System.currentTimeMillis() + 1_000
            while (registrar.geofenceStorage.getGeofences()!!.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
            // both still queued behind this block
            assertEquals(emptyList<CircularGeofence>(), registrar.geofenceStorage.getGeofences())
        }
        host.settle()
        assertEquals(listOf(1), registrar.geofenceStorage.getGeofences()!!.map { it.id })
    }

    @Test(expected = JSONException::class)
    fun malformedTextThrows() {
        // The binder call itself throws on malformed text.
        Host().binder.updateGeofences("{not json")
    }

    @Test
    fun firstLoadInAProcessResetsAndRegistersTheLegacySet() {
        val host = Host()
        host.binder.updateGeofences(payload(entry(1), entry(2)))
        host.settle()
        val legacy = File(host.context.filesDir, "minevel_geofences.json")
        // The legacy file lists 2 before 1; the assertions below show the reload registers and
        // saves in that order and deletes the file.
        legacy.writeText("[${entry(2)},${entry(1)}]")

        // Clearing the process-wide flag sends the next setup down the full reset path instead of
        // the merge.
        GeofenceRegistrar.appLaunched = false
        host.binder.loadGeofences()
        host.settle()
        // all removed, then registered again in the saved order
        assertEquals(listOf("2", "1"), host.client.added.keys.toList())
        assertEquals(listOf(2, 1), saved(host))
        assertFalse(legacy.exists())
        // The first update and the reload each log one geofence_updated, because the full reset
        // always reports a change.
        assertEquals(listOf("geofence_updated", "geofence_updated"), host.names())
    }

    @Test
    fun failedRegistrationLogsEachGeofence() {
        // The real client's adds fail here, and each failed geofence yields one
        // geofence_register_failed event with its id, name and error.
        val host = Host(realClient = true)
        host.binder.updateGeofences(payload(entry(1), entry(2)))
        // Polls until both failure events arrive, since the failure listeners run asynchronously.
        host.settle { host.names().count { it == "geofence_register_failed" } == 2 }
        val failed = host.events.filter { it.first == "geofence_register_failed" }.map { it.second!! }
        assertEquals(setOf(1, 2), failed.map { it.getInt("geofence_id") }.toSet())
        assertEquals(setOf("g1", "g2"), failed.map { it.getString("geofence_name") }.toSet())
        assertTrue(failed.all { it.getString("error") == "GEOFENCE_UNKNOWN_ERROR" })
    }

    @Test
    fun initialLocationIsFetchedAfterRegistering() {
        val host = Host(JSONObject().put("queryInitialLocation", true))
        host.binder.updateGeofences(payload(entry(1)))
        // the lambda waits before the add task's listeners run on the main looper
        val end = System.currentTimeMillis() + 10_000
        while (!logged("start waiting") && System.currentTimeMillis() < end) Thread.sleep(10)
        // Running the looper lets the add task complete, which releases the waiting lambda; settle
        // stops once the fetch is logged.
        host.settle { logged("fetch current location") }
        assertTrue(logged("registering geofences completed"))
        assertTrue(logged("fetch current location"))
    }
}
