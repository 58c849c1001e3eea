package com.minevel.sdk.geofence.internal

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_MUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import com.minevel.sdk.geofence.GeofenceBroadcastReceiver

internal object GeofencePendingIntents {

    /**
     * The fixed request code and action yield the same PendingIntent on every call, so registering
     * and removing geofences target one intent.
     */
    fun createPendingIntent(context: Context): PendingIntent {
        val intent =
            Intent(context, GeofenceBroadcastReceiver::class.java).setAction(
                "com.minevel.sdk.geofence.ACTION_GEOFENCE_EVENT"
            )
        // From Android 12 a mutability flag is required, and it must be mutable so Play services
        // can attach the geofencing event extras.
        val flags = if (SDK_INT >= VERSION_CODES.S) {
            FLAG_UPDATE_CURRENT or FLAG_MUTABLE
        } else {
            FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(
            context,
            1010100, intent, flags
        )
    }
}
