/*
 * Tests the Help page that the launcher activity shows through a HelpFragment, by pressing its
 * buttons and checking the dialogs and intents that follow. Before each test, openHelp builds a
 * fresh activity and keeps the fragment's root view. The click helper presses a button, drains the
 * main looper and returns the newest dialog. The connectivity tests read the status icons in the
 * row that holds the dialog's progress bar and wait for them to change from the invisible
 * drawable. The debug test reads the static PadUtils.debugEnabled flag after each answer.
 */
package com.lt.padhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.draw.PadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.MainLooper;

/** Job 7: the Help page inside the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
    /**
     * Kept so that a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<ScreenCapture> controller;
    private ScreenCapture activity;
    /**
     * Stays null if no HelpFragment is attached after setup, and every test then fails at its
     * first findViewById.
     */
    private View help;

    @Before
    public void openHelp() {
        controller = Robolectric.buildActivity(ScreenCapture.class).setup();
        activity = controller.get();
        // If more than one HelpFragment is attached, the last one in the manager's list wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HelpFragment) {
                help = f.getView();
            }
        }
    }

    private AlertDialog click(int id) {
        help.findViewById(id).performClick();
        // Runs the work the click posted, so the dialog is showing before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws ClassCastException if the newest dialog is not an AlertDialog. If the click
        // opened nothing, it returns whatever dialog was shown before.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Compares constant states, not Drawable objects, because getDrawable hands out a new Drawable
     * on each call. Drawables from the same resource share an equal constant state.
     */
    private boolean shows(ImageView icon, int drawable) {
        Drawable expected = activity.getDrawable(drawable);
        return icon.getDrawable().getConstantState().equals(expected.getConstantState());
    }

    @Test
    public void eulaShowsAndCloses() {
        AlertDialog eula = click(R.id.help_eula);
        // The EULA resource holds HTML, so the expected text is the plain text that Html.fromHtml
        // renders from it.
        assertEquals(Html.fromHtml(activity.getString(R.string.eula)).toString(), message(eula));
        eula.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
    }

    @Test
    public void mailButtonOpensAChooserForAMailTo() {
        help.findViewById(R.id.help_mailToBtn).performClick();
        // The first activity started is the chooser wrapper; the mail intent it offers sits in its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@mail.example", mail.getDataString());
    }

    @Test
    public void deviceInformationShowsNameAndVersionCode() {
        // Defaults to -1 when the preference is missing, and then the dialog must show "code: -1".
        long versionCode = activity.getSharedPreferences("padHelperSettings", 0).getLong("lastRunVersionCode", -1);
        String text = message(click(R.id.help_deviceDetails));
        // Passing the full dialog text as the message shows it when the check fails.
        assertTrue(text, text.contains(ScreenCapture.deviceName));
        assertTrue(text, text.contains("code: " + versionCode));
    }

    @Test
    public void connectivityCheckSetsEveryIcon() throws InterruptedException {
        AlertDialog dialog = click(R.id.help_connectivity);
        // The status icons are the siblings of the progress bar. Index 0 is the ping icon and
        // index 5 is the last icon checked.
        LinearLayout icons = (LinearLayout) findProgressBar(dialog.getWindow().getDecorView()).getParent();
        ImageView ping = (ImageView) icons.getChildAt(0);
        ImageView last = (ImageView) icons.getChildAt(5);
        // Polls up to 300 times with 50 ms sleeps, about 15 s, while either end icon still shows
        // presence_invisible. On timeout the loop just ends and the asserts below decide.
        for (int i = 0; i < 300 && (shows(ping, android.R.drawable.presence_invisible)
                || shows(last, android.R.drawable.presence_invisible)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // status.example/chk answers "OK"; the loader's four checks each end online or busy.
        assertTrue(shows(ping, android.R.drawable.presence_online));
        // Child 1 is not checked. Children 2 to 5 each only need to have left the invisible state.
        for (int i = 2; i < 6; i++) {
            assertFalse(shows((ImageView) icons.getChildAt(i), android.R.drawable.presence_invisible));
        }
    }

    @Test
    public void connectivityAnswerAfterTheScreenClosedIsStillShown() throws InterruptedException {
        help.findViewById(R.id.help_connectivity).performClick();
        LinearLayout icons = (LinearLayout) findProgressBar(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getParent();
        ImageView ping = (ImageView) icons.getChildAt(0);
        // Destroys the activity before the answer arrives, so the icon update must still reach the
        // dialog that was already shown.
        controller.pause().stop().destroy();
        MainLooper.idleUntil(() -> !shows(ping, android.R.drawable.presence_invisible));
        assertTrue(shows(ping, android.R.drawable.presence_online));
    }

    @Test
    public void debugModeTurnsOnAndOff() {
        // The positive button turns the flag on, and the negative button of a second dialog turns
        // it off again.
        click(R.id.help_debug).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PadUtils.debugEnabled);
        click(R.id.help_debug).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PadUtils.debugEnabled);
    }

    /**
     * Searches depth first in child order and returns the first ProgressBar. If there is none it
     * returns null, and the caller's getParent then throws NullPointerException.
     */
    private static ProgressBar findProgressBar(View v) {
        if (v instanceof ProgressBar) {
            return (ProgressBar) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ProgressBar p = findProgressBar(g.getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
