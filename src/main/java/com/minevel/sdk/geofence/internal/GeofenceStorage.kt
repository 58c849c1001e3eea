/*
 * Persists geofences in SharedPreferences supplied by SecurityUtil and keeps two separate
 * collections there: the full geofence list, stored as one JSON array string, and the registered
 * geofences, stored as a string set of per-geofence JSON objects. Reading the full list first
 * migrates a legacy JSON file from the app's files directory into preferences. Each add or remove
 * on the registered set loads the whole set, changes it and writes all of it back with apply.
 * Failures while saving or loading the full list are logged, not thrown.
 */
package com.minevel.sdk.geofence.internal

import android.content.Context
import android.content.SharedPreferences
import com.minevel.common.MinevelLogger
import com.minevel.common.security.SecurityUtil
import java.io.File
import org.json.JSONArray
import org.json.JSONException

internal class GeofenceStorage(private val context: Context) {

    companion object {
        private const val PREFERENCE_NAME = "GeofenceStorage"
        private const val KEY_GEOFENCES = "geofences"
        private const val KEY_REGISTERED_GEOFENCES = "registered_geofences"
        private const val LEGACY_FILE_NAME = "minevel_geofences.json"
    }

    /**
     * The getter calls SecurityUtil on every access, so this class caches no preferences instance.
     */
    private val preferences: SharedPreferences
        get() = SecurityUtil.getSharedPreferences(context, PREFERENCE_NAME)

    fun saveGeofences(geofences: List<CircularGeofence>) {
        try {
            val array = JSONArray()
            geofences.forEach { array.put(it.toJsonObject()) }
            val fileContent = array.toString()
            // apply writes to disk asynchronously, but it updates the in-memory preferences at
            // once, so a later getGeofences in the same process sees the new string.
            preferences.edit().putString(KEY_GEOFENCES, fileContent).apply()
            MinevelLogger.d("Geofence data have been stored: %s", fileContent)
        } catch (e: Exception) {
            MinevelLogger.e(e, "An exception occurred while saving geofencing data")
        }
    }

    fun getGeofences(): List<CircularGeofence>? {
        // This runs before the read, so an existing legacy file overwrites whatever is stored
        // under KEY_GEOFENCES.
        migrateLegacyFile()
        try {
            val geofenceList = mutableListOf<CircularGeofence>()
            // A missing key defaults to "[]", which gives an empty list. A stored string that is
            // not a JSON array throws, and the method then returns null.
            val contents = preferences.getString(KEY_GEOFENCES, JSONArray().toString())
            val jsonArray = JSONArray(contents)
            for (i in 0..<jsonArray.length()) {
                try {
                    // The loop skips any entry for which from returns null and any entry that is
                    // not a JSON object, so one bad entry does not discard the rest.
                    CircularGeofence.from(jsonArray.getJSONObject(i))?.let {
                        geofenceList.add(it)
                    }
                } catch (e: JSONException) {
                    MinevelLogger.e("An exception occurred converting string to geofence")
                }
            }
            MinevelLogger.d("Finish loading geofences: ${geofenceList.size}")
            return geofenceList
        } catch (e: Exception) {
            MinevelLogger.e(e, "An exception occurred while loading geofencing data")
            return null
        }
    }

    fun addRegisteredGeofence(geofence: CircularGeofence) {
        // getRegisteredGeofences drops stored strings that fail to parse, so rewriting the set
        // here also removes them from storage.
        val newSet = getRegisteredGeofences().toMutableSet()
        newSet.add(geofence)
        preferences.edit()
            .putStringSet(KEY_REGISTERED_GEOFENCES, newSet.map { it.toJsonObject().toString() }.toSet())
            .apply()
        MinevelLogger.d("add registered geofence: %s", geofence)
    }

    fun removeRegisteredGeofence(geofence: CircularGeofence) {
        val newSet = getRegisteredGeofences().toMutableSet()
        // Matching uses CircularGeofence equality on the parsed objects, not on the stored
        // strings.
        newSet.remove(geofence)
        preferences.edit()
            .putStringSet(KEY_REGISTERED_GEOFENCES, newSet.map { it.toJsonObject().toString() }.toSet())
            .apply()
        MinevelLogger.d("remove registered geofence: %s", geofence)
    }

    fun removeRegisteredGeofences() {
        preferences.edit().putStringSet(KEY_REGISTERED_GEOFENCES, emptySet()).apply()
        MinevelLogger.d("remove all registered geofences")
    }

    fun getRegisteredGeofences(): Set<CircularGeofence> {
        return preferences.getStringSet(KEY_REGISTERED_GEOFENCES, emptySet())
            ?.mapNotNull { CircularGeofence.from(it) }
            ?.toSet() ?: emptySet()
    }

    /**
     * Migrate the geofences data from the legacy [LEGACY_FILE_NAME] to saved in [SharedPreferences].
     */
    private fun migrateLegacyFile() {
        try {
            val file = File(context.filesDir, LEGACY_FILE_NAME)
            if (file.exists()) {
                val fileContent = file.readText()
                MinevelLogger.d("migrate legacy file: %s", fileContent)
                preferences.edit().putString(KEY_GEOFENCES, fileContent).apply()
                // If deletion fails, the file stays in place and is migrated again on the next
                // getGeofences call, which again overwrites the stored list.
                if (file.delete()) {
                    MinevelLogger.d("delete legacy file success")
                } else {
                    MinevelLogger.d("delete legacy file failed")
                }
            }
        } catch (t: Throwable) {
            MinevelLogger.d(t, "migrate legacy file failed")
        }
    }
}
