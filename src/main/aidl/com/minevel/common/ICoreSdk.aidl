package com.minevel.common;

// The host app's core SDK, handed in through IGeofenceService.setCoreSdk.
interface ICoreSdk {
    // params is a JSON object as text, or null
    void logEvent(String name, String params);
    void flush();
    // JSON object as text, or null when the core SDK has none
    String getGeofenceConfig();
}
