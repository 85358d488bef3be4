/*
 * Drives the ScreenCapture activity and the OverlayShowingService it starts, checking pages, saved
 * settings and what reaches the solver. page finds a fragment's view by its type, and windows
 * counts the views a context's window manager holds, which is how the overlay's windows are
 * measured. Settings saved through the options and profiles pages are later read back by a new
 * activity and by the service, whose solver is reached by reflection. Speed tests run in the
 * background and report through the main looper, so waitForText sleeps and idles the looper until
 * their text appears.
 */
package com.lt.padhelper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.draw.PadUtils;
import timber.log.Timber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The first fragment of the given type wins, and the test fails when none is shown.
     */
    private static View page(ScreenCapture activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    static List<View> windows(Context context) {
        // Robolectric's window manager shadow lists every view added to it; these counts stand for
        // the overlay's windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void startShowsTheFourPages() {
        ScreenCapture activity = Robolectric.buildActivity(ScreenCapture.class).setup().get();

        PagerAdapter pages = ((ViewPager) activity.findViewById(R.id.screenCapture_pager)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) {
            titles.add(pages.getPageTitle(i).toString());
        }
        // The pager titles and the fragment list must both appear in this exact order.
        assertEquals(Arrays.asList("Home", "Profiles", "Options", "Help"), titles);
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            shown.add(fragment.getClass());
        }
        assertEquals(Arrays.asList(HomeFragment.class, ProfilesFragment.class, OptionsFragment.class, HelpFragment.class), shown);
        // Launching the app records 128 as the last version code it ran.
        assertEquals(128, PadUtils.getSettingsPreferences(app).getLong("lastRunVersionCode", 0));
    }

    @Test
    public void runButtonStartsAndStopsTheHelper() {
        ScreenCapture activity = Robolectric.buildActivity(ScreenCapture.class).setup().get();
        TextView run = activity.findViewById(R.id.launchService);

        // Without the overlay permission the button asks for it and starts nothing.
        ShadowSettings.setCanDrawOverlays(false);
        // With overlays refused, the click opens the overlay permission screen and starts no
        // service.
        run.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        run.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the intent the click started, and the window count is taken
        // before create so the overlay's additions can be measured.
        ServiceController<OverlayShowingService> helper = Robolectric.buildService(OverlayShowingService.class, started);
        int activityWindows = windows(helper.get()).size();
        helper.create();
        // Creating the service adds exactly six windows.
        assertEquals(activityWindows + 6, windows(helper.get()).size());
        assertEquals(app.getString(R.string.main_button_stop), run.getText().toString());
        // The icon is identified by the resource id of the drawable on top of the button.
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, shadowOf(run.getCompoundDrawables()[1]).getCreatedFromResId());

        // A second click stops the same service component that the first click started.
        run.performClick();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        helper.destroy();
        // Destroying the service removes all six of its windows.
        assertEquals(activityWindows, windows(helper.get()).size());
        assertEquals(app.getString(R.string.main_button_run), run.getText().toString());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(run.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void savedOptionsAndProfileAreKeptAndHandedToTheSolver() {
        // The controller is kept so the same activity can be taken through stop and restart later
        // on.
        ActivityController<ScreenCapture> controller = Robolectric.buildActivity(ScreenCapture.class).setup();
        View options = page(controller.get(), OptionsFragment.class);
        ((SeekBar) options.findViewById(R.id.pathLength)).setProgress(26);
        ((SeekBar) options.findViewById(R.id.maxCombos)).setProgress(7);
        ((SeekBar) options.findViewById(R.id.pathNumberScaling)).setProgress(1);
        ((CheckBox) options.findViewById(R.id.multiThreading)).setChecked(false);
        ((CheckBox) options.findViewById(R.id.eightDir)).setChecked(true);
        // Saving happens here, before the pages are left, so a restore can only show saved values.
        options.findViewById(R.id.saveOptions).performClick();
        View profiles = page(controller.get(), ProfilesFragment.class);
        Spinner preset = profiles.findViewById(R.id.presetChoice);
        preset.setSelection(4);
        shadowOf(getMainLooper()).idle();
        profiles.findViewById(R.id.saveProfiles).performClick();

        // Left and come back to, the pages show what was saved and save it again.
        controller.pause().stop().restart().start().resume();
        // Idling after resume lets the pages reapply their saved values before they are read.
        shadowOf(getMainLooper()).idle();
        assertEquals(26, ((SeekBar) options.findViewById(R.id.pathLength)).getProgress());
        assertEquals(4, preset.getSelectedItemPosition());
        options.findViewById(R.id.saveOptions).performClick();
        profiles.findViewById(R.id.saveProfiles).performClick();
        // A path-length progress of 26 is stored as 30, so the stored value is the progress plus
        // 4.
        assertEquals(30, PadUtils.getSettingsPreferences(app).getInt("pathLength", 0));
        assertEquals(3, PadUtils.getSettingsPreferences(app).getInt("preset", 0));

        // A brand-new activity has only the preferences to go on, which proves the values were
        // saved and not just kept in memory.
        View shownAgain = page(Robolectric.buildActivity(ScreenCapture.class).setup().get(), OptionsFragment.class);
        assertEquals(26, ((SeekBar) shownAgain.findViewById(R.id.pathLength)).getProgress());
        assertEquals(7, ((SeekBar) shownAgain.findViewById(R.id.maxCombos)).getProgress());
        assertFalse(((CheckBox) shownAgain.findViewById(R.id.multiThreading)).isChecked());

        // Creating the service loads the saved settings into the solver, which is reached through
        // the boardSolver field's solver.
        ServiceController<OverlayShowingService> helper = Robolectric.buildService(OverlayShowingService.class).create();
        PadSolver solver = ReflectionHelpers.getField(ReflectionHelpers.getField(helper.get(), "boardSolver"), "solver");
        // Path length carries the offset of 4, max combos carries none (7 stays 7), and
        // pathNumberScaling 1 becomes depth 1.
        assertEquals(30, solver.getLength());
        assertEquals(7, solver.getMaxCount());
        assertEquals(1, (int) ReflectionHelpers.getField(solver, "depth"));
        // multiThreading unchecked turns parallel off, and eightDir checked turns wide search on.
        assertFalse(ReflectionHelpers.getField(solver, "parallel"));
        assertTrue(solver.isWideSearch());
        helper.destroy();
    }

    @Test
    public void selectedCustomProfileIsHandedToTheSolver() {
        SparseArray<double[]> weights = MultiplierUtil.createMultipliers();
        // Only one value is changed, so the 0.42 found in the solver can only have come from this
        // profile.
        weights.get(0)[0] = 0.42;
        ToggleButton leader = new ToggleButton(app);
        leader.setChecked(true);
        // The profile is written straight into the preferences before the service exists, with
        // commit so that it is on disk when create reads it.
        app.getSharedPreferences("padHelperSettings", Context.MODE_PRIVATE).edit()
                .putString("customProfileSelected", "Mine")
                .putString("Mine", MultiplierUtil.serializeProfile(weights, new ToggleButton[]{leader})).commit();

        ServiceController<OverlayShowingService> helper = Robolectric.buildService(OverlayShowingService.class).create();
        PadSolver solver = ReflectionHelpers.getField(ReflectionHelpers.getField(helper.get(), "boardSolver"), "solver");
        // The edited weight reaches the solver unchanged.
        assertEquals(0.42, solver.getWeights().get(0)[0], 0);
        // The single checked leader toggle becomes the one entry 0 in the solver's multipliers.
        assertTrue(Arrays.equals(new int[]{0}, ReflectionHelpers.getField(solver, "multipliers")));
        helper.destroy();
    }

    @Test
    public void speedTestsShowTheirTimeAndTheRemoteOneAsksTheServer() throws InterruptedException {
        View options = page(Robolectric.buildActivity(ScreenCapture.class).setup().get(), OptionsFragment.class);
        ((SeekBar) options.findViewById(R.id.pathNumberScaling)).setProgress(0);
        TextView time = options.findViewById(R.id.optionTestTextView);

        options.findViewById(R.id.optionTestButton).performClick();
        // The local test finishes on a background thread, so the wait keeps idling the main looper
        // until the time is shown.
        waitForText(time);
        assertTrue(time.getText().toString().startsWith("Solutions found in "));

        // Clearing the text stops waitForText from being satisfied by the local test's earlier
        // result.
        time.setText("");
        Timber.plant(new Timber.DebugTree());
        // Clearing the log means the status line can only come from the remote request.
        ShadowLog.clear();
        options.findViewById(R.id.optionRemoteTestButton).performClick();
        waitForText(time);
        Timber.uprootAll();
        assertTrue(time.getText().toString().startsWith("Solutions found in "));
        boolean answered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A logged "Status => 200" shows the server answered the remote request.
            answered |= item.msg.equals("Status => 200");
        }
        assertTrue(answered);
    }

    @Test
    public void optionsPageSavesAndTestsAfterItsViewIsRebuilt() throws InterruptedException {
        ScreenCapture activity = Robolectric.buildActivity(ScreenCapture.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment page = null;
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof OptionsFragment) {
                page = fragment;
            }
        }
        // What the pager does with a page it moves away from and back to.
        fragments.beginTransaction().detach(page).commitNow();
        // Re-attaching builds a new view, so the options view must be fetched after this point.
        fragments.beginTransaction().attach(page).commitNow();
        View options = page.getView();
        ((SeekBar) options.findViewById(R.id.pathLength)).setProgress(26);
        ((SeekBar) options.findViewById(R.id.pathNumberScaling)).setProgress(0);
        options.findViewById(R.id.saveOptions).performClick();
        // Saving from the rebuilt view still applies the offset: 26 is stored as 30.
        assertEquals(30, PadUtils.getSettingsPreferences(app).getInt("pathLength", 0));

        TextView time = options.findViewById(R.id.optionTestTextView);
        options.findViewById(R.id.optionTestButton).performClick();
        waitForText(time);
        assertTrue(time.getText().toString().startsWith("Solutions found in "));
    }

    private static void waitForText(TextView text) throws InterruptedException {
        // The loop sleeps 50 ms and idles the looper up to 600 times, about 30 seconds in all, and
        // stops early once any text appears.
        for (int i = 0; i < 600 && text.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Running out of time without any text fails the test here.
        assertTrue(text.getText().length() > 0);
    }
}
