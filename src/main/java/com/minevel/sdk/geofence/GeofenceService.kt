/*
 * Android bound service that only returns GeofenceBinder to binds carrying the expected action.
 * onCreate builds the GeofenceRegistrar from a Play services geofencing client and stores it in
 * manager, which the binder reads on every geofence call.
 */
package com.minevel.sdk.geofence

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.sdk.geofence.internal.GeofenceRegistrar
import com.google.android.gms.location.LocationServices

class GeofenceService : Service() {

    internal var manager: GeofenceRegistrar? = null
    private val binder = GeofenceBinder(this)

    override fun onCreate() {
        super.onCreate()
        Loggers.d("onCreate")
        manager = GeofenceRegistrar(
                context = this,
                geofencingClient = LocationServices.getGeofencingClient(this),
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        Loggers.d("onDestroy")
    }

    override fun onBind(intent: Intent?): IBinder? {
        // A null intent or any other action gets a null binder, so the bind provides no interface.
        if ("com.minevel.sdk.geofence.GeofenceService_BIND" == intent?.action) {
            Loggers.d("onBind")
            return binder
        }

        Loggers.d("bind but invalid action: %s", intent?.action)
        return null
    }
}
