/*
 * A panel that slides down from above a BoardView so the user can draw a starting path. slideIn
 * puts the panel above its slot and animates it into place. When that animation ends,
 * SlideInEndListener and SlideInEndRunnable enable the board and call validateSelection.
 * validateSelection puts the board in UNFIXED_MODE with a listener that checks each path for 1 to
 * 25 moves, all of them even. After each finished path the board is locked until reset reloads and
 * unlocks it. closeAndGetObject builds the grid object and then slides the panel out.
 */
package com.lt.padhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draw.PadUtils;

public class StartWithModeView extends LinearLayout {
    private int boardX;
    /**
     * Set from p_gridY; it is the distance the panel sits above its slot while hidden.
     */
    private int hiddenOffset;
    public BoardView board;
    private boolean hidden;
    private ViewListener listener;
    private boolean boardTouchable;

    private TextView lengthText;
    private Button confirmButton;
    Button resetButton;

    public StartWithModeView(Context context, int p_gridX, int p_gridY, int p_gem_width, int p_gem_height, BoardView p_board, ViewListener p_listener ){
        super(context);

        boardX = p_gridX;
        hiddenOffset = p_gridY;

        board = p_board;
        initViews();

        // Must follow initViews, because this view exists only after the layout is inflated. The
        // top padding keeps the content clear of the status bar.
        findViewById(R.id.startWith_firstlayout).setPadding(0,getStatusBarHeight(),0,0);

        hide();
        hidden = true;

        listener = p_listener;
    }

    private void hide(){
        setVisibility( View.GONE );
    }

    public GridObject closeAndGetObject(){
        // The grid is built before slideOut hides the board.
        GridObject result = board.buildDisplayGrid();
        slideOut();
        return result;
    }

    public void slideOut(){
        board.hide();
        animate().translationY( -hiddenOffset ).setListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd( Animator animation ){
                super.onAnimationEnd( animation );
                // Going GONE is posted so it happens after the animation callback returns. The
                // hidden flag, by contrast, is set as soon as the animation starts.
                post( new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                });
            }
        }).start();
        hidden = true;
    }

    public void slideIn( GridObject grid, IndexListener listener ){
        // Places the panel above its slot before it becomes visible, so it animates down to
        // translation 0 rather than flashing in place.
        setY( -hiddenOffset );
        setVisibility(View.VISIBLE);
        // This listener is the IndexListener parameter, which shadows the ViewListener field.
        animate().translationY(0).setListener( new SlideInEndListener( this, listener, grid ) ).start();
        hidden= false;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // This looks up the platform's own dimension by name; if it is not found, the method
        // returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void initViews(){
        inflate( getContext(), R.layout.start_with, this );

        lengthText = findViewById(R.id.startWith_currentLength_text);
        confirmButton = findViewById(R.id.startWith_confirm_button);
        resetButton = findViewById(R.id.startWith_reset_button);
        resetButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the next finished path enables it again.
                resetButton.setEnabled(false);
                reset();
            }
        });

        confirmButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is reported to the ViewListener as a click, and close below as a long
                // click, each with the pressed view.
                listener.onViewClicked(v);
            }
        });
        findViewById(R.id.startWith_close_button).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onViewLongClicked(v);
            }
        });
    }

    public int validateSelection( final GridObject grid ){
        PadUtils.logDebug( getClass().getSimpleName()+" => "+getWidth()+" + "+getHeight() );
        // Returns whatever setupWithListener returns; SlideInEndRunnable passes that value to
        // IndexListener.onIndexChanged.
        return board.setupWithListener( grid, BoardView.UNFIXED_MODE, new GridListener() {
            @Override
            public void onPathStarted( GridObject gridObject ) {
                lengthText.setText( getResources().getString( R.string.startWith_currentLength, "0" ) );
            }

            @Override
            public void onPathChanged( BoardView.PathTrail path, GridObject gridObject ) {
                int pathLength = path.getDirections().size();
                // Lengths from 1 to 25 are shown plainly. Any other count, such as 0 or 26, is
                // shown in red.
                if( pathLength >= 1 && pathLength <= 25 ){
                    lengthText.setText( getResources().getString( R.string.startWith_currentLength, "" + pathLength ) );
                } else {
                    lengthText.setText( Html.fromHtml( getResources().getString( R.string.startWith_currentLength, "<font color='red'>" + pathLength + "</font>" ) ), TextView.BufferType.SPANNABLE );
                }
            }

            @Override
            public void onPathFinished(BoardView.PathTrail path, GridObject gridObject) {
                boolean hasSwap = false;

                int pathLength = path.getDirections().size();

                // With no moves the path is too short, and with more than 25 it is too long. Only
                // a path in range is checked for odd values. A valid path leaves confirm as reset
                // set it.
                if( path.getDirections().size() < 1 ){
                    confirmButton.setEnabled( false );
                    lengthText.setText( Html.fromHtml( "<font color='red'>" + getResources().getString( R.string.startWith_tooShort ) + "</font>" ), TextView.BufferType.SPANNABLE );
                }
                else if( path.getDirections().size() > 25 ){
                    confirmButton.setEnabled( false );
                    lengthText.setText( Html.fromHtml( "<font color='red'>" + getResources().getString( R.string.startWith_tooLong ) + "</font>" ), TextView.BufferType.SPANNABLE );
                } else {
                    // Odd direction values are rejected
                    for( int i = 0; i < pathLength ; i++ ){
                        if( path.getDirections().get(i)%2 == 1 ){
                            hasSwap = true;
                            break;
                        }
                    }
                    if( hasSwap ) {
                        confirmButton.setEnabled( false );
                        lengthText.setText( Html.fromHtml( "<font color='red'>" + getResources().getString( R.string.startWith_badSwap ) + "</font>" ), TextView.BufferType.SPANNABLE );
                    }
                }

                // Runs after every finished path, valid or not. Within this class only reset unlocks
                // the board and re-enables confirm.
                board.setUnfixedLocked(true);

                resetButton.setEnabled( true );
            }
        });
    }

    public void reset(){
        // Clears the length text and reloads the board before unlocking it, so the next drawing
        // starts fresh.
        lengthText.setText("");
        board.reload();

        board.setUnfixedLocked( false );
        confirmButton.setEnabled( true );
    }

    public void setBoardNotTouchable(){
        // Within this class the flag is only written, by this method and setBoardTouchable.
        boardTouchable = false;
        board.setLayoutTouchable( false );
    }

    public void setBoardTouchable(){
        boardTouchable = true;
        board.setLayoutTouchable( true );
    }
}
