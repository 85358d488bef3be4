/*
 * Runs the overlay over the game as a started service. The main-looper handler receives messages
 * from the screenshot observer and the solver; a message 50 carrying a screenshot path leads to
 * readScreenshot and then solve. solve rereads the kept options, runs the solver on a single
 * worker thread and posts the result back to showSolutions, which fills the list whose clicks call
 * drawSolution. shownGrid, set by showSolutions, gives drawSolution the cell size, so a solution
 * can be drawn only after a list was shown. The panels report their buttons through the
 * ViewListener methods, which either solve an edited board or open a panel on the last board kept
 * in GridMemory.
 */
package com.lt.padhelper;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.draw.GridMemory;
import app.draw.PadUtils;
import app.draw.PathSmoother;
import app.draw.ScreenshotObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The overlay: a new screenshot is read and solved off the main thread, its solutions are listed,
 * and the chosen one is drawn over the game. The manual, train and start-with panels edit the last
 * board and solve it.
 */
public class OverlayShowingService extends Service implements ViewListener, IndexListener {
    /**
     * Set in onCreate and cleared in onDestroy; ScreenCapture reads it to label its run button and
     * to choose between starting and stopping the service.
     */
    static boolean running;

    /**
     * The adapter is given one; the position it passes is a list position, which drawSolution maps
     * to the solver's index through the list item.
     */
    public interface OnSolutionClickListener {
        void onIndexSelected(int position);
    }

    private WindowManager windowManager;
    private DrawView drawView;
    private BoardView boardView;
    private ManualModeView manualModeView;
    private TrainModeView trainModeView;
    private StartWithModeView startWithModeView;
    private View listPanel;
    private ProgressBar progressBar;
    private SolutionListAdapter adapter;
    private BoardSolver boardSolver;
    private ScreenshotObserver screenshotObserver;
    private ExecutorService solverThread;
    private GridInformations shownGrid;
    private SharedPreferences prefs;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The solvers dispatch from their own thread: the views are changed on the main thread.
            if (Looper.myLooper() != getLooper()) {
                // The posted run happens later, so it works on a copy of the message; that copy is
                // handled again on the main thread, where this check passes.
                final Message copy = Message.obtain(msg);
                post(new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(copy);
                    }
                });
                return;
            }
            // 0 shows obj as text, 9 opens the manual panel on the board in obj, 50 reads the
            // screenshot at the path in obj, 100 sets the bar to arg1 out of arg2, 10000 shows the
            // string resource arg1 and 10001 adds arg2 in parentheses; any other code is ignored.
            switch (msg.what) {
                case 0:
                    toast(msg.obj.toString());
                    break;
                case 9:
                    manualModeView.show((GridObject) msg.obj, OverlayShowingService.this);
                    break;
                case 50:
                    readScreenshot((String) msg.obj);
                    break;
                case 100:
                    progressBar.setMax(msg.arg2);
                    progressBar.setProgress(msg.arg1);
                    break;
                case 10000:
                    toast(getString(msg.arg1));
                    break;
                case 10001:
                    toast(getString(msg.arg1) + " (" + msg.arg2 + ")");
                    break;
                default:
                    break;
            }
        }
    };

    /** Stops a solve still running when the time limit is reached. */
    private final Runnable timeLimit = new Runnable() {
        @Override
        public void run() {
            // Posted by solve with the timerDuration delay and removed once the result is listed,
            // so it fires only if the delay passes before that.
            boardSolver.reset();
        }
    };

    private final OnSolutionClickListener solutionClickListener = new OnSolutionClickListener() {
        @Override
        public void onIndexSelected(int position) {
            drawSolution(position);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Not bound; ScreenCapture starts and stops it with startService and stopService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        prefs = PadUtils.getSettingsPreferences(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the panel sizes below and the solver's metrics
        // span the whole display, which FLAG_LAYOUT_IN_SCREEN lets the overlays cover.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        drawView = new DrawView(this);
        // Full screen but not touchable, so touches pass through the drawn path to the game
        // underneath.
        windowManager.addView(drawView, overlayParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        // BoardView adds itself to the window manager.
        boardView = new BoardView(this, 0, width, 0, height, windowManager);
        manualModeView = new ManualModeView(this, 0, height / 2, width, height / 2, boardView, this);
        trainModeView = new TrainModeView(this, width, height / 2, height / 2, width / 14, boardView, this);
        startWithModeView = new StartWithModeView(this, 0, height / 2, width / 7, width / 7, boardView, this);
        // Each panel is its own overlay window, full width and as tall as its content.
        for (View panel : new View[]{manualModeView, trainModeView, startWithModeView}) {
            windowManager.addView(panel, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, 0));
        }

        // Inflated without a parent, since its layout params come from the window manager below.
        listPanel = LayoutInflater.from(this).inflate(R.layout.overlay_solution_list, null);
        progressBar = listPanel.findViewById(R.id.overlay_progress);
        adapter = new SolutionListAdapter(this, R.layout.solution_list_row_expanded, new ArrayList<Solution.MiniSolution>(), solutionClickListener);
        ((ListView) listPanel.findViewById(R.id.overlay_solutions)).setAdapter(adapter);
        for (int id : new int[]{R.id.overlay_manual, R.id.overlay_train, R.id.overlay_startWith}) {
            listPanel.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClicked(v);
                }
            });
        }
        WindowManager.LayoutParams listParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, 0);
        // Unlike the other panels it is only as wide as its content and sits at the top end
        // corner.
        listParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        listParams.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(listPanel, listParams);
        // Gives the panel its start look from the kept options before any solution is listed.
        applyStartOptions(true);

        // Created after the views because applyOptions configures both the solver and drawView;
        // the handler passed here receives the solver's progress and messages.
        boardSolver = new BoardSolver(getClass().getSimpleName(), metrics, handler, this);
        applyOptions();
        // A single worker, so solves run one after another in the order they were asked for.
        solverThread = Executors.newSingleThreadExecutor();
        screenshotObserver = new ScreenshotObserver(this, handler);
        // Watching starts last, once everything its messages reach exists.
        screenshotObserver.startWatching();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Screenshots stop first, then the running solve and the worker, and queued messages and
        // callbacks (timeLimit among them) are dropped before the views they would touch are
        // removed.
        screenshotObserver.stopWatching();
        boardSolver.reset();
        solverThread.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        drawView.stopAnimation();
        for (View view : new View[]{drawView, boardView, manualModeView, trainModeView, startWithModeView, listPanel}) {
            windowManager.removeView(view);
        }
        // The detector and bitmap are released only after the solve was reset and the worker shut
        // down.
        boardSolver.releaseDetector();
        boardSolver.recycleBitmap();
        super.onDestroy();
    }

    private static WindowManager.LayoutParams overlayParams(int height, int flags) {
        // Not focusable, so key input stays with the app below; translucent so the game shows
        // through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, height,
                PadUtils.getOverlayWindowType(), flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes window offsets count from the top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        return params;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void readScreenshot(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file BitmapFactory cannot decode is ignored and kept.
        if (bitmap == null) {
            return;
        }
        // Deleting after decoding is possible because the bitmap is already in memory.
        if (prefs.getBoolean("deleteScreenshot", false)) {
            new File(path).delete();
        }
        boardSolver.setBitmap(bitmap);
        solve(null);
    }

    /** Hands the kept options and profile to the solver and the drawing. */
    private void applyOptions() {
        boardSolver.setOptions(prefs.getInt("pathLength", 0), prefs.getBoolean("eightDir", false), prefs.getInt("maxCombos", 0));
        boardSolver.setLevel(prefs.getInt("pathNumberScaling", 0));
        boardSolver.setParallel(prefs.getBoolean("multiThreading", false));
        boardSolver.setUseAdvancedSolver(prefs.getBoolean("enableRemote", false));
        // A custom profile is used only when one is selected and the text stored under its key is
        // not empty; otherwise the colour and preset targets apply, -1 meaning none.
        String custom = prefs.getString("customProfileSelected", "");
        if (!custom.equals("") && !prefs.getString(custom, "").equals("")) {
            boardSolver.setColorPair(custom, prefs.getString(custom, ""));
        } else {
            boardSolver.setTarget(prefs.getInt("color", -1), prefs.getInt("preset", -1));
        }
        drawView.setPathColor(prefs.getInt("pathColor", 0));
        // With the default drawingSize 2 the divisor is 11; each step up lowers it by 2.
        drawView.setDivisor(15f - 2 * prefs.getInt("drawingSize", 0));
        // The default pathDrawingDuration 6 gives (4 + 6) * 500 = 5000 ms; 0 gives 2000 ms.
        drawView.setTotalDurationMs((4 + prefs.getInt("pathDrawingDuration", 0)) * 500f);
    }

    /** The list panel starts collapsed, see-through or at low opacity as kept, until the first solutions are listed. */
    private void applyStartOptions(boolean atStart) {
        // With atStart false, as showSolutions calls it, the list is shown and fully opaque
        // whatever the options say.
        listPanel.findViewById(R.id.overlay_solutions).setVisibility(atStart && prefs.getBoolean("minimizedOnStart", false) ? View.GONE : View.VISIBLE);
        // mutate keeps the alpha change on this panel's own drawable, not on others sharing it.
        listPanel.getBackground().mutate().setAlpha(atStart && prefs.getBoolean("transparentOnStart", false) ? 0 : 255);
        listPanel.setAlpha(atStart && prefs.getBoolean("lowAlpha", false) ? 0.3f : 1f);
    }

    /** Solves the screenshot (grid null) or the given board off the main thread, then lists the solutions. */
    private void solve(final GridObject grid) {
        // Options are reread on every solve, so changes saved in ScreenCapture apply at the next
        // screenshot without restarting the service.
        applyOptions();
        adapter.clear();
        drawView.stopAnimation();
        drawView.resetPath();
        progressBar.setProgress(0);
        // A pending limit of an earlier solve is removed before a new one is posted; timerDuration
        // is in seconds, e.g. the default 10 gives 10000 ms.
        handler.removeCallbacks(timeLimit);
        if (prefs.getBoolean("enableTimer", false)) {
            handler.postDelayed(timeLimit, prefs.getInt("timerDuration", 0) * 1000L);
        }
        solverThread.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker: null grid solves the bitmap set by readScreenshot, otherwise
                // the edited board.
                final Solution.MiniSolutions solutions = grid == null ? boardSolver.solve() : boardSolver.solveGridObject(grid);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The limit is cancelled on the main thread before the list is filled.
                        handler.removeCallbacks(timeLimit);
                        showSolutions(solutions);
                    }
                });
            }
        });
    }

    private void showSolutions(Solution.MiniSolutions solutions) {
        if (!solutions.label.equals("")) {
            toast(solutions.label);
        }
        // Kept for drawSolution, which needs this board's cell size.
        shownGrid = solutions.getGridInformations();
        // Cleared again because onViewTagged calls this directly, without going through solve.
        adapter.clear();
        adapter.updateRemainingFromGrid(shownGrid);
        adapter.addAll(solutions.getMiniSolutions());
        // An empty result leaves the panel in its start look.
        if (!solutions.isEmpty()) {
            applyStartOptions(false);
        }
        if (prefs.getBoolean("showFirstSolution", false) && !solutions.isEmpty()) {
            drawSolution(0);
        }
    }

    /** Draws the listed solution at this position: each point of the path curves through the middle of its steps. */
    private void drawSolution(int position) {
        // The list position maps to the solver's own index through the item; an empty move string
        // draws nothing.
        String moves = boardSolver.getSolutionMoves(adapter.getItem(position).index);
        if (moves.isEmpty()) {
            return;
        }
        ArrayList<PointF> points = new ArrayList<>();
        ArrayList<Point> cells = new ArrayList<>();
        // Each step holds comma-separated fields: 0 and 1 are the screen point, 3 and 4 the cell;
        // field 2 is not read.
        for (String step : moves.split(";")) {
            String[] values = step.split(",");
            points.add(new PointF(Integer.parseInt(values[0]), Integer.parseInt(values[1])));
            cells.add(new Point(Integer.parseInt(values[3]), Integer.parseInt(values[4])));
        }
        // Corners are smoothed within 0.45 of a cell, e.g. 45 px for a 100 px cell.
        ArrayList<PointF> path = PathSmoother.smoothPath(points, cells, shownGrid.getScreenStep() * 0.45);
        ArrayList<int[]> segments = new ArrayList<>();
        PointF from = path.get(0);
        // Each record starts where the previous one ended. For points P0, P1, P2: i=1 gives {P0,
        // 0, M01}, i=2 gives {M01, 1, P1, M12}, and the last record {M12, 3, P2}, with M the
        // midpoints.
        for (int i = 1; i < path.size(); i++) {
            PointF a = path.get(i - 1);
            PointF b = path.get(i);
            PointF middle = new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
            if (i == 1) {
                segments.add(new int[]{Math.round(from.x), Math.round(from.y), 0, Math.round(middle.x), Math.round(middle.y)});
            } else {
                segments.add(new int[]{Math.round(from.x), Math.round(from.y), 1, Math.round(a.x), Math.round(a.y),
                        Math.round(middle.x), Math.round(middle.y)});
            }
            from = middle;
        }
        PointF last = path.get(path.size() - 1);
        // A single-point path skips the loop and gives only {P0, 3, P0}.
        segments.add(new int[]{Math.round(from.x), Math.round(from.y), 3, Math.round(last.x), Math.round(last.y)});
        drawView.setGridInfos(shownGrid);
        drawView.setOrbDiameter((int) shownGrid.getScreenStep());
        // Any running animation stops before the new path starts.
        drawView.stopAnimation();
        drawView.startAnimation(segments, null);
    }

    @Override
    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.manual_confirm) {
            // Confirming a panel solves the board as edited there.
            solve(manualModeView.getGridObjectAndHide());
        } else if (id == R.id.startWith_confirm_button) {
            solve(startWithModeView.closeAndGetObject());
        } else if (id == R.id.train_close) {
            // Closing the train panel drops its board without solving.
            trainModeView.closeAndGetGrid();
        } else {
            // The list panel's buttons open a panel on the last board read.
            GridObject grid = GridMemory.getInstance().getObject(0);
            if (grid == null) {
                // No board has been read yet, so no panel opens.
                toast(getString(R.string.overlay_no_board));
            } else if (id == R.id.overlay_manual) {
                manualModeView.show(grid, this);
            } else if (id == R.id.overlay_train) {
                trainModeView.show(grid, this);
            } else {
                startWithModeView.slideIn(grid, this);
            }
        }
    }

    @Override
    public void onViewLongClicked(View view) {
        // A long click on the manual panel's exit hides it; any other long click slides the
        // start-with panel out.
        if (view.getId() == R.id.manual_toggleGroup_exit) {
            manualModeView.hide();
        } else {
            startWithModeView.slideOut();
        }
    }

    @Override
    public void onViewTagged(View view, String tag) {
        switch (tag) {
            case "to_train_mode":
                // The manual panel's board moves to the train panel, closing the manual one.
                trainModeView.show(manualModeView.getGridObjectAndHide(), this);
                break;
            case "solve":
                solve(trainModeView.closeAndGetGrid());
                break;
            case "display":
                Solution.MaxiSolutions own = trainModeView.closeAndGetSolutions();
                if (own != null) {
                    // The solver takes the train panel's solutions first, so getSolutionMoves in
                    // drawSolution reads from them; null means nothing is shown.
                    boardSolver.updateSolutions(own);
                    showSolutions(own.toMiniSolutions());
                    drawSolution(0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onIndexChanged(int index) {
        // A panel has set up the board: its top is at this height.
        PadUtils.logDebug("Board top : " + index);
    }
}
