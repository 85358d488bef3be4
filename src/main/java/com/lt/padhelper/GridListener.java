/*
 * Callbacks for the start, changes and end of a path on a board.
 */
package com.lt.padhelper;

interface GridListener {
	void onPathStarted(GridObject gridObject);
	void onPathChanged(BoardView.PathTrail path, GridObject gridObject);
	void onPathFinished(BoardView.PathTrail path, GridObject grid);
}
