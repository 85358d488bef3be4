/*
 * Checks that a seek bar value survives a save and reload through CustomProfiles. A profile is
 * saved with the fire bar at progress 28, then the editor is reopened on its key.
 */
package com.lt.padhelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomProfilesSlipTest {

    @Test
    public void aSavedPercentReloadsUnchanged() {
        CustomProfiles editor = Robolectric.buildActivity(CustomProfiles.class).setup().get();
        // Progress 28 shows and saves 29 %, stored as 0.29 (0.29 * 100 is just under 29).
        ((SeekBar) editor.findViewById(R.id.customProfiles_seekbarFire)).setProgress(28);
        ((EditText) editor.findViewById(R.id.cps_name)).setText("Percent");
        editor.findViewById(R.id.custom_profiles_layout_save).performClick();
        // Runs the work the click posted, so the profile is stored before the editor is reopened.
        shadowOf(getMainLooper()).idle();

        // The saved profile's key is "cps_" followed by the typed name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomProfiles.class).putExtra("cps_name", "cps_Percent");
        CustomProfiles again = Robolectric.buildActivity(CustomProfiles.class, intent).setup().get();
        // Reloading 0.29 must give back 28: truncating 28.999... to 28 and subtracting one would
        // give 27 instead.
        assertEquals(28, ((SeekBar) again.findViewById(R.id.customProfiles_seekbarFire)).getProgress());
    }
}
