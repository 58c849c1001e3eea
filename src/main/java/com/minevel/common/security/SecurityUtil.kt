/*
 * Returns the named SharedPreferences file, in private mode unless a mode is passed.
 */
package com.minevel.common.security

import android.content.Context
import android.content.SharedPreferences

object SecurityUtil {

    fun getSharedPreferences(
        context: Context, name: String, mode: Int = Context.MODE_PRIVATE
    ): SharedPreferences = context.getSharedPreferences(name, mode)
}
