/*
 * Checks the plug-in's shared framework in three parts. A condition config screen is loaded from a
 * saved bundle and returns the edited bundle with its blurb, an action config screen requests a
 * timeout, and an exception thrown while firing from the long-running service is reported. Config
 * screens are started with an EDIT_CONDITION intent that carries a bundle built by
 * TaskerHost.bundle.
 */
package com.fenvolia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginFrameworkTest {
    private final TaskerHost host = new TaskerHost();

    /**
     * With null, the screen starts with no saved settings.
     */
    private static Intent edit(Bundle bundle) {
        return new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION").putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, bundle);
    }

    @Test
    public void configScreenShowsTheBundleAndReturnsItEditedWithTheBlurb() {
        ActivityConfigConditionTaskerBarcode screen = Robolectric.buildActivity(ActivityConfigConditionTaskerBarcode.class,
                edit(host.bundle(IntentBarcode.class, R.string.config_message2, "abc", R.string.config_regex, true))).setup().get();
        // fixWindowInsets adds two spacers to the screen for itself and two as a screen of its tree, as its list has
        // no frame layout yet, to the 8 keys.
        assertEquals(12, screen.getPreferenceScreen().getPreferenceCount());
        // The bundle's keys are the preference keys, such as "Filter" and "Regex", so saved values
        // appear as the preferences' state.
        assertEquals("abc", ((EditTextPreference) screen.findPreference("Filter")).getText());
        assertTrue(((CheckBoxPreference) screen.findPreference("Regex")).isChecked());
        CheckBoxPreference exactMatch = (CheckBoxPreference) screen.findPreference("ExactMatch");
        assertEquals("Exact Match", exactMatch.getTitle());
        exactMatch.setChecked(true);
        // Going back saves: the screen finishes with RESULT_OK and the edited bundle.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        Bundle bundle = result.getBundleExtra(IntentTaskerPlugin.EXTRA_BUNDLE);
        assertEquals("abc", bundle.getString("Filter"));
        assertTrue(bundle.getBoolean("ExactMatch"));
        // The saved bundle names the plug-in class that handles it, here the condition's
        // IntentBarcode.
        assertEquals(IntentBarcode.class.getName(), bundle.getString(IntentTaskerPlugin.KEY_PLUGIN_CLASS));
        // The blurb is the filter followed by a mark for each option set, regex first and then
        // exact.
        assertEquals("abc (regex) (exact)", result.getStringExtra(IntentTaskerPlugin.EXTRA_STRING_BLURB));
    }

    @Test
    public void actionConfigAsksTheHostToWaitForTheResult() {
        ActivityConfigScanBarcode screen = Robolectric.buildActivity(ActivityConfigScanBarcode.class, edit(null)).setup().get();
        screen.onBackPressed();
        Intent result = shadowOf(screen).getResultIntent();
        // The same timeout is asked of the host as an extra and kept in the bundle under
        // "Timeout".
        assertEquals(100000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
        assertEquals(100000, result.getBundleExtra(IntentTaskerPlugin.EXTRA_BUNDLE).getInt("Timeout"));
    }

    @Test
    public void fireThatThrowsReachesNotifyException() {
        // Without logging, the Scan action needs an activity to start the scan screen from, so from the service it throws.
        Robolectric.buildService(ServiceLongRunningTaskerActionAutoBarcode.class,
                new Intent().putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, host.bundle(IntentScanBarcode.class))).create().startCommand(0, 1);
        // The exception is logged by its class name and then shown as a toast; both are waited for
        // because neither appears at once.
        TaskerHost.waitFor(() -> Logger.get(host.app).getLines().stream().anyMatch(line -> line.startsWith("java.lang.ClassCastException")));
        TaskerHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
