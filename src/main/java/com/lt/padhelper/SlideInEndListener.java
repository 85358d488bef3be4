/*
 * When the slide-in animation of a StartWithModeView ends, this listener posts a
 * SlideInEndRunnable to that view. The runnable carries the view, the index listener and the grid
 * to act on.
 */
package com.lt.padhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class SlideInEndListener extends AnimatorListenerAdapter {
    final StartWithModeView view;
    final IndexListener listener;
    final GridObject gridObject;
    SlideInEndListener( StartWithModeView p_view, IndexListener p_listener, GridObject p_gridObject ){
        super();
        view = p_view;
        listener = p_listener;
        gridObject = p_gridObject;
    }
    @Override
    public void onAnimationEnd( Animator animation ){
        super.onAnimationEnd( animation );
        // Posting defers the board setup until after the animator's callback has returned, instead
        // of running it inside the callback.
        view.post( new SlideInEndRunnable( this) );
    }
}
