package com.fenvolia.common

import android.preference.Preference

/**
 * A preference with the nodes of the preferences below it.
 */
class PreferenceNode(val preference: Preference, val children: List<PreferenceNode> = emptyList()) {
    fun getAllPreferences(): List<Preference> = listOf(preference) + children.flatMap { it.getAllPreferences() }
}
