package com.lt.padhelper;

interface GridListener {
	void onGridDetected(GridObject gridObject);
	void onGridSelected(BoardView.PathTrail path, GridObject gridObject);
	void onGridLongPressed(BoardView.PathTrail path, GridObject grid);
}
