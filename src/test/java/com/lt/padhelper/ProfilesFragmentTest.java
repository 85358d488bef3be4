/*
 * Runs the profiles page inside a full ScreenCapture activity and checks both what it shows and
 * what it writes to the settings preferences. open builds the activity and stores the
 * ProfilesFragment's view in page; click, info and row all read or act on that view, so open must
 * run before any of them. storeProfiles seeds custom profiles before open, so the page lists them
 * when it is built. After each click or spinner change the main looper is idled, so that posted
 * listeners have run before anything is asserted.
 */
package com.lt.padhelper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import app.draw.PadUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles job: colour and preset, the custom profiles' rows, export and import, the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences the page saves to, so the assertions read exactly what the
     * app wrote.
     */
    private final SharedPreferences prefs = PadUtils.getSettingsPreferences(app);
    private ScreenCapture activity;
    private View page;

    private void open() {
        // setup takes the activity through create, start and resume, so the fragments have their
        // views by the time they are searched.
        activity = Robolectric.buildActivity(ScreenCapture.class).setup().get();
        // If no ProfilesFragment is found, page stays null and the helpers fail with a
        // NullPointerException.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfilesFragment) {
                page = fragment.getView();
            }
        }
    }

    private void click(View view) {
        view.performClick();
        // Listeners and posted work run only when the looper is idled, so the next assertion sees
        // their effect.
        shadowOf(getMainLooper()).idle();
    }

    private String info() {
        return ((TextView) page.findViewById(R.id.profiles_cp_infoText)).getText().toString();
    }

    /**
     * A row is matched on the text of its first cell, and a missing name fails the test with an
     * AssertionError rather than returning null.
     */
    private TableRow row(String name) {
        TableLayout table = page.findViewById(R.id.customProfiles_standardProfiles);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private void storeProfiles(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            // Each value is the default weights followed by ";" and the key's length, so "cps_A"
            // ends in 5 and "cps_Bb" ends in 6, which keeps the two stored values different.
            editor.putString(key, MultiplierUtil.weightsToString(MultiplierUtil.createMultipliers()) + ";" + key.length());
        }
        // The name set is what registers the keys as custom profiles; the values written alone
        // would not be listed.
        editor.putStringSet("standardCustomProfiles", new HashSet<>(Arrays.asList(keys))).apply();
    }

    @Test
    public void colourAndPresetAreChosenAndKept() {
        open();
        Spinner colour = page.findViewById(R.id.profileChoice);
        Spinner preset = page.findViewById(R.id.presetChoice);
        // The page offers seven colours and 105 presets.
        assertEquals(7, colour.getCount());
        assertEquals(105, preset.getCount());

        // Each selection is followed by an idle so its listener updates the info text before the
        // next change.
        colour.setSelection(1);
        shadowOf(getMainLooper()).idle();
        preset.setSelection(4);
        shadowOf(getMainLooper()).idle();
        assertEquals("Basic profile in use: preset Light Kali", info());
        assertEquals("Fire", colour.getSelectedItem().toString());

        click(page.findViewById(R.id.saveProfiles));
        // Saved values sit one below the spinner positions: colour position 1 is saved as 0, and
        // preset position 4 is saved as 3.
        assertEquals(0, prefs.getInt("color", -2));
        assertEquals(3, prefs.getInt("preset", -2));
    }

    @Test
    public void choiceHandedOverBeforeThePageIsBuiltIsShown() {
        open();
        ProfilesFragment fragment = ProfilesFragment.newInstance(-1, -1);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Capping the fragment at CREATED means it has no view yet when selectProfile is called.
        fragments.beginTransaction().add(android.R.id.content, fragment)
                .setMaxLifecycle(fragment, Lifecycle.State.CREATED).commitNow();
        // The values handed over are one below the positions shown: 1 and 3 must show as 2 and 4,
        // the reverse of the offset used when saving.
        fragment.selectProfile(1, 3);
        // Raising the cap to RESUMED builds the view, which must then apply the stored choice.
        fragments.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, ((Spinner) fragment.getView().findViewById(R.id.profileChoice)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) fragment.getView().findViewById(R.id.presetChoice)).getSelectedItemPosition());
    }

    @Test
    public void customProfileIsSelectedEditedAndDeleted() {
        storeProfiles("cps_A", "cps_Bb");
        open();
        // Rows are listed without the "cps_" prefix; in each row, child 3 selects, child 1 edits
        // and child 2 deletes.
        click(row("A").getChildAt(3));
        assertEquals("Custom profile in use: A", info());
        click(page.findViewById(R.id.saveProfiles));
        // The saved selection is the full key, prefix included.
        assertEquals("cps_A", prefs.getString("customProfileSelected", null));

        click(row("Bb").getChildAt(1));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomProfiles.class.getName(), edit.getComponent().getClassName());
        // The editor receives the full key of the profile it should open.
        assertEquals("cps_Bb", edit.getStringExtra("cps_name"));

        click(row("A").getChildAt(2));
        // Deleting A, which is the selected profile, both removes it from the set and clears the
        // selection to an empty string.
        assertEquals(new HashSet<>(Arrays.asList("cps_Bb")), prefs.getStringSet("standardCustomProfiles", null));
        assertEquals("", prefs.getString("customProfileSelected", null));
        assertTrue(info(), info().startsWith("Basic profile in use"));
        // Only the row for Bb is left in the table.
        assertEquals(1, ((TableLayout) page.findViewById(R.id.customProfiles_standardProfiles)).getChildCount());
    }

    @Test
    public void permissionThenExportAndImportGiveTheProfilesBack() {
        storeProfiles("cps_A", "cps_Bb");
        String dataA = prefs.getString("cps_A", null);
        open();
        View export = page.findViewById(R.id.saveCustomProfiles);
        // Export stays hidden until the storage permission has been granted.
        assertEquals(View.GONE, export.getVisibility());
        click(page.findViewById(R.id.saveLoadProfiles_no_permissions_btn));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        // The shadow records the grant, but the activity learns of it only from the result
        // delivered on the next line, with one grant for each requested permission.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(102, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, export.getVisibility());

        // Storage is marked mounted so export has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public downloads folder may not exist yet under Robolectric, so it is created before
        // export writes to it.
        downloads.mkdirs();
        click(export);
        File file = new File(downloads, "custom_profiles.pdhlpr");
        assertTrue(file.exists());

        // Clearing every preference means only the import can bring the profiles back.
        prefs.edit().clear().apply();
        click(page.findViewById(R.id.loadCustomProfiles));
        // Loading opens a chooser for a result, and the file picked there is fed back on the next
        // line.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("cps_A", "cps_Bb")), prefs.getStringSet("standardCustomProfiles", null));
        // Imported data must match the stored value byte for byte, not just restore the key.
        assertEquals(dataA, prefs.getString("cps_A", null));
        assertEquals(2, ((TableLayout) page.findViewById(R.id.customProfiles_standardProfiles)).getChildCount());
    }
}
