/*
 * Runs once the train panel has slid in: it makes the board touchable, resets the counters, then
 * sets up the board and reports the returned index to the listener.
 */
package com.lt.padhelper;

class ReportRunnable implements Runnable {
    final SlideInListener slideInListener;

    ReportRunnable(SlideInListener slideInListener) {
        this.slideInListener = slideInListener;
    }

    @Override
    public void run() {
        slideInListener.trainModeView.setBoardTouchable();
        slideInListener.trainModeView.resetDisplay();
        slideInListener.listener.onIndexChanged(slideInListener.trainModeView.solveAndDisplay(slideInListener.gridObject));
    }
}
