/*
 * Builds a preference screen from the plug-in's key list and, when Back is pressed, writes the
 * edited values back into the plug-in's bundle. onCreate makes the plug-in by reflection from the
 * launching intent, so its bundle starts with the values the host saved. onBackPressed reads each
 * preference by the same resource-derived key, records the plug-in class so the receivers can
 * rebuild it, and sets the result before the screen finishes. Preferences are not persisted, so
 * the bundle is the only store of the values.
 */
package com.fenvolia.common.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.fenvolia.common.CommonHelpers;

/**
 * The config screen the host opens for a plug-in: a check box per boolean key and a text field per string key,
 * filled from the bundle given. Back returns the edited bundle and the plug-in's blurb.
 */
@SuppressWarnings("deprecation")
public abstract class ActivityConfigTaskerPlugin extends PreferenceActivity {
    private IntentTaskerPlugin plugin;

    protected abstract Class<? extends IntentTaskerPlugin> getPluginClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must have a (Context, Intent) constructor; otherwise create throws a
        // RuntimeException here.
        plugin = IntentTaskerPlugin.create(this, getIntent(), getPluginClass().getName());
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        // Iteration follows the LinkedHashMap's insertion order, so preferences appear in the
        // order addKeysToList added them.
        for (int keyRes : plugin.keys.keySet()) {
            String key = getString(keyRes);
            Preference preference;
            if (plugin.keys.get(keyRes)) {
                CheckBoxPreference checkBox = new CheckBoxPreference(this);
                // A key missing from the bundle reads as false here, and as null for the text
                // field below, which then starts empty.
                checkBox.setChecked(plugin.bundle.getBoolean(key));
                preference = checkBox;
            } else {
                EditTextPreference textField = new EditTextPreference(this);
                textField.setText(plugin.bundle.getString(key));
                preference = textField;
            }
            preference.setKey(key);
            preference.setTitle(CommonHelpers.camelCaseToWords(key));
            // Not persistent, so edits never reach shared preferences; the bundle carries them
            // instead.
            preference.setPersistent(false);
            screen.addPreference(preference);
        }
        setPreferenceScreen(screen);
        CommonHelpers.fixWindowInsets(this);
    }

    @Override
    public void onBackPressed() {
        for (int keyRes : plugin.keys.keySet()) {
            String key = getString(keyRes);
            Preference preference = findPreference(key);
            if (preference instanceof CheckBoxPreference) {
                plugin.bundle.putBoolean(key, ((CheckBoxPreference) preference).isChecked());
            } else {
                String text = ((EditTextPreference) preference).getText();
                // Removing the key for empty text makes getTaskerValue return null rather than an
                // empty string.
                if (com.fenvolia.common.Util.isEmpty(text)) plugin.bundle.remove(key);
                else plugin.bundle.putString(key, text);
            }
        }
        // fromIntent reads this class name to recreate the right plug-in when the host fires or
        // queries.
        plugin.bundle.putString(IntentTaskerPlugin.KEY_PLUGIN_CLASS, getPluginClass().getName());
        Intent result = new Intent();
        if (plugin instanceof IntentTaskerActionPlugin) {
            int timeout = ((IntentTaskerActionPlugin) plugin).isOrderedBroadcastRequired();
            // For example, 5000 is stored in the bundle and also asked of the host as its wait; 0
            // adds neither.
            if (timeout > 0) {
                plugin.bundle.putInt(IntentTaskerActionPlugin.KEY_TIMEOUT, timeout);
                result.putExtra(IntentTaskerActionPlugin.EXTRA_REQUESTED_TIMEOUT, timeout);
            }
        }
        // The blurb is built after the bundle is updated, so it reflects the edits.
        plugin.setExtraStringBlurb();
        setResult(RESULT_OK, result
                .putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, plugin.bundle)
                .putExtra(IntentTaskerPlugin.EXTRA_STRING_BLURB, plugin.getExtraStringBlurb()));
        // Called after setResult so that the result goes back as the activity finishes.
        super.onBackPressed();
    }
}
