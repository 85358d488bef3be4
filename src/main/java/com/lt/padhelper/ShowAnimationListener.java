/*
 * Carries the panel, callback and grid from ManualModeView.show into the slide-in animation; when
 * the animation ends it posts a ShowEndRunnable to the panel, so the grid is loaded on the view's
 * thread.
 */
package com.lt.padhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ShowAnimationListener extends AnimatorListenerAdapter {
    final ManualModeView manualModeView;
    final IndexListener callback;
    final GridObject gridObject;

    ShowAnimationListener(ManualModeView manualModeView, IndexListener callback, GridObject gridObject) {
        this.manualModeView = manualModeView;
        this.callback = callback;
        this.gridObject = gridObject;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        manualModeView.post(new ShowEndRunnable(this));
    }

}
