/*
 * Drives CustomProfiles through Robolectric and checks the padHelperSettings preferences it
 * writes. A saved profile is stored under "cps_" plus its name, and that key is added to the
 * standardCustomProfiles set. open starts the editor blank or on an existing key. save types a
 * name, clicks save and pumps the main looper so the click's work completes. An accepted save
 * finishes the activity. A refused one shows a toast, keeps the activity open and leaves the
 * stored profiles unchanged.
 */
package com.lt.padhelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Custom profile job: create one, open it again, and the names the editor refuses. */
@RunWith(RobolectricTestRunner.class)
public class CustomProfilesTest {

    /**
     * The same preferences file the editor writes, read directly so the tests can check what was
     * stored.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("padHelperSettings", Context.MODE_PRIVATE);

    private static CustomProfiles open(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomProfiles.class);
        // Without a key the editor opens blank; with one it loads that stored profile.
        if (key != null) {
            intent.putExtra("cps_name", key);
        }
        return Robolectric.buildActivity(CustomProfiles.class, intent).setup().get();
    }

    private static void save(CustomProfiles activity, String name) {
        ((EditText) activity.findViewById(R.id.cps_name)).setText(name);
        activity.findViewById(R.id.custom_profiles_layout_save).performClick();
        // Runs the work posted by the click, so the preferences and the finishing state are
        // settled before any assertion.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void createdProfileOpensAgainWithItsValuesAndLeaders() {
        CustomProfiles editor = open(null);
        ((SeekBar) editor.findViewById(R.id.customProfiles_seekbarFire)).setProgress(49);
        ((SeekBar) editor.findViewById(R.id.customProfiles_seekbarTPAFire)).setProgress(3);
        ((SeekBar) editor.findViewById(R.id.customProfiles_seekbarRowFire)).setProgress(2);
        ((SeekBar) editor.findViewById(R.id.customProfiles_seekbarLFire)).setProgress(4);
        ((CheckBox) editor.findViewById(R.id.customProfiles_checkboxWater)).setChecked(true);
        ((ToggleButton) editor.findViewById(R.id.cps_lkali)).setChecked(true);
        ((ToggleButton) editor.findViewById(R.id.cps_awokenHermes)).setChecked(true);
        // A successful save finishes the editor and leaves cps_Mono as the only key in the set.
        save(editor, "Mono");
        assertTrue(editor.isFinishing());
        assertEquals(new HashSet<>(Arrays.asList("cps_Mono")), prefs.getStringSet("standardCustomProfiles", null));

        CustomProfiles again = open("cps_Mono");
        assertEquals("Mono", ((EditText) again.findViewById(R.id.cps_name)).getText().toString());
        assertEquals(49, ((SeekBar) again.findViewById(R.id.customProfiles_seekbarFire)).getProgress());
        assertEquals(3, ((SeekBar) again.findViewById(R.id.customProfiles_seekbarTPAFire)).getProgress());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.customProfiles_seekbarRowFire)).getProgress());
        assertEquals(4, ((SeekBar) again.findViewById(R.id.customProfiles_seekbarLFire)).getProgress());
        // Fire stays unchecked while water is checked, so each checkbox's state reloads on its own
        // rather than following its seek bar.
        assertFalse(((CheckBox) again.findViewById(R.id.customProfiles_checkboxFire)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.customProfiles_checkboxWater)).isChecked());
        ToggleButton hermes = again.findViewById(R.id.cps_awokenHermes);
        // Both the toggle's label and its checked state are checked after reload.
        assertEquals("Awoken Hermes", hermes.getText().toString());
        assertTrue(hermes.isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.cps_lkali)).isChecked());
        // A leader toggle that was never pressed must reload unchecked.
        assertFalse(((ToggleButton) again.findViewById(R.id.cps_uy)).isChecked());
    }

    @Test
    public void emptyOrTakenNameIsRefused() {
        CustomProfiles editor = open(null);
        // An empty name is refused before anything is stored, so the profile set is still empty
        // (the default empty set is used when the key is absent).
        save(editor, "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profiles_custom_name_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(prefs.getStringSet("standardCustomProfiles", new HashSet<String>()).isEmpty());

        save(editor, "A");
        save(open(null), "B");
        // B's stored text is kept so the later refused save can be shown to leave it untouched.
        String dataB = prefs.getString("cps_B", null);
        CustomProfiles second = open(null);
        ((SeekBar) second.findViewById(R.id.customProfiles_seekbarFire)).setProgress(9);
        save(second, "B");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profiles_custom_name_already_used), ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
        assertEquals(dataB, prefs.getString("cps_B", null));
        // Renaming the existing profile A to the taken name B is refused as well, and A stays
        // stored.
        CustomProfiles rename = open("cps_A");
        save(rename, "B");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profiles_custom_name_already_used), ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
        assertTrue(prefs.contains("cps_A"));
    }
}
