package com.minevel.sdk.geofence

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.minevel.common.ICoreSdk
import com.minevel.sdk.geofence.internal.GeofenceRegistrar
import com.minevel.sdk.geofence.internal.GeofenceTransitionHandler
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubGeofencingClient
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the host app: creates and binds the service, hands in a core SDK that records (and, when
 * asked, prints) the events it gets and answers [config], and hands the registrar the Play services
 * stand-in unless [realClient].
 */
class Host(var config: JSONObject = JSONObject(), realClient: Boolean = false, print: Boolean = false) {

    val context: Application = RuntimeEnvironment.getApplication()
    val events = CopyOnWriteArrayList<Pair<String, JSONObject?>>()
    val client = StubGeofencingClient(context)
    val service: GeofenceService
    val binder: IGeofenceService

    private val coreSdk = object : ICoreSdk.Stub() {
        override fun logEvent(name: String, params: String?) {
            if (print) println("event: $name ${params ?: ""}")
            events += name to params?.let { JSONObject(it) }
        }

        override fun flush() {
            if (print) println("flush")
        }

        override fun getGeofenceConfig() = config.toString()
    }

    init {
        // as the host app's merged manifest would
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putInt("com.google.android.gms.version", 12451000) }
        // state that lives as long as the process
        GeofenceRegistrar.appLaunched = false
        GeofenceTransitionHandler.instance.javaClass.getDeclaredField("enteredGeofences")
            .apply { isAccessible = true }.set(GeofenceTransitionHandler.instance, null)
        service = Robolectric.setupService(GeofenceService::class.java)
        if (!realClient) service.manager = GeofenceRegistrar(context = service, geofencingClient = client)
        binder = IGeofenceService.Stub.asInterface(
            service.onBind(Intent("com.minevel.sdk.geofence.GeofenceService_BIND")))
        binder.setCoreSdk(coreSdk)
    }

    fun names() = events.map { it.first }

    /** Runs what the registrar's dispatcher and the main looper hold until [done] or 10 s. */
    fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        do {
            runBlocking { withContext(GeofenceRegistrar.dispatcher) {} }
            shadowOf(Looper.getMainLooper()).idle()
            runBlocking { withContext(GeofenceRegistrar.dispatcher) {} }
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }
}
