package com.minevel.sdk.geofence.internal

import android.annotation.SuppressLint
import android.content.Context
import com.minevel.common.MinevelLogger
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.json.JSONObject
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class GeofenceRegistrar(
    private val context: Context,
    private val geofencingClient: GeofencingClient,
    private val dispatcher: CoroutineDispatcher = GeofenceRegistrar.dispatcher
) {
    val geofenceStorage = GeofenceStorage(context)

    // the add tasks of the running setup, so its end can be told when they complete
    private val registering = mutableListOf<Task<Void>>()

    companion object {
        // Kept in the companion, so one flag serves every GeofenceRegistrar in the process: only the
        // first setupGeofences call does the full reset.
        @VisibleForTesting
        internal var appLaunched = false

        // Runs one job at a time, in order: the transition handler's state is not thread safe.
        val dispatcher = Dispatchers.IO.limitedParallelism(1)

        /**
         * Sets up the geofences on the calling thread. The initial location lambda waits off this
         * dispatcher until every add task of this setup has completed.
         */
        fun setupGeofences(manager: GeofenceRegistrar, geofences: List<CircularGeofence>): Boolean {
            val lock = ReentrantLock()
            val condition = lock.newCondition()
            CoroutineScope(Dispatchers.IO).launch {
                InitialLocationLambda(lock, manager, condition).invoke()
            }
            val updated = manager.setupGeofences(geofences)
            Tasks.whenAllComplete(manager.registering.toList()).addOnCompleteListener {
                lock.withLock { condition.signalAll() }
            }
            manager.registering.clear()
            return updated
        }
    }

    constructor(context: Context) : this(
        context, LocationServices.getGeofencingClient(context), GeofenceRegistrar.dispatcher
    )

    @SuppressLint("MissingPermission")
    fun fetchCurrentLocation() {
        LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { MinevelLogger.d("fetch current location: %s", it) }
            .addOnFailureListener { MinevelLogger.d(it, "fetch current location failed") }
    }

    // when app launched, load geofences previously written
    internal fun loadGeofences() {
        CoroutineScope(dispatcher).launch {
            geofenceStorage.getGeofences()?.let { geofences ->
                setupGeofences(geofences)
            }
        }
    }

    // update geofences from the given json and save them if they changed
    internal fun updateGeofences(jsonObject: JSONObject) {
        CoroutineScope(dispatcher).launch {
            // A null parse result becomes an empty list, which deregisters every registered
            // geofence.
            val geofences = GeofenceUtils.parseAndVerifyGeofencesFromJson(jsonObject) ?: emptyList()
            // save geofences only when changed
            if (setupGeofences(geofences)) {
                geofenceStorage.saveGeofences(geofences)
            } else {
                MinevelLogger.d("update geofences but not changed: %s", geofences)
            }
        }
    }

    // when app launched, setup all geofences saved to storage
    // otherwise, merge the geofences with registered geofences
    // return whether any geofence changed
    internal fun setupGeofences(geofences: List<CircularGeofence>): Boolean {
        var updated = false
        if (appLaunched) {
            MinevelLogger.d("setup updated geofences: %d", geofences.size)
            val geofencesSet = geofences.toSet()
            val registeredGeofences = geofenceStorage.getRegisteredGeofences()
            for (registeredGeofence in registeredGeofences) {
                // Data class equality covers all five fields, so a geofence with the same id but a
                // new radius is removed and re-added.
                if (!geofencesSet.contains(registeredGeofence)) {
                    // if registered geofence shouldn't be in update list, deregister it
                    deregisterGeofence(registeredGeofence)
                    updated = true
                }
            }
            for (geofence in geofences) {
                if (!registeredGeofences.contains(geofence)) {
                    // if geofence in update list isn't in registered list, register it
                    registerGeofence(geofence)
                    updated = true
                }
            }
        } else {
            // Set before any work, so a later call in the same process takes the merge path even
            // if this one fails.
            appLaunched = true
            MinevelLogger.d("setup all geofences: %d", geofences.size)
            // when app launched, deregister all, then register
            val registeredGeofences = geofenceStorage.getRegisteredGeofences()
            deregisterGeofences(registeredGeofences)
            for (geofence in geofences) {
                registerGeofence(geofence)
            }
            // Always reports a change here, so the caller saves the list even when it matches
            // storage.
            updated = true
        }
        if (updated) {
            GeofenceUtils.logGeofenceUpdated()
        }
        return updated
    }

    @SuppressLint("MissingPermission")
    private fun registerGeofence(
        geofence: CircularGeofence
    ) {
        // An unconvertible geofence never reaches registered storage, so each later merge tries it
        // again.
        val googleGeofence = GeofenceUtils.convertToGoogleGeofence(geofence) ?: return
        try {
            registering += geofencingClient.addGeofences(
                GeofenceUtils.getGeofencingRequest(googleGeofence),
                GeofencePendingIntents.createPendingIntent(context)
            ).addOnSuccessListener {
                MinevelLogger.d("Geofence has been registered successfully: %s", googleGeofence)
                // Storage records a geofence only after Play services confirms it.
                geofenceStorage.addRegisteredGeofence(geofence)
            }.addOnFailureListener { exception ->
                MinevelLogger.e(exception, "Failed to add geofence: %s", googleGeofence)
                // Non-API failures carry status code 0.
                GeofenceUtils.logRegisterFailed(
                    geofence,
                    GeofenceUtils.geofenceErrorMessage(
                        if (exception is ApiException) exception.statusCode else 0
                    )
                )
            }
        } catch (t: Throwable) {
            // Catches synchronous failures, such as a missing location permission.
            MinevelLogger.e(t, "add geofence exception: %s", googleGeofence)
        }
    }

    private fun deregisterGeofence(geofence: CircularGeofence) {
        try {
            // The one PendingIntent serves every geofence, so one is removed by its request id.
            geofencingClient.removeGeofences(
                listOf(geofence.id.toString())
            ).addOnSuccessListener {
                MinevelLogger.d("Geofence have been successfully removed: %s", geofence)
                // A failed removal leaves the record in place, so a later merge still sees it and
                // can try again.
                geofenceStorage.removeRegisteredGeofence(geofence)
            }.addOnFailureListener { exception ->
                MinevelLogger.e(exception, "Exception occurred when removing geofence: %s", geofence)
            }
        } catch (t: Throwable) {
            MinevelLogger.e(t, "remove geofence exception: %s", geofence)
        }
    }

    private fun deregisterGeofences(geofences: Set<CircularGeofence>) {
        if (geofences.isEmpty()) {
            MinevelLogger.d("deregister geofences but empty")
            return
        }
        // Removal is by request id, the Int id as text.
        val requestIds = geofences.map { it.id.toString() }
        try {
            geofencingClient.removeGeofences(requestIds).addOnSuccessListener {
                MinevelLogger.d("Geofences have been successfully removed: %s", requestIds)
                // Clears every registered record, not only the removed ids.
                geofenceStorage.removeRegisteredGeofences()
            }.addOnFailureListener { exception ->
                MinevelLogger.e(exception, "Exception occurred when removing geofences: %s", requestIds)
            }
        } catch (t: Throwable) {
            MinevelLogger.e(t, "remove geofences exception: %s", requestIds)
        }
    }
}
