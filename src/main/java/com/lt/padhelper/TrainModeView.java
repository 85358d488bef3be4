/*
 * Sliding panel for training mode: show() drops it in from above, and when the animation ends,
 * SlideInListener and ReportRunnable make the board touchable, reset the counters and call
 * solveAndDisplay. The board listener from solveAndDisplay updates the length, combo and remaining
 * counters while the player draws a path. When a path is finished, the board is locked, reset and
 * confirm are enabled according to the path length, and the trail, the parsed board and the
 * matches are stored as pending state. closeAndGetGrid and closeAndGetSolutions read the board,
 * and the pending path, and slide the panel away; show() clears the pending state. Button presses
 * and menu choices go to the ViewListener as clicks or as "solve" and "display" tags.
 */
package com.lt.padhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Html;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.draw.PadUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class that shows the progression of the current player in traning mode.
 */

public class TrainModeView extends LinearLayout {
    /** boolean to show if the view is show or hidden **/
    private boolean hidden;
    private int gridWidth;
    /** the boardView used for displaying **/
    public BoardView boardView;

    /** the number of pixel to slide up or down. **/
    private int slideDistance;

    /**
     * Counters filled by the board listener in solveAndDisplay and set back to placeholder text by
     * resetDisplay.
     */
    private TextView lengthText;
    private TextView combosText;
    private TextView remainingText;
    private TextView comboListText;
    /**
     * Holds two entries: item id 1 "display current path" at index 0 and item id 2 "continue with
     * solver" at index 1. The long-click handler and onPathFinished look the solver entry up by
     * index 1.
     */
    private PopupMenu confirmMenu;

    private Button resetButton;
    private Button confirmButton;

    private boolean boardTouchable;

    /**
     * Pending path state: onPathFinished sets all three together, show() clears all three, and
     * closeAndGetSolutions needs all three non-null.
     */
    private Solution.MiniSolution pendingSolution;
    private int[][] pendingGrid;
    private BoardView.PathTrail pendingResult;

    private ViewListener controller;

    public TrainModeView(Context context, int gridWidth, int slideDistance, int yCenter, int radius, BoardView boardView, ViewListener controller) {
        super(context);
        this.gridWidth = gridWidth;
        this.slideDistance = slideDistance;
        // The listeners built here read controller only when clicked, so assigning it after this
        // call still works.
        initViews();
        // Top padding equal to the status bar height keeps the panel content below the status bar.
        findViewById(R.id.train_firstlayout).setPadding(0, getStatusBarHeight(), 0, 0);
        // The panel starts gone and marked hidden until show() is called.
        this.hideView();
        this.hidden = true;
        this.boardView = boardView;
        this.controller = controller;

        this.pendingSolution = null;
        this.pendingResult = null;
        this.pendingGrid = null;
    }

    /**
     * Makes this view invisible (part of hidding) for the view.
     */
    private void hideView(){
        // hide it
        this.setVisibility(View.GONE);
    }

    /**
     * Closes and returns the grid currently displayed.
     * @return the grid built by the board view.
     */
    public GridObject closeAndGetGrid(){
        // The grid is read before hide() starts the slide-out.
        GridObject grid = this.boardView.buildDisplayGrid();
        hide();
        return grid;
    }

    /**
     * closes and returns the current solution built by the player.
     * @return  the player's path as a solution, or null if none is pending.
     */
    public Solution.MaxiSolutions closeAndGetSolutions(){
        // Returns null when no path was finished since the last show. The view is hidden in
        // both branches.
        if(pendingResult != null && pendingGrid != null && pendingSolution != null) {
            // The board info comes from the grid on screen now, while the solution body uses the
            // board saved when the path finished.
            GridObject result = this.boardView.buildDisplayGrid();
            // The start cell, the last cell and the direction list all come from the trail stored
            // when the path finished.
            Solution.MaxiSolution maxiSolution = new Solution.MaxiSolution(pendingSolution, pendingGrid, pendingResult.getStartCell(), pendingResult.getLastCell(), pendingResult.getDirections());
            ArrayList<Solution.MaxiSolution> sols = new ArrayList<>();
            sols.add(maxiSolution);
            Solution.MaxiSolutions maxiSolutions = new Solution.MaxiSolutions(result.getGridInformations(), sols);
            hide();
            return maxiSolutions;
        } else {
            hide();
            return null;
        }
    }

    /**
     * Hides this view
     */
    public void hide(){
        // The board is hidden at once, while the panel slides up by slideDistance and becomes GONE
        // only after the animation ends.
        this.boardView.hide();
        // setListener replaces the SlideInListener that show() set on the same view animator, so a
        // hide does not trigger the post-show setup.
        this.animate().translationY(- this.slideDistance).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Posting defers the visibility change until the animation callback has returned.
                post(new Runnable() {
                    @Override
                    public void run() {
                        hideView();
                    }
                });
            }
        }).start();
        // Set at once, before the slide-out finishes.
        this.hidden = true;
    }

    /**
     * Show this view
     */
    public void show(final GridObject gridObject, final IndexListener listener){
        // The panel is placed slideDistance above before it is made visible, so it slides down
        // from out of view to translation 0.
        this.setY(- this.slideDistance);
        this.setVisibility(View.VISIBLE);
        // SlideInListener runs the board setup only after the slide-in ends.
        this.animate().translationY(0).setListener(new SlideInListener(this, listener, gridObject)).start();

        this.hidden = false;
        // Clearing here keeps a path from an earlier showing from being returned by
        // closeAndGetSolutions.
        this.pendingSolution = null;
        this.pendingResult = null;
        this.pendingGrid = null;
    }

    /**
     * returns the status bar's height.
     * @return the height of the status bar.
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the system status bar dimension by name; getIdentifier returns 0 when it is not
        // found, which leaves the height at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Inflates the necessary views.
     */
    public void initViews(){
        // Inflates into this LinearLayout, so the ids below are found among its children.
        inflate(getContext(), R.layout.train, this);

        this.lengthText = findViewById(R.id.train_length);
        this.combosText = findViewById(R.id.train_combos);
        this.remainingText = findViewById(R.id.train_remaining);
        this.comboListText = findViewById(R.id.train_combo_list);

        findViewById(R.id.train_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onViewClicked(v);
            }
        });

        this.resetButton = findViewById(R.id.train_reset_button);
        this.resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset stays disabled until the next finished path enables it again.
                resetButton.setEnabled(false);
                resetDisplay();
            }
        });

        this.confirmButton = findViewById(R.id.train_confirm);

        // The Holo theme wrapper styles the popup menu apart from this view's own theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this.getContext(), android.R.style.Theme_Holo);
        this.confirmMenu = new PopupMenu(wrapper, this.confirmButton);
        this.confirmMenu.getMenu().add(0,1,0,R.string.train_display_current_path);

        this.confirmMenu.getMenu().add(0,2,1,R.string.train_continue_with_solver);
        this.confirmMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                PadUtils.logDebug(item.getItemId() + " " + item.getOrder() + item.getGroupId());
                // Item id 2, the solver entry, sends "solve"; any other item, here id 1, sends
                // "display".
                if(item.getItemId() == 2) {
                    controller.onViewTagged(item.getActionView(), "solve");
                } else {
                    controller.onViewTagged(item.getActionView(), "display");
                }
                return true;
            }
        });

        this.confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmMenu.show();
            }
        });
        // A long press sends "solve" straight away, without the menu, while the solver entry is
        // enabled.
        this.confirmButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // getItem(1) is the solver entry. onPathFinished disables it for paths of 51 to 80
                // moves, and then a long press does nothing but still consumes the event.
                if (confirmMenu.getMenu().getItem(1).isEnabled()) {
                    controller.onViewTagged(v, "solve");
                }
                return true;
            }
        });

    }

    /**
     * Returns what setupWithListener returns, which ReportRunnable passes to onIndexChanged. The
     * listener below drives the counters and the pending path state.
     */
    public int solveAndDisplay(GridObject grid){
        return this.boardView.setupWithListener(grid, BoardView.UNFIXED_MODE, new GridListener() {
            @Override
            public void onPathStarted(GridObject grid) {
                // The board is orbCount by orbCount + 1, so 5 rows give 5 * 6 = 30 cells.
                int maxRemaining = grid.getGridInformations().getOrbCount() * (grid.getGridInformations().getOrbCount() + 1);
                // Counters start at zero moves, zero combos and every cell remaining.
                lengthText.setText(getResources().getString(R.string.solutionList_length, "0"));
                combosText.setText(getResources().getString(R.string.solutionList_combos, "0"));
                remainingText.setText(getResources().getString(R.string.solutionList_remaining, ""+maxRemaining));
            }

            @Override
            public void onPathChanged(BoardView.PathTrail selection, GridObject grid) {
                int len = selection.getDirections().size();

                // The length thresholds must match onPathFinished. Lengths under 1 or over 80
                // are shown in red, and 51 to 80 in a warning color.
                if(len < 1 || len > 80) {
                    lengthText.setText(Html.fromHtml(getResources().getString(R.string.solutionList_length, "<font color='red'>" + len + "</font>")), TextView.BufferType.SPANNABLE);
                } else if (len > 50){
                    lengthText.setText(Html.fromHtml(getResources().getString(R.string.solutionList_length, "<font color='#FFA500'>" + len + "</font>")), TextView.BufferType.SPANNABLE);
                } else {
                    lengthText.setText(getResources().getString(R.string.solutionList_length, "" + len));
                }

                int maxRemaining = grid.getGridInformations().getOrbCount() * (grid.getGridInformations().getOrbCount() + 1);
                int[][] boards;
                HashMap<String, String> formattedRows;
                int totalLengths;

                // Parses the grid name into orbCount rows by orbCount + 1 columns, the same shape
                // used for maxRemaining.
                boards = PadSolver.parseBoard(grid.getName(), grid.getGridInformations().getOrbCount(), grid.getGridInformations().getOrbCount() + 1);
                // cells marked 2 or 3 in the alternate sequence are excluded from the combos
                if(grid.getAltSequence() != null && grid.getAltSequence().length() == grid.getName().length()){
                    // The alternate sequence is applied only when it has the same length as the
                    // name, so both parsed boards have the same shape.
                    int[][] altBoard = PadSolver.parseBoard(grid.getAltSequence(), grid.getGridInformations().getOrbCount(), grid.getGridInformations().getOrbCount() + 1);
                    for(int i = 0; i < grid.getGridInformations().getOrbCount(); i++){
                        for(int j = 0; j < grid.getGridInformations().getOrbCount() + 1; j++){
                            if(altBoard[i][j] == 2 || altBoard[i][j] == 3){
                                // Only this local board is overwritten; onPathFinished parses the
                                // name again without this mask.
                                boards[i][j] = -3;
                            }
                        }
                    }
                }

                ArrayList<int[]> cbs = PadSolver.collectMatches(boards, grid.getGridInformations().getOrbCount(), grid.getGridInformations().getOrbCount() + 1);
                Pair<HashMap<String,String>, Integer> formattedCombos = PadUtils.buildFormattedRows(cbs, "", " ");
                formattedRows = formattedCombos.first;
                // remaining is maxRemaining minus totalLengths, e.g. on a 5 by 6 board with
                // totalLengths 9 it shows 30 - 9 = 21.
                totalLengths = formattedCombos.second;

                // The combo count is the number of matches that collectMatches returned.
                combosText.setText(getResources().getString(R.string.solutionList_combos, ""+cbs.size()));
                remainingText.setText(getResources().getString(R.string.solutionList_remaining, ""+(maxRemaining - totalLengths)));

                // One colored group per key of formattedRows, in a fixed order and separated by
                // spaces.
                String comboListHtml = "<font color=#ff4444>" + formattedRows.get("fr")  + "</font>" + " " +
                        "<font color=#0099cc>" + formattedRows.get("wt") + "</font>" + " " +
                        "<font color=#99cc00>" + formattedRows.get("wd") + "</font>" + " " +
                        "<font color=#ffff44>" + formattedRows.get("lt") + "</font>" + " " +
                        "<font color=#aa66cc>" + formattedRows.get("dk") + "</font>" + " " +
                        "<font color=#ff69b4>" + formattedRows.get("rcv") + "</font>" + " " +
                        "<font color=#aaaaaa>" + formattedRows.get("jm") + "</font>" + " " +
                        "<font color=#c720c7>" + formattedRows.get("psn") + "</font>" + " " +
                        "<font color=#5e0069>" + formattedRows.get("mrt") + "</font>" + " " +
                        "<font color=#777777>" + formattedRows.get("bmb") + "</font>";
                comboListText.setText(Html.fromHtml(comboListHtml.trim()));
            }

            @Override
            public void onPathFinished(BoardView.PathTrail selection, GridObject grid) {
                // Locking stops further drawing until resetDisplay unlocks the board.
                boardView.setUnfixedLocked(true);
                resetButton.setEnabled(true);

                MenuItem continueMenu = confirmMenu.getMenu().getItem(1);

                // Same bounds as onPathChanged: 0 or over 80 moves disable confirm, 51 to 80
                // enable confirm but disable the solver entry, and 1 to 50 enable both. E.g. a
                // 60-move path can be confirmed only as "display".
                if(selection.getDirections().size() < 1 || selection.getDirections().size() > 80) {
                    confirmButton.setEnabled(false);
                } else if (selection.getDirections().size() > 50){
                    confirmButton.setEnabled(true);
                    if(continueMenu != null){
                        continueMenu.setEnabled(false);
                    }
                } else {
                    confirmButton.setEnabled(true);
                    if(continueMenu != null){
                        continueMenu.setEnabled(true);
                    }
                }

                // The trail, the board and the matches stored here are what closeAndGetSolutions
                // combines into a MaxiSolution.
                pendingResult = selection;

                int length = selection.getDirections().size();
                int rows = grid.getGridInformations().getOrbCount();
                int columns = rows + 1;
                // Unlike onPathChanged, cells in the alternate sequence are not masked out here.
                int[][] boards = PadSolver.parseBoard(grid.getName(), rows, columns);
                ArrayList<int[]> cbs = PadSolver.collectMatches(boards, rows, columns);
                // Built from the full match list and the move count, while pendingGrid keeps the
                // parsed board.
                pendingSolution = new Solution.MiniSolution(1, length, 1.0, cbs);
                pendingGrid = boards;
            }
        });
    }

    public void setBoardTouchable(){
        // Called from ReportRunnable after the slide-in: the flag is stored and the board layout
        // starts to accept touches.
        this.boardTouchable = true;
        this.boardView.setLayoutTouchable(true);
    }

    public void resetDisplay(){
        // Runs on a reset click and after each slide-in. The pending fields are left as they are,
        // since only show() clears them.
        this.comboListText.setText(R.string.train_explain_text1);
        this.lengthText.setText(R.string.solutionList_length_text);
        this.combosText.setText(R.string.solutionList_combos_text);
        this.remainingText.setText(R.string.solutionList_remaining_text);
        // The board is reloaded and then unlocked, so a new path can be drawn from a fresh board.
        this.boardView.reload();
        this.boardView.setUnfixedLocked(false);
        // Confirm stays disabled until a finished path produces a pending path.
        this.confirmButton.setEnabled(false);
    }
}
