/*
 * Finishes a show: makes the board touchable, hides the starting-orbs layout, loads the grid and
 * reports the board's returned value to the IndexListener.
 */
package com.lt.padhelper;

class ShowEndRunnable implements Runnable {
    final ShowAnimationListener listener;

    ShowEndRunnable(ShowAnimationListener showAnimationListener) {
        this.listener = showAnimationListener;
    }

    @Override
    public void run() {
        listener.manualModeView.setBoardTouchable();
        listener.manualModeView.hideStartingOrbsLayout();
        listener.callback.onIndexChanged(listener.manualModeView.showGridObject(listener.gridObject));
    }
}
