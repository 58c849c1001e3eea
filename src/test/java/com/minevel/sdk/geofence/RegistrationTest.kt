package com.minevel.sdk.geofence

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    private fun payload(vararg ids: Int) = """{"geofencing":{"geofences":[${
        ids.joinToString(",") { """{"id":$it,"name":"g$it","latitude":25.0$it,"longitude":121.5,"radius":100}""" }
    }]}}"""

    @Test
    fun updateRegistersAndSavesThenMergesTheNextSet() {
        val host = Host()
        host.binder.updateGeofences(payload(1, 2))
        host.settle()
        assertEquals(setOf("1", "2"), host.client.added.keys)
        assertEquals(listOf(1, 2), host.service.manager!!.geofenceStorage.getGeofences()!!.map { it.id })
        assertEquals(listOf("geofence_updated"), host.names())

        host.binder.updateGeofences(payload(2, 3))
        host.settle()
        assertEquals(setOf("2", "3"), host.client.added.keys)
        assertEquals(listOf(2, 3), host.service.manager!!.geofenceStorage.getGeofences()!!.map { it.id })
    }

    @Test(expected = JSONException::class)
    fun malformedTextThrows() {
        Host().binder.updateGeofences("{not json")
    }
}
