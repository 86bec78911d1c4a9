/*
 * One shared instance reads and writes a single private preferences file. A value's type is chosen
 * by its default value when reading and by the overload when saving. Writes use apply, which
 * updates memory at once and writes to disk in the background.
 */
package com.app.phlebio.helper

import android.content.Context
import com.app.phlebio.application.MyApplication

/**
 * The app's preferences, kept in Android SharedPreferences so they survive a restart.
 */
class SharedPreferenceUtility private constructor() {

    /**
     * The file is looked up through MyApplication.appContext on every access, so it works only
     * after the Application's onCreate.
     */
    private val preferences get() = MyApplication.appContext.getSharedPreferences("phlebio_preferences", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, defaultValue: T): T {
        // A Boolean default reads a boolean. Any other default is cast to String?, so passing,
        // say, an Int default throws ClassCastException.
        return when (defaultValue) {
            is Boolean -> preferences.getBoolean(key, defaultValue) as T
            else -> preferences.getString(key, defaultValue as String?) as T
        }
    }

    fun save(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun clearSharedPreferences() {
        preferences.edit().clear().apply()
    }

    companion object {
        private val instance = SharedPreferenceUtility()

        fun getInstance(): SharedPreferenceUtility = instance
    }
}
