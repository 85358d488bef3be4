/*
 * Finishes a slide-in. It makes the board touchable and unlocked, disables reset, and hands the
 * listener the value returned by validateSelection for the stored grid.
 */
package com.lt.padhelper;

class SlideInEndRunnable implements Runnable {
    final SlideInEndListener slideIn;
    SlideInEndRunnable( SlideInEndListener p_slideIn ) {
        slideIn = p_slideIn;
    }
    @Override
    public void run() {
        slideIn.view.setBoardTouchable();
        slideIn.view.board.setUnfixedLocked( false );
        slideIn.view.resetButton.setEnabled( false );
        slideIn.listener.onIndexChanged( slideIn.view.validateSelection( slideIn.gridObject ) );
    }
}
