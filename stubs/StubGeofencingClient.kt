// Stand-in for Play services' geofencing, which needs the Play services app on a device: it keeps
// the geofences added and removed, answers every call with success, and fires a transition the way
// Play services does, by sending the PendingIntent a geofence was registered with, filled in with
// Play services' extras (which GeofencingEvent.fromIntent reads).
package stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class StubGeofencingClient(private val context: Context) : GeofencingClient {

    // request id to the geofence and the PendingIntent it was registered with
    val added = LinkedHashMap<String, Pair<Geofence, PendingIntent>>()

    override fun addGeofences(request: GeofencingRequest, intent: PendingIntent): Task<Void> {
        request.geofences.forEach { added[it.requestId] = it to intent }
        return Tasks.forResult(null)
    }

    override fun removeGeofences(intent: PendingIntent): Task<Void> {
        added.values.removeAll { it.second == intent }
        return Tasks.forResult(null)
    }

    override fun removeGeofences(requestIds: List<String>): Task<Void> {
        requestIds.forEach { added.remove(it) }
        return Tasks.forResult(null)
    }

    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> =
        throw UnsupportedOperationException("not a Play services API client")

    /**
     * Sends a transition of the given registered geofences to their PendingIntents; with an
     * errorCode the event is an errored one.
     */
    fun fire(transition: Int, requestIds: List<String>, location: Location?, errorCode: Int? = null) {
        val geofences = requestIds.map { added.getValue(it) }
        val list = ArrayList(geofences.map { (geofence, _) ->
            val parcel = Parcel.obtain()
            (geofence as Parcelable).writeToParcel(parcel, 0)
            parcel.marshall().also { parcel.recycle() }
        })
        val extras = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", list)
        location?.let { extras.putExtra("com.google.android.location.intent.extra.triggering_location", it) }
        errorCode?.let { extras.putExtra("gms_error_code", it) }
        geofences.map { it.second }.distinct().forEach { it.send(context, 0, extras) }
    }
}
