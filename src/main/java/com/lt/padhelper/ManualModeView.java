/*
 * A panel that slides in from hiddenOffset pixels above its place so the user can edit the grid in
 * a BoardView, and slides back up when done. show resets navigation and the mode toggles, then
 * animates the panel down; a ShowAnimationListener then makes the board touchable and loads the
 * given GridObject. The prev/next buttons move currentIndex through the shared GridMemory store.
 * Three toggles switch the board between orb-change, starting-orbs and avoid-orbs modes, each
 * showing its own option layout. Confirm, the training-mode button and the exit toggle are
 * forwarded to the ViewListener.
 */
package com.lt.padhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import app.draw.GridMemory;
import app.draw.PadUtils;

public class ManualModeView extends RelativeLayout {
    private int originX;
    /**
     * Y translation used when hidden; it is applied negated, so the panel sits that many pixels
     * above its laid-out position.
     */
    private int hiddenOffset;
    private boolean hidden, boardTouchable;
    private ViewListener listener;
    public BoardView boardView;
    /**
     * Position in GridMemory of the grid on the board; show resets it to 0, showPrevious raises it
     * and showNext lowers it.
     */
    private int currentIndex;
    private Button nextButton, prevButton, toggleTouchButton;
    private LinearLayout orbChangeLayout, startingOrbsLayout, avoidOrbsLayout;
    private ToggleButton orbChangeToggle, startingOrbsToggle, avoidOrbsToggle;

    /**
     * hiddenOffset is the distance the panel moves up when hidden. It is used as a Y translation.
     */
    public ManualModeView(Context context, int startX, int hiddenOffset, int width, int height, BoardView boardView, ViewListener listener) {
        super(context);
        this.originX = startX;
        this.hiddenOffset = hiddenOffset;
        // initViews runs before boardView and listener are assigned; this works only because they
        // are read later, inside click handlers and show.
        initViews();
        hideSelf();
        hidden = true;
        currentIndex = 0;
        this.boardView = boardView;
        this.listener = listener;
    }

    private void hideSelf() {
        setVisibility(View.GONE);
    }

    /**
     * Reads the grid from the board before hide starts hiding the board, so the result reflects
     * the board's state at this call.
     */
    public GridObject getGridObjectAndHide() {
        GridObject resultGrid = boardView.buildResultGrid();
        hide();
        return resultGrid;
    }

    public void hide() {
        boardView.hide();
        // The panel becomes GONE only after the slide-up ends, posted to the view's queue; hidden
        // is set right away, before the animation finishes.
        animate().translationY(-hiddenOffset).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                post(new Runnable() {
                    @Override
                    public void run() {
                        hideSelf();
                    }
                });
            }
        }).start();
        hidden = true;
    }

    /**
     * Every show resets to index 0 and orb-change mode; the board receives gridObject, and
     * callback gets the result, only once the slide-in animation ends.
     */
    public void show(final GridObject gridObject, final IndexListener callback) {
        currentIndex = 0;
        updateNavButtons();
        ((RadioGroup) findViewById(R.id.manual_toggleGroup)).clearCheck();
        showOrbChangeMode();
        orbChangeToggle.setChecked(true);
        setY(-hiddenOffset);
        setVisibility(View.VISIBLE);
        // Setting a new listener on the view's animator replaces the one hide installed, so a
        // finished show does not run hideSelf.
        animate().translationY(0).setListener(new ShowAnimationListener(this, callback, gridObject)).start();
        hidden = false;
    }

    public void disableNavButtons() {
        if (nextButton != null && nextButton.isEnabled()) {
            nextButton.setEnabled(false);
        }
        if (prevButton != null && prevButton.isEnabled()) {
            prevButton.setEnabled(false);
        }
    }

    public void hideAvoidOrbsLayout() {
        if (avoidOrbsLayout.getVisibility() != View.GONE) {
            avoidOrbsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the system status bar height by resource name and returns 0 when the platform does
     * not define it; used as top padding for the toggle row.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void hideOrbChangeLayout() {
        if (orbChangeLayout.getVisibility() != View.GONE) {
            orbChangeLayout.setVisibility(View.GONE);
        }
    }

    public void hideStartingOrbsLayout() {
        if (startingOrbsLayout.getVisibility() != View.GONE) {
            startingOrbsLayout.setVisibility(View.GONE);
        }
    }

    public void showAvoidOrbsMode() {
        hideOrbChangeLayout();
        hideStartingOrbsLayout();
        avoidOrbsLayout.setVisibility(View.VISIBLE);
        boardView.setAlternativeMode(BoardView.AVOID_ORBS);
    }

    public void showOrbChangeMode() {
        hideStartingOrbsLayout();
        hideAvoidOrbsLayout();
        orbChangeLayout.setVisibility(View.VISIBLE);
        // Orb-change is the board's default mode, so this clears the alternative mode instead of
        // setting one.
        boardView.clearAlternativeMode();
    }

    public void showStartingOrbsMode() {
        hideOrbChangeLayout();
        hideAvoidOrbsLayout();
        startingOrbsLayout.setVisibility(View.VISIBLE);
        boardView.setAlternativeMode(BoardView.STARTING_ORBS);
    }

    public void initViews() {
        inflate(getContext(), R.layout.manual, this);
        toggleTouchButton = findViewById(R.id.manual_toggle_touchable);
        toggleTouchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTouchable();
            }
        });
        orbChangeLayout = findViewById(R.id.manual_orbChange_layout);
        startingOrbsLayout = findViewById(R.id.manual_startingOrbs_layout);
        avoidOrbsLayout = findViewById(R.id.manual_avoidOrbs_layout);
        prevButton = findViewById(R.id.manual_prev_gridobject);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevious();
            }
        });
        nextButton = findViewById(R.id.manual_next_gridobject);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });
        findViewById(R.id.manual_to_train).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onViewTagged(v, "to_train_mode");
            }
        });
        findViewById(R.id.manual_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onViewClicked(v);
            }
        });
        setupToggles();
    }

    /**
     * Loads the grid into the board in fixed mode and passes on the board's return value, which
     * ShowEndRunnable hands to the IndexListener.
     */
    public int showGridObject(GridObject gridObject) {
        PadUtils.logDebug("ManualModeView => " + getWidth() + " + " + getHeight());
        return boardView.setup(gridObject, BoardView.FIXED_MODE);
    }

    public void setupToggles() {
        RadioGroup toggleGroup = findViewById(R.id.manual_toggleGroup);
        toggleGroup.setPadding(0, getStatusBarHeight(), 0, 0);
        toggleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Keeps exactly one toggle checked by hand, because RadioGroup only manages
                // RadioButtons; every child of the group must be a ToggleButton or the cast
                // throws.
                for (int i = 0; i < group.getChildCount(); i++) {
                    ToggleButton view = (ToggleButton) group.getChildAt(i);
                    view.setChecked(view.getId() == checkedId);
                }
            }
        });
        orbChangeToggle = findViewById(R.id.manual_toggleGroup_orbChange);
        // Each mode toggle forces itself checked, so clicking the active one cannot uncheck it,
        // then checks itself in the group so the group listener unchecks the others.
        orbChangeToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(true);
                ((RadioGroup) v.getParent()).check(v.getId());
                ManualModeView.this.showOrbChangeMode();
            }
        });
        startingOrbsToggle = findViewById(R.id.manual_toggleGroup_startingOrbs);
        startingOrbsToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(true);
                ((RadioGroup) v.getParent()).check(v.getId());
                ManualModeView.this.showStartingOrbsMode();
            }
        });
        avoidOrbsToggle = findViewById(R.id.manual_toggleGroup_avoidOrbs);
        avoidOrbsToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(true);
                ((RadioGroup) v.getParent()).check(v.getId());
                ManualModeView.this.showAvoidOrbsMode();
            }
        });
        // The exit toggle never stays checked; the click is passed to the listener as a long
        // click.
        findViewById(R.id.manual_toggleGroup_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                ManualModeView.this.listener.onViewLongClicked(v);
            }
        });
    }

    /**
     * Next goes toward lower indexes and previous toward higher ones: at currentIndex 0, next is
     * disabled when GridMemory reports index -1 invalid, and previous is enabled when index 1 is
     * valid.
     */
    public void updateNavButtons() {
        if (GridMemory.getInstance().isValidIndex(currentIndex - 1)) {
            if (nextButton != null && !nextButton.isEnabled()) {
                nextButton.setEnabled(true);
            }
        } else {
            if (nextButton != null && nextButton.isEnabled()) {
                nextButton.setEnabled(false);
            }
        }
        if (GridMemory.getInstance().isValidIndex(currentIndex + 1)) {
            if (prevButton != null && !prevButton.isEnabled()) {
                prevButton.setEnabled(true);
            }
        } else {
            if (prevButton != null && prevButton.isEnabled()) {
                prevButton.setEnabled(false);
            }
        }
    }

    public void showPrevious() {
        // Both buttons are disabled while the grid loads, then updateNavButtons re-enables them
        // from the new index; when the move is invalid nothing loads and the buttons are just
        // restored.
        disableNavButtons();
        if (GridMemory.getInstance().isValidIndex(currentIndex + 1)) {
            currentIndex++;
            showGridObject(GridMemory.getInstance().getObject(currentIndex));
        }
        updateNavButtons();
    }

    public void showNext() {
        disableNavButtons();
        if (GridMemory.getInstance().isValidIndex(currentIndex - 1)) {
            currentIndex--;
            showGridObject(GridMemory.getInstance().getObject(currentIndex));
        }
        updateNavButtons();
    }

    /**
     * boardTouchable mirrors the value last sent to the board; it decides the checkbox icon on the
     * toggle button and which way toggleTouchable switches.
     */
    public void setBoardNotTouchable() {
        boardTouchable = false;
        boardView.setLayoutTouchable(boardTouchable);
        toggleTouchButton.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_off_background, 0, 0, 0);
    }

    public void setBoardTouchable() {
        boardTouchable = true;
        boardView.setLayoutTouchable(boardTouchable);
        toggleTouchButton.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_on_background, 0, 0, 0);
    }

    public void toggleTouchable() {
        if (boardTouchable) {
            setBoardNotTouchable();
        } else {
            setBoardTouchable();
        }
    }
}
