/*
 * Holds the view, the listener and the grid passed to TrainModeView.show until the slide-in
 * animation ends. It then posts a ReportRunnable, which reads these three fields, to the view's
 * message queue.
 */
package com.lt.padhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class SlideInListener extends AnimatorListenerAdapter {
    final TrainModeView trainModeView;
    final IndexListener listener;
    final GridObject gridObject;

    SlideInListener(TrainModeView trainModeView, IndexListener listener, GridObject gridObject) {
        this.trainModeView = trainModeView;
        this.listener = listener;
        this.gridObject = gridObject;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Posting moves the board setup out of the animation callback and onto the view's queue,
        // so it runs after the callback returns.
        trainModeView.post(new ReportRunnable(this));
    }
}
