/*
 * A property delegate that reads and writes one Boolean under key in the default preferences of
 * the app context.
 */
package com.fenvolia.common

import android.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Boolean kept in the app's default preferences under [key].
 */
class BooleanPreference(private val defaultValue: Boolean, private val key: String) : ReadWriteProperty<Any?, Boolean> {
    /**
     * The preferences are looked up again on every access rather than cached.
     */
    @Suppress("DEPRECATION")
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(getAppContext())

    /**
     * defaultValue is returned only while key has never been written.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>) = preferences.getBoolean(key, defaultValue)

    /**
     * apply writes in the background, but the in-memory value is readable at once.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
