/*
 * Runs OverlayShowingService end to end on a board picture that the test draws. A content provider
 * registered under the media store authority reports that file as the newest screenshot. The
 * service reads the board, solves it and lists the solutions in an overlay window. The tests then
 * press panel buttons and drag across the overlay views. startHelper launches the service through
 * the launcher activity's button, and stopHelper destroys it. waitFor and MainLooper.idleUntil
 * give background work time while the main looper advances. Some checks read or set private fields
 * of the service, its BoardSolver and its PadSolver through reflection.
 */
package com.lt.padhelper;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.draw.GridMemory;
import app.draw.PadUtils;
import stubserver.MainLooper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helper's jobs on a board picture the test writes as the newest screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverlayShowingServiceTest {
    /** 5 rows of 6 orbs; the bottom row starts with a jammer beside a light orb, as the calibration expects. */
    private static final String BOARD = "RBGLDH" + "HRBGLD" + "RRBBGG" + "LDHRBG" + "JLDHRB";
    /** The moves of the trace (0,0), (0,1), (0,2), as the solver gives them, then any more. */
    private static final String TRACE_MOVES = "\\d+,\\d+,\\d+,0,0;\\d+,\\d+,\\d+,1,0;\\d+,\\d+,-?\\d+,2,0.*";
    /**
     * ORBS and COLORS are parallel, 11 entries each. A board character's index in ORBS picks the
     * colour at the same index. A character that is not in ORBS gives index -1 and throws.
     */
    private static final String ORBS = "RBGLDHJPMOu";
    private static final int[] COLORS = {0xFF4444, 0x0099CC, 0x99CC00, 0xFFD600, 0xAA66CC, 0xFF69B4, 0x9E9E9E,
            0x8E24AA, 0x4A148C, 0x424242, 0xFFFFFF};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One test replaces this with a service built without an intent, and stopHelper destroys
     * whichever instance is current.
     */
    private ServiceController<OverlayShowingService> helper;

    /** The media store's newest screenshot. */
    public static class Screenshots extends ContentProvider {
        /**
         * Set by takeScreenshot before it notifies observers, and read by every query.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query returns one row of the file's modification time, path and length,
            // whatever the uri, selection or sort order. MatrixCursor.addRow throws unless the
            // projection names exactly three columns, and the values are placed in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{file.lastModified(), file.getPath(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void startHelper() {
        // Registered under MediaStore.AUTHORITY, so the service's media store queries reach
        // Screenshots.
        Robolectric.buildContentProvider(Screenshots.class).create(MediaStore.AUTHORITY);
        // Grants the overlay permission before the launch button is pressed.
        ShadowSettings.setCanDrawOverlays(true);
        ScreenCapture activity = Robolectric.buildActivity(ScreenCapture.class).setup().get();
        activity.findViewById(R.id.launchService).performClick();
        // Built from the intent that the button started, and only created; onStartCommand is not
        // called here.
        helper = Robolectric.buildService(OverlayShowingService.class, shadowOf(app).getNextStartedService()).create();
    }

    @After
    public void stopHelper() {
        helper.destroy();
    }

    /** A game screen: noise above a dark band, the board, dark borders left, right and below. */
    private static Bitmap screen(String orbs) {
        // 720 by 1280 pixels is the size of the 360 by 640 dp screen at the xhdpi factor of 2.
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        Random random = new Random(1);
        // Fills x 60 to 660 and y 0 to 680 with 4 pixel squares of random colour. The seed of 1
        // makes every screenshot draw the same noise.
        for (int y = 0; y < 680; y += 4) {
            for (int x = 60; x < 660; x += 4) {
                paint.setColor(0xFF000000 | random.nextInt(0x1000000));
                canvas.drawRect(x, y, x + 4, y + 4, paint);
            }
        }
        // Each cell is 100 px, six to a row, starting at x 60 and y 700. The 30-character BOARD
        // therefore covers x 60 to 660 and y 700 to 1200. For example, index 7 is drawn at x 160,
        // y 800.
        for (int i = 0; i < orbs.length(); i++) {
            paint.setColor(0xFF000000 | COLORS[ORBS.indexOf(orbs.charAt(i))]);
            int x = 60 + 100 * (i % 6);
            int y = 700 + 100 * (i / 6);
            canvas.drawRect(x, y, x + 100, y + 100, paint);
        }
        return screen;
    }

    private void takeScreenshot(String orbs) throws IOException {
        // The uptime in the name gives each screenshot a new file.
        Screenshots.file = new File(app.getCacheDir(), "Screenshot_" + SystemClock.uptimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(Screenshots.file)) {
            screen(orbs).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Tells observers of external images that a new picture exists, which is what prompts the
        // service to read the board.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 20 ms real sleep plus 50 ms of looper time, about 12 s real and 30 s
        // on the looper. The assert then fails if the condition still does not hold.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T window(Class<T> type) {
        // Returns the first overlay window of the requested class; its children are not searched.
        for (View view : ScreenCaptureTest.windows(helper.get())) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " window");
    }

    private ListView solutionList() {
        for (View view : ScreenCaptureTest.windows(helper.get())) {
            if (view.findViewById(R.id.overlay_solutions) != null) {
                return view.findViewById(R.id.overlay_solutions);
            }
        }
        throw new AssertionError("no solution list");
    }

    private View panelButton(int id) {
        // Panel buttons live in the same window as the solution list, so they are found through
        // that list's root view.
        return solutionList().getRootView().findViewById(id);
    }

    /**
     * Draws into a fresh transparent bitmap, so any pixel the view leaves alone keeps alpha 0.
     */
    private static Bitmap drawn(View view) {
        Bitmap drawn = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    /** Pixels the overlay has drawn, besides its two corner marks. */
    private int drawnPixels() {
        Bitmap drawn = drawn(window(DrawView.class));
        int count = 0;
        // Skips the top and bottom 10 pixel rows that hold the corner marks. Sampling every second
        // pixel both ways counts about a quarter of the drawn area.
        for (int y = 10; y < 1270; y += 2) {
            for (int x = 0; x < 720; x += 2) {
                count += Color.alpha(drawn.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return count;
    }

    /** Drags along the board cells (row, column) given as pairs, as a finger does. */
    private void trace(int... cells) {
        View board = window(BoardView.class);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // A cell (row, column) maps to x 110 + 100 × column and y 750 + 100 × row, a point
            // inside the painted cell. For example, (2, 3) maps to (410, 950), and row -2 gives y
            // 550, above the board. Event times grow with the index, so every move comes later
            // than the one before.
            board.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, 110 + 100 * cells[i + 1], 750 + 100 * cells[i], 0));
        }
        // The finger lifts at the last pair, whose row is at cells.length - 2.
        board.dispatchTouchEvent(MotionEvent.obtain(time, time + cells.length, MotionEvent.ACTION_UP,
                110 + 100 * cells[cells.length - 1], 750 + 100 * cells[cells.length - 2], 0));
    }

    @Test
    public void screenshotIsReadSolvedListedAndItsPathDrawn() throws Exception {
        takeScreenshot(BOARD);
        final ListView list = solutionList();
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The first stored grid's name equals the drawn string, so every cell was read as painted.
        assertEquals(BOARD, GridMemory.getInstance().getObject(0).getName());

        list.getAdapter().getView(0, null, list).performClick();
        // Five seconds of looper time for the path animation.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        int drawn = drawnPixels();
        assertTrue(drawn > 2000);

        // With a longer drawing duration, the same path is still being drawn after those 5 s.
        PadUtils.getSettingsPreferences(app).edit().putInt("pathDrawingDuration", 16).apply();
        takeScreenshot(BOARD);
        shadowOf(getMainLooper()).idle();
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(drawnPixels() < drawn * 3 / 4);
    }

    @Test
    public void startOptionsHoldUntilTheFirstSolutionsAndTheTimeLimitStopsASolve() throws Exception {
        // The start options are read when the service is created, so the service is rebuilt after
        // they are saved, this time without an intent.
        PadUtils.getSettingsPreferences(app).edit().putBoolean("minimizedOnStart", true).putBoolean("transparentOnStart", true)
                .putBoolean("lowAlpha", true).putBoolean("enableTimer", true).putInt("timerDuration", 60).apply();
        helper.destroy();
        helper = Robolectric.buildService(OverlayShowingService.class).create();
        final ListView list = solutionList();
        View panel = list.getRootView();
        // Each start option is checked here: minimized hides the list, transparent clears the
        // background alpha, and lowAlpha lowers the panel's alpha.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, panel.getBackground().getAlpha());
        assertTrue(panel.getAlpha() < 1);

        // A solve that ends in time lists its solutions, and the panel is shown as usual.
        takeScreenshot(BOARD);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Once solutions arrive, all three start options are undone.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(panel.getBackground().getAlpha() > 0);
        assertEquals(1, panel.getAlpha(), 0);

        // A solve still running when the limit is reached is stopped, and lists nothing.
        PadUtils.getSettingsPreferences(app).edit().putInt("timerDuration", 1).putInt("pathNumberScaling", 7).apply();
        takeScreenshot(BOARD);
        final PadSolver solver = ReflectionHelpers.getField(ReflectionHelpers.getField(helper.get(), "boardSolver"), "solver");
        // Waits until the solver reports running, then advances the looper by 1 s to pass the
        // limit.
        MainLooper.idleUntil(() -> ReflectionHelpers.<Boolean>getField(solver, "running"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits up to 30 s for an empty task on the service's solver executor. The idle that
        // follows applies anything posted back before the count is read.
        ReflectionHelpers.<ExecutorService>getField(helper.get(), "solverThread").submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void unknownOrbsOpenManualModeThenTheBoardIsSolved() throws Exception {
        // Replaces the character at index 7, which is row 1, column 1, with 'u', the last entry of
        // ORBS, so the board cannot be read fully.
        takeScreenshot(BOARD.substring(0, 7) + "u" + BOARD.substring(8));
        final ManualModeView manual = window(ManualModeView.class);
        waitFor(() -> manual.getVisibility() == View.VISIBLE && window(BoardView.class).getVisibility() == View.VISIBLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A press above the board, away from every orb, leaves the board as it was drawn.
        Bitmap before = drawn(window(BoardView.class));
        // Row -2 lies above the board, so this press touches no orb.
        trace(-2, 0);
        assertTrue(before.sameAs(drawn(window(BoardView.class))));

        // The avoid group is selected before the press on (0, 0), and the starting group before
        // the press on (0, 2).
        manual.findViewById(R.id.manual_toggleGroup_avoidOrbs).performClick();
        trace(0, 0);
        // A green orb can be a starting orb; the solutions then start from it.
        manual.findViewById(R.id.manual_toggleGroup_startingOrbs).performClick();
        trace(0, 2);
        manual.findViewById(R.id.manual_confirm).performClick();
        final ListView list = solutionList();
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Confirming hides the manual board once solutions are listed.
        assertEquals(View.GONE, window(BoardView.class).getVisibility());
        // The first move's last two fields are 2 and 0, the column and row of the starting orb
        // traced at (0, 2).
        assertFirstSolutionStarts(list, "\\d+,\\d+,\\d+,2,0;.*");
    }

    @Test
    public void trainModeShowsTheTracedPathThenContinuesWithTheSolver() throws Exception {
        takeScreenshot(BOARD);
        final ListView list = solutionList();
        waitFor(() -> list.getAdapter().getCount() > 0);
        panelButton(R.id.overlay_train).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The blue orb moved up, then left, leaves three green orbs in a row: one combo.
        trace(2, 3, 1, 3, 1, 2);
        TrainModeView train = window(TrainModeView.class);
        // Three cells make two moves, so the length shown is 2.
        assertEquals("Length: 2", ((android.widget.TextView) train.findViewById(R.id.train_length)).getText().toString());
        assertEquals("Combos: 1", ((android.widget.TextView) train.findViewById(R.id.train_combos)).getText().toString());
        train.findViewById(R.id.train_confirm).performClick();
        // Confirm opens a popup, and its first item is chosen through the listener that the shadow
        // holds.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only the traced path is listed, and it is drawn.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(drawnPixels() > 2000);

        // Traced again, then continued with the solver.
        panelButton(R.id.overlay_train).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        trace(0, 0, 0, 1, 0, 2);
        // A long press on confirm hands the traced start to the solver instead of the menu.
        train.findViewById(R.id.train_confirm).performLongClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertFirstSolutionStarts(list, TRACE_MOVES);

        // Opened again and shown without a new path: the earlier path is not listed again.
        Object first = list.getAdapter().getItem(0);
        panelButton(R.id.overlay_train).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        train.findViewById(R.id.train_confirm).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(getMainLooper()).idle();
        assertSame(first, list.getAdapter().getItem(0));
    }

    @Test
    public void aSolveRefusedWhileTheSolverRunsLeavesNoMovesToDraw() throws Exception {
        BoardSolver boardSolver = ReflectionHelpers.getField(helper.get(), "boardSolver");
        // Forces the solver to look busy, so the solve started by the next screenshot is refused.
        ReflectionHelpers.setField(ReflectionHelpers.getField(boardSolver, "solver"), "running", true);
        takeScreenshot(BOARD);
        waitFor(() -> app.getString(R.string.errors_solver_in_use).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal there are no moves to draw, and index 0 gives an empty string.
        assertEquals("", boardSolver.getSolutionMoves(0));
    }

    @Test
    public void startWithModeTracesOnTheDefaultBoardWhenGivenNoBoard() {
        StartWithModeView startWith = window(StartWithModeView.class);
        // A null selection makes the view trace on its default board.
        startWith.validateSelection(null);
        trace(0, 0, 0, 1);
        assertEquals("Current length: 1",
                ((android.widget.TextView) startWith.findViewById(R.id.startWith_currentLength_text)).getText().toString());
    }

    @Test
    public void aDrawingStartedAgainReplacesTheOneUnderway() {
        ArrayList<int[]> longPath = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten segments for the first drawing and two for the second.
            longPath.add(new int[]{100, 100 + 50 * i, 0, 100, 150 + 50 * i});
        }
        ArrayList<int[]> shortPath = new ArrayList<>();
        shortPath.add(new int[]{300, 300, 0, 400, 300});
        shortPath.add(new int[]{400, 300, 3, 500, 300});
        DrawView drawView = window(DrawView.class);
        drawView.startAnimation(longPath, null);
        drawView.startAnimation(shortPath, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Two segments remain, not ten or twelve, so the second call replaced the first drawing
        // rather than adding to it.
        assertEquals(2, ReflectionHelpers.<List<?>>getField(drawView, "pathSegments").size());
        assertTrue(drawnPixels() > 0);
    }

    private void assertFirstSolutionStarts(ListView list, String movesPattern) {
        BoardSolver solver = ReflectionHelpers.getField(helper.get(), "boardSolver");
        // The listed item's index selects the moves from BoardSolver. On failure, the moves string
        // is shown as the message.
        String moves = solver.getSolutionMoves(((Solution.MiniSolution) list.getAdapter().getItem(0)).index);
        assertTrue(moves, moves.matches(movesPattern));
    }

    @Test
    public void startWithModeLetsTheSolverFinishThePath() throws Exception {
        takeScreenshot(BOARD);
        final ListView list = solutionList();
        waitFor(() -> list.getAdapter().getCount() > 0);
        panelButton(R.id.overlay_startWith).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        trace(0, 0, 0, 1, 0, 2);
        // Confirming passes the traced start to the solver, which completes the rest of the path.
        window(StartWithModeView.class).findViewById(R.id.startWith_confirm_button).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertFirstSolutionStarts(list, TRACE_MOVES);
    }
}
