/*
 * Callbacks carrying a solver's results, cancellation, progress counts and error messages.
 */
package com.lt.padhelper;

import android.util.Pair;

import java.util.ArrayList;

interface SolverListener {
	void onSolutionsReady(Pair<Integer, ArrayList<Solution>> result);

	void onCancelled();

	void onProgress(int count, int max);

	void onError(String message);
}
