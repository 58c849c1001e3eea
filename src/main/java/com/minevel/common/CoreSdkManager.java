/*
 * A single process-wide instance forwards calls to whichever ICoreSdk was last passed to
 * updateCoreSdk, and passing null returns it to the unset state. Each forwarding method copies the
 * volatile field into a local once, so a concurrent swap or clear between the null check and the
 * call cannot cause a null call. RemoteException from logEvent and flush, and any exception while
 * reading the config, are logged and swallowed, so callers never see them.
 */
package com.minevel.common;

import android.os.RemoteException;
import org.json.JSONObject;

/**
 * Holds the core SDK that the host app hands in: events go to it and the geofence config is read
 * from it. While none is set, events are only logged and the config is the defaults.
 */
public class CoreSdkManager {

    private static final CoreSdkManager INSTANCE = new CoreSdkManager();

    /**
     * Volatile, so a value set by updateCoreSdk on one thread is seen by the others without
     * locking.
     */
    private volatile ICoreSdk coreSdk;

    public static CoreSdkManager get() {
        return INSTANCE;
    }

    public void updateCoreSdk(ICoreSdk sdk) {
        coreSdk = sdk;
    }

    public GeofenceConfig getGeofenceConfig() {
        GeofenceConfig defaults = new GeofenceConfig();
        ICoreSdk sdk = coreSdk;
        if (sdk == null) {
            return defaults;
        }
        try {
            // Invalid text throws into the catch below, and each missing key keeps its default;
            // e.g. {"flushAmount":5} gives flushAmount 5 with the other five fields at their
            // defaults.
            JSONObject json = new JSONObject(sdk.getGeofenceConfig());
            return new GeofenceConfig(
                    (float) json.optDouble("accuracy", defaults.getAccuracy()),
                    (float) json.optDouble("accuracyRatio", defaults.getAccuracyRatio()),
                    json.optLong("expirationWindowSeconds", defaults.getExpirationWindowSeconds()),
                    json.optInt("flushAmount", defaults.getFlushAmount()),
                    json.optLong("flushIntervalSeconds", defaults.getFlushIntervalSeconds()),
                    json.optBoolean("queryInitialLocation", defaults.getQueryInitialLocation()));
        } catch (Exception e) {
            MinevelLogger.Loggers.INSTANCE.w(e, "get geofence config failed, using defaults");
            return defaults;
        }
    }

    public void logEvent(String name, JSONObject params) {
        ICoreSdk sdk = coreSdk;
        if (sdk == null) {
            MinevelLogger.Loggers.INSTANCE.d("log event but no core sdk: %s, %s", name, params);
            return;
        }
        try {
            // A null params is passed on as null, not as an empty JSON string.
            sdk.logEvent(name, params == null ? null : params.toString());
        } catch (RemoteException e) {
            MinevelLogger.Loggers.INSTANCE.e(e, "log event failed: %s", name);
        }
    }

    public void logEvent(String name) {
        logEvent(name, null);
    }

    public void flush() {
        ICoreSdk sdk = coreSdk;
        if (sdk == null) {
            MinevelLogger.Loggers.INSTANCE.d("flush but no core sdk");
            return;
        }
        try {
            sdk.flush();
        } catch (RemoteException e) {
            MinevelLogger.Loggers.INSTANCE.e(e, "flush failed");
        }
    }
}
