package com.minevel.sdk.geofence

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager
import com.minevel.common.ICoreSdk
import com.minevel.sdk.geofence.internal.GeofenceManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.json.JSONObject

class GeofenceService : Service() {

    private var geofenceManager: GeofenceManager? = null

    private val serviceStub = object : IGeofenceService.Stub() {
        override fun setCoreSdk(coreSdk: ICoreSdk?) {
            CoreSdkManager.get().updateCoreSdk(coreSdk)
        }

        override fun isPlayServiceAvailable(): Boolean {
            val availability = GoogleApiAvailability.getInstance()
            val result = availability.isGooglePlayServicesAvailable(this@GeofenceService)
            // Only SUCCESS counts. Updating or disabled states report unavailable.
            return result == ConnectionResult.SUCCESS
        }

        // geofenceManager is set in onCreate. Before that these calls do nothing.
        override fun loadGeofences() {
            MinevelLogger.d("load geofences")
            geofenceManager?.loadGeofences()
        }

        override fun updateGeofences(geofencesJson: String?) {
            // A null payload becomes an empty object. A malformed string throws JSONException from
            // the constructor.
            geofenceManager?.updateGeofences(if (geofencesJson == null) JSONObject() else JSONObject(geofencesJson))
        }
    }

    companion object {
        private const val BIND_ACTION = "com.minevel.sdk.geofence.GeofenceService_BIND"
    }

    override fun onCreate() {
        super.onCreate()
        MinevelLogger.d("onCreate")
        geofenceManager = GeofenceManager(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MinevelLogger.d("onDestroy")
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is granted only for BIND_ACTION. Other actions get null.
        return if (BIND_ACTION == intent?.action) {
            MinevelLogger.d("onBind")
            serviceStub
        } else {
            MinevelLogger.d("bind but invalid action: %s", intent?.action)
            null
        }
    }
}
