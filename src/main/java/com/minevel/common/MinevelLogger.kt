package com.minevel.common

import android.util.Log

/**
 * Logs to logcat under one tag; each message is a String.format format and its args. Both
 * MinevelLogger.d and Loggers.d log the same way.
 */
open class MinevelLogger {

    fun d(format: String, vararg args: Any?) {
        Log.d(TAG, format.format(*args))
    }

    fun d(t: Throwable?, format: String, vararg args: Any?) {
        Log.d(TAG, format.format(*args), t)
    }

    fun w(format: String, vararg args: Any?) {
        Log.w(TAG, format.format(*args))
    }

    fun w(t: Throwable?, format: String, vararg args: Any?) {
        Log.w(TAG, format.format(*args), t)
    }

    fun e(format: String, vararg args: Any?) {
        Log.e(TAG, format.format(*args))
    }

    fun e(t: Throwable?, format: String, vararg args: Any?) {
        Log.e(TAG, format.format(*args), t)
    }

    object Loggers : MinevelLogger()

    companion object : MinevelLogger() {
        private const val TAG = "Minevel"
    }
}
