/*
 * Hosts the app's four pages in a ViewPager and writes what they report into the settings
 * preferences, which OverlayShowingService rereads at each solve. onCreate sets the installation
 * id once per process, writes the defaults on first run, and records each page fragment in pages
 * as the pager creates or restores it. The listener methods then use pages to update the matching
 * page, skipping those not yet created. The home page's launch action starts or stops the overlay
 * service, first asking for the overlay permission when starting.
 */
package com.lt.padhelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.draw.PadUtils;
import app.ui.OverlayPermission;

import java.util.UUID;

/**
 * The launcher activity: the home, profiles, options and help pages, and the switch of the overlay
 * service. Options and profile are kept in the settings preferences, where the service reads them.
 */
public class ScreenCapture extends AppCompatActivity implements HomeFragment.HomeListener,
        ProfilesFragment.ProfilesListener, OptionsFragment.OptionsListener, HelpFragment.HelpListener {
    /**
     * Static, so set only on the first onCreate of a process; all three ids share the stored
     * installation id.
     */
    public static String clientId, userId, deviceId, deviceName;

    /** Preference keys of OptionsListener's boolean and int arrays, in their order, and their first values. */
    static final String[] BOOLEAN_OPTIONS = {"eightDir", "multiThreading", "showFirstSolution", "enableTimer",
            "minimizedOnStart", "transparentOnStart", "sendLogsAuthorized", "deleteScreenshot", "enableRemote",
            "sendOrbs", "lowAlpha", "redirectToManual"};
    /**
     * One value per key of BOOLEAN_OPTIONS, by position; putOptions walks the key arrays, so any
     * value array it gets must be at least as long as them.
     */
    static final boolean[] BOOLEAN_DEFAULTS = {false, true, false, false, false, false, false, false, false, true, false, true};
    static final String[] INT_OPTIONS = {"pathLength", "pathNumberScaling", "useScreenshot", "timerDuration",
            "maxCombos", "pathColor", "drawingSize", "pathDrawingDuration"};
    /**
     * By position: path length 20, scaling 3, useScreenshot 2, timer 10 s, maxCombos 0, path
     * colour 0, drawing size 2, drawing duration 6.
     */
    static final int[] INT_DEFAULTS = {20, 3, 2, 10, 0, 0, 2, 6};

    /**
     * Indexed like the pager positions: 0 home, 1 profiles, 2 options, 3 help; null until the
     * pager instantiates that page.
     */
    private final Fragment[] pages = new Fragment[4];
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PadUtils.getSettingsPreferences(this);
        if (deviceId == null) {
            String id = prefs.getString("installationId", null);
            // Created once and stored, so the id stays the same across launches.
            if (id == null) {
                // A random (version 4) UUID: never one of the ids BoardSolver lists.
                id = UUID.randomUUID().toString();
                prefs.edit().putString("installationId", id).apply();
            }
            clientId = userId = deviceId = id;
            deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The first int key stands for all defaults: they are written only when it is missing, as
        // on first run, so saved options are never overwritten.
        if (!prefs.contains(INT_OPTIONS[0])) {
            putOptions(editor, BOOLEAN_DEFAULTS, INT_DEFAULTS);
            // -1 for no colour and no preset target, as the service and the profiles page read
            // them.
            editor.putInt("color", -1).putInt("preset", -1);
        }
        try {
            // Written on every launch, so it holds the version code of the latest run.
            editor.putLong("lastRunVersionCode", PackageInfoCompat.getLongVersionCode(
                    getPackageManager().getPackageInfo(getPackageName(), 0)));
        } catch (PackageManager.NameNotFoundException e) {
            PadUtils.logException("SC1", "No package info", e);
        }
        editor.apply();

        setContentView(R.layout.activity_screen_capture);
        ViewPager pager = findViewById(R.id.screenCapture_pager);
        // Keeps all three other pages alive beside the shown one, so the references in pages keep
        // pointing at live fragments.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public int getCount() {
                return pages.length;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return HomeFragment.newInstance(OverlayShowingService.running);
                    case 1:
                        // Each page is built from the stored values; these fallbacks apply only if
                        // a key is missing.
                        return ProfilesFragment.newInstance(prefs.getInt("color", -1), prefs.getInt("preset", -1));
                    case 2:
                        return OptionsFragment.newInstance(prefs.getInt("pathLength", 0), prefs.getBoolean("eightDir", false),
                                prefs.getBoolean("multiThreading", false), prefs.getInt("pathNumberScaling", 0),
                                prefs.getInt("useScreenshot", 0), prefs.getBoolean("showFirstSolution", false),
                                prefs.getBoolean("enableTimer", false), prefs.getInt("timerDuration", 0),
                                prefs.getInt("maxCombos", 0), prefs.getBoolean("minimizedOnStart", false),
                                prefs.getBoolean("transparentOnStart", false), prefs.getInt("pathColor", 0),
                                prefs.getBoolean("sendLogsAuthorized", false), prefs.getBoolean("deleteScreenshot", false),
                                prefs.getInt("drawingSize", 0), prefs.getBoolean("enableRemote", false),
                                prefs.getBoolean("sendOrbs", false), prefs.getBoolean("lowAlpha", false),
                                prefs.getBoolean("redirectToManual", false), prefs.getInt("pathDrawingDuration", 0));
                    default:
                        return HelpFragment.newInstance(null, null);
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(new int[]{R.string.page_home, R.string.page_profiles, R.string.page_options, R.string.page_help}[position]);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Recorded here rather than in getItem because after a restore the fragment
                // manager returns existing fragments without calling getItem.
                pages[position] = (Fragment) super.instantiateItem(container, position);
                return pages[position];
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service may have been started or stopped while this activity was hidden, so the
        // button follows running.
        if (pages[0] != null) {
            ((HomeFragment) pages[0]).updateRunButton(OverlayShowingService.running);
        }
    }

    private static void putOptions(SharedPreferences.Editor editor, boolean[] booleans, int[] ints) {
        // Booleans and ints are written under their keys in array order; nothing is applied until
        // the caller applies the editor.
        for (int i = 0; i < BOOLEAN_OPTIONS.length; i++) {
            editor.putBoolean(BOOLEAN_OPTIONS[i], booleans[i]);
        }
        for (int i = 0; i < INT_OPTIONS.length; i++) {
            editor.putInt(INT_OPTIONS[i], ints[i]);
        }
    }

    @Override
    public void onAction(String type, boolean[] actionFlags, int[] actionValues, String[] actionNames) {
        // Only the launchService action is handled; any other name or a missing name is ignored.
        if (actionNames != null && actionNames.length > 0 && actionNames[0].equals("launchService")) {
            Intent service = new Intent(this, OverlayShowingService.class);
            boolean run = !OverlayShowingService.running;
            // The permission is checked only when starting; without it the system settings page
            // for this package opens and nothing is started.
            if (run && !OverlayPermission.canDrawOverlays(this)) {
                Toast.makeText(this, R.string.overlay_permission_needed, Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                return;
            }
            if (run) {
                startService(service);
            } else {
                stopService(service);
            }
            ((HomeFragment) pages[0]).updateRunButton(run);
        }
    }

    @Override
    public void onOptionsSaved(String tag, boolean[] booleans, int[] ints, String[] unusedParam) {
        SharedPreferences.Editor editor = prefs.edit();
        // Saved values take effect at the overlay's next solve.
        putOptions(editor, booleans, ints);
        editor.apply();
        // The page gets path length, eight directions, max combos, path scaling and drawing
        // duration back: ints 0, 4, 1 and 7 and boolean 0.
        if (pages[2] != null) {
            ((OptionsFragment) pages[2]).applyOptions(ints[0], booleans[0], ints[4], ints[1], ints[7]);
        }
    }

    @Override
    public void onProfileSelected(String fragment, boolean[] spuitStates, int[] colorAndPreset, String[] customProfiles) {
        // The fragment has already stored the custom profile under "customProfileSelected".
        prefs.edit().putInt("color", colorAndPreset[0]).putInt("preset", colorAndPreset[1]).apply();
        // The profiles page is told the new colour and preset if it exists.
        if (pages[1] != null) {
            ((ProfilesFragment) pages[1]).selectProfile(colorAndPreset[0], colorAndPreset[1]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 103 belongs to the profiles page, which handles its own result.
        if (requestCode == 103 && pages[1] != null) {
            pages[1].onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 102 is the profiles page's permission request; it refreshes its views from the
        // new grant state.
        if (requestCode == 102 && pages[1] != null) {
            ((ProfilesFragment) pages[1]).updatePermissionViews();
        }
    }
}
