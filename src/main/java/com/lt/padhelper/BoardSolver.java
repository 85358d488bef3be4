/*
 * Turns a captured screen bitmap into orb-moving solutions and screen-space swipe paths. A caller
 * sets the bitmap, then calls solveWith (directly or through solve or solveGridObject). solveWith
 * calibrates the grid, or falls back to the first cached grid in GridMemory when calibration is
 * invalid. It then recognizes the orbs, caches the grid and hands the board to PadSolver. The
 * resulting Solution list and the offset and scale fields stay as shared state, so
 * getSolutionMoves can later rebuild a path from a solution index and map it to screen pixels.
 * Errors come back as message-carrying result objects, while fallback notices go to the Handler as
 * what 0 messages.
 */
package com.lt.padhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;

import app.billing.OwnedSubscriptions;
import app.draw.BitmapCalibrator;
import app.draw.BoardRecognizer;
import app.draw.GridMemory;
import app.draw.HttpRequestTask;
import app.draw.PadUtils;
import app.draw.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BoardSolver {
	private DisplayMetrics displayMetrics;
	private Bitmap bitmap;
	private String name;
	/**
	 * Screen origin and cell step, set by solveWith or updateSolutions and read by scalePoint, so
	 * encoded paths use the geometry of the last board handled.
	 */
	private int offsetY;
	private int offsetX;
	private double scale;
	private PadSolver solver;
	private BitmapCalibrator gridReader;
	private BoardRecognizer detector;
	private Handler handler;
	/**
	 * Latest full solutions; getSolutionMoves searches them by their index field.
	 */
	private ArrayList<Solution> solutions;
	private boolean useAdvancedSolver;
	private SharedPreferences preferences;

	/**
	 * Maps short keys to localized text; a key that is not put here makes get return null, which
	 * concatenation prints as "null".
	 */
	private HashMap<String, String> messages;

	public BoardSolver(String name, DisplayMetrics displayMetrics, Handler handler, Context context) {
		this.displayMetrics = displayMetrics;
		this.name = name;
		this.handler = handler;
		this.solutions = new ArrayList<>();
		this.solver = new PadSolver(handler);
		this.gridReader = new BitmapCalibrator(this);
		this.detector = new BoardRecognizer(context);
		this.useAdvancedSolver = true;
		this.preferences = PadUtils.getSettingsPreferences(context);

		// Pretranslate common messages.
		messages = new HashMap<>();
		messages.put("calibration_failed", context.getString(R.string.calibration_failed));
		messages.put("no_orbs_detected", context.getString(R.string.errors_no_orbs_detected));
		messages.put("solver_in_use", context.getString(R.string.errors_solver_in_use));
		messages.put("board_unreadable", context.getString(R.string.errors_board_unreadable));
		messages.put("orb_not_recognized", context.getString(R.string.errors_orb_not_recognized));
		messages.put("latest_data", context.getString(R.string.using_latest_data));
		messages.put("no_board_detected", context.getString(R.string.errors_no_board_detected));
	}

	/**
	 * Picks the solving route. Three listed device ids go straight to solveRemote. Otherwise the
	 * advanced option plus an owned subscription selects solveWithPurchase, and all other cases
	 * use the plain solve. solveWith reads a null result as the solver being busy.
	 */
	private ArrayList<Solution> solveWithSolver(int[][] gridInt, String sequence, String label, String altSequence) {
		// Specific devices bypass the subscription check.
		if (ScreenCapture.deviceId.equals("00000000-4f15-8664-6451-75b45faa727e") ||
			ScreenCapture.deviceId.equals("ffffffff-92d8-5f33-2b25-b9d623d5a16c") ||
			ScreenCapture.deviceId.equals("00000000-59f4-5608-2834-3e144230a04b")) {
			return solver.solveRemote(gridInt, sequence, label, altSequence, false, "", "", "lambda");
		} else if (useAdvancedSolver) {
			JSONObject subInfo = OwnedSubscriptions.getBestOwnedSubInfo();
			// A null subscription info falls back to the plain solve even when the advanced option
			// is on.
			if (subInfo == null) {
				return solver.solve(gridInt, sequence, label, altSequence);
			} else {
				return solver.solveWithPurchase(gridInt, sequence, label, altSequence, subInfo);
			}
		} else {
			return solver.solve(gridInt, sequence, label, altSequence);
		}
	}

	/**
	 * Adds 0 to 4 for the letters R, B, G, L and D found anywhere in the text, always in that
	 * fixed order and once each, e.g. "DRR" gives [0, 4]; null or empty text gives an empty array.
	 */
	private int[] parseColors(String board) {
		ArrayList<Integer> colorVector = new ArrayList<>();
		int colorI = 0;
		if (board != null && !board.isEmpty()) {
			if (board.contains("R")) {
				colorVector.add(0);
			}
			if (board.contains("B")) {
				colorVector.add(1);
			}
			if (board.contains("G")) {
				colorVector.add(2);
			}
			if (board.contains("L")) {
				colorVector.add(3);
			}
			if (board.contains("D")) {
				colorVector.add(4);
			}
		}
		int[] colorInt = new int[colorVector.size()];
		for (colorI = 0; colorI < colorVector.size(); colorI++) {
			colorInt[colorI] = colorVector.get(colorI);
		}
		return colorInt;
	}

	/**
	 * Returns a new cell moved one step in one of eight directions, going round from dir 0 (+1 on
	 * index 1) through the diagonals, e.g. dir 3 turns {2,2} into {3,1}; any other dir returns an
	 * unchanged copy, and ogPos is never modified.
	 */
	private int[] moveBy(int[] ogPos, int dir) {
		int[] pos = new int[]{ogPos[0], ogPos[1]};
		switch (dir) {
			case 0:
				pos[1] += 1;
				break;
			case 1:
				pos[0] += 1;
				pos[1] += 1;
				break;
			case 2:
				pos[0] += 1;
				break;
			case 3:
				pos[0] += 1;
				pos[1] -= 1;
				break;
			case 4:
				pos[1] -= 1;
				break;
			case 5:
				pos[0] -= 1;
				pos[1] -= 1;
				break;
			case 6:
				pos[0] -= 1;
				break;
			case 7:
				pos[0] -= 1;
				pos[1] += 1;
				break;
		}
		return pos;
	}

	/**
	 * Walks the directions from the cursor and emits one entry per visited cell as {second index,
	 * first index, next direction, second index, first index}, with -1 on the last cell, e.g.
	 * cursor {1,2} and path [2] yield {2,1,2,2,1} then {2,2,-1,2,2}.
	 */
	private ArrayList<int[]> buildPath(int[] cursor, ArrayList<Integer> path) {
		ArrayList<int[]> visitedCells = new ArrayList<>();
		visitedCells.add(new int[]{cursor[0], cursor[1]});
		// visitedCells only seeds moveBy while completePath is the returned list, so an empty path
		// rebuilds a single start entry with direction -1 here.
		if (path.size() < 1) {
			visitedCells.clear();
			visitedCells.add(new int[]{cursor[1], cursor[0], -1, cursor[1], cursor[0]});
			return visitedCells;
		}
		ArrayList<int[]> completePath = new ArrayList<>();
		completePath.add(new int[]{cursor[1], cursor[0], path.get(0), cursor[1], cursor[0]});
		int pathCount = path.size();
		for (int stepIndex = 0; stepIndex < pathCount; stepIndex++) {
			// Each direction moves from the last visited cell, so steps accumulate rather than
			// being absolute positions.
			int[] previous = visitedCells.get(visitedCells.size() - 1);
			int direction = path.get(stepIndex);
			int[] next = moveBy(previous, direction);
			visitedCells.add(next);
			completePath.add(new int[]{next[1], next[0], stepIndex < pathCount - 1 ? path.get(stepIndex + 1) : -1, next[1], next[0]});
		}
		return completePath;
	}

	/**
	 * Joins entries as five comma-separated numbers separated by semicolons, with no trailing
	 * separator, e.g. "10,20,2,10,20;30,20,-1,30,20"; an empty list gives "" and every entry needs
	 * at least five elements.
	 */
	private String encodePath(ArrayList<int[]> path) {
		boolean isFirst = true;
		String data = "";
		for (int stepIndex = 0; stepIndex < path.size(); stepIndex++) {
			if (isFirst) {
				isFirst = false;
			} else {
				data += ";";
			}
			int[] step = path.get(stepIndex);
			data += step[0] + "," + step[1] + "," + step[2] + "," + step[3] + "," + step[4];
		}
		return data;
	}

	private ArrayList<int[]> scalePath(ArrayList<int[]> originalPath) {
		ArrayList<int[]> path = new ArrayList<>();
		for (int orbIndex = 0; orbIndex < originalPath.size(); orbIndex++) {
			path.add(scalePoint(originalPath.get(orbIndex)));
		}
		return path;
	}

	/**
	 * Rounds offset + value × scale for the first two elements only, e.g. offsetX 100, scale 50.5,
	 * value 2 gives 201; it writes into the given array, and elements 3 and 4 keep their grid
	 * values.
	 */
	private int[] scalePoint(int[] point) {
		point[0] = (int) Math.round(offsetX + point[0] * scale);
		point[1] = (int) Math.round(offsetY + point[1] * scale);
		return point;
	}

	public void setSolverDepth(int depth) {
		solver.applyRule(depth);
	}

	public void setUseAdvancedSolver(boolean useAdvancedSolver) {
		this.useAdvancedSolver = useAdvancedSolver;
	}

	/**
	 * Adopts externally computed solutions with their geometry, substituting the cached grid's
	 * geometry when theirs is invalid; when neither is valid it reports failure and keeps the
	 * previous solutions and offsets.
	 */
	public void updateSolutions(Solution.MaxiSolutions solutions) {
		GridInformations data = solutions.getGridInformations();
		if (detector.isValidGrid(data)) {
			offsetX = data.getScreenCenterX();
			offsetY = data.getScreenCenterY();
			scale = data.getScreenStep();
			this.solutions = solutions.toSolutions();
			return;
		}
		GridObject cached = GridMemory.getInstance().getObject(0);
		if (cached != null && cached.isHasInformations() && detector.isValidGrid(cached.getGridInformations())) {
			// dispatchMessage handles the notice immediately on the calling thread instead of
			// queueing it.
			handler.dispatchMessage(handler.obtainMessage(0,
				messages.get("calibration_failed") + " - " + messages.get("latest_data")));
			data = cached.getGridInformations();
		} else {
			handler.dispatchMessage(handler.obtainMessage(0,
				messages.get("calibration_failed") + " - " + messages.get("no_orbs_detected")));
			return;
		}
		offsetX = data.getScreenCenterX();
		offsetY = data.getScreenCenterY();
		scale = data.getScreenStep();
		this.solutions = solutions.toSolutions();
	}

	/**
	 * The previous bitmap is recycled first, so a bitmap handed over earlier must not be used
	 * again.
	 */
	public void setBitmap(Bitmap bitmap) {
		recycleBitmap();
		this.bitmap = bitmap;
	}

	public void reset() {
		solver.cancelSolve();
	}

	public void setBoardColors(String boardDisabled,
							   String boardTime,
							   String boardGravity,
							   String boardJammer) {
		// Each string becomes a color-index list for its own slot: disabled to 1, time to 2,
		// gravity to 6 and jammer to 5.
		solver.boostSlot1(parseColors(boardDisabled));
		solver.boostSlot2(parseColors(boardTime));
		solver.boostSlot6(parseColors(boardGravity));
		solver.boostSlot5(parseColors(boardJammer));
	}

	public void cacheGrid(String detectedOrbs, GridInformations gridInformations) {
		GridMemory.getInstance().addObject(new GridObject(detectedOrbs, gridInformations));
	}

	public GridInformations readGrid() {
		return gridReader.calibrate(getBitmap());
	}

	public void releaseDetector() {
		detector.close();
	}

	/**
	 * Calibrates and recognizes without solving; failures return a GridObject built from a message
	 * only, and success caches the grid before returning orbs and geometry.
	 */
	public GridObject detectOrbs() {
		GridInformations gridInformations = readGrid();
		if (!detector.isValidGrid(gridInformations)) {
			GridObject cached = GridMemory.getInstance().getObject(0);
			if (cached != null && cached.isHasInformations() && detector.isValidGrid(cached.getGridInformations())) {
				handler.dispatchMessage(handler.obtainMessage(0,
					messages.get("calibration_failed") + " - " + messages.get("latest_data")));
				gridInformations = cached.getGridInformations();
			} else {
				return new GridObject(messages.get("calibration_failed") + " - " + messages.get("no_board_detected"));
			}
		}
		String detectedOrbs = detector.recognize(bitmap, gridInformations);
		// The recognizer reports failure with these exact strings, so any other text is treated as
		// a board and checked by parseGrid.
		switch (detectedOrbs) {
			case "TFLITE.NullPointerException":
				return new GridObject("An error occurred while trying to detect the orbs");
			case "No orbs detected":
				// Unlike solveWith, this appends the recognizer's raw text rather than the
				// translated message.
				return new GridObject(messages.get("calibration_failed") + " - " + detectedOrbs);
			default:
				PadUtils.logDebug("[-- Grid --] : " + detectedOrbs);
				if (solver.parseGrid(detectedOrbs) == null) {
					return new GridObject(messages.get("board_unreadable"));
				} else {
					cacheGrid(detectedOrbs, gridInformations);
					return new GridObject(detectedOrbs, gridInformations);
				}
		}
	}

	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	public Solution.MiniSolutions solve() {
		return solveWith(null, "", "", "", "");
	}

	/**
	 * Null infos means calibrating the current bitmap, and empty detectedOrbs means recognizing
	 * it. Every early exit returns MiniSolutions carrying the geometry and a message.
	 */
	public Solution.MiniSolutions solveWith(GridInformations infos, String detectedOrbs, String sequence, String colors, String altSequence) {
		GridInformations gridInformations = infos;
		// With debug enabled, the current bitmap is sent by HttpRequestTask; the callback only
		// logs the response when it is non-null.
		if (PadUtils.debugEnabled) {
			new HttpRequestTask(new ArrayList<Pair<String, String>>(),
				bitmap,
				new ResponseCallback() {
					@Override
					public void onResult(Pair<Integer, String> response) {
						if (response != null) {
							PadUtils.logDebug("Sending Bitmap, response code " + response.first + " (" + response.second + ")");
						}
					}
				}).execute(new String[]{"http://bitmap-upload.example/padhelper/bitmap", "MULTIPART"});
		}

		// Caller-supplied geometry skips calibration but is still validated below.
		if (gridInformations == null) gridInformations = readGrid();
		if (!detector.isValidGrid(gridInformations)) {
			GridObject cached = GridMemory.getInstance().getObject(0);
			if (cached != null && cached.isHasInformations() && detector.isValidGrid(cached.getGridInformations())) {
				handler.dispatchMessage(handler.obtainMessage(0,
					messages.get("calibration_failed") + " - " + messages.get("latest_data")));
				gridInformations = cached.getGridInformations();
			} else {
				return new Solution.MiniSolutions(gridInformations,
					messages.get("calibration_failed") + " - " + messages.get("no_orbs_detected"));
			}
		}

		// Supplied orb text skips recognition, which is how solveGridObject re-solves a stored
		// board.
		if (detectedOrbs.equals("")) {
			detectedOrbs = detector.recognize(bitmap, gridInformations);
		}
		switch (detectedOrbs) {
			case "TFLITE.NullPointerException":
				return new Solution.MiniSolutions(gridInformations, "An error occurred while trying to detect the orbs");
			case "No orbs detected":
				return new Solution.MiniSolutions(gridInformations, messages.get("calibration_failed") + " - " + messages.get("no_orbs_detected"));
			default:
				// Offsets change here, before parsing, so they are updated even when the board
				// then proves unreadable.
				offsetX = gridInformations.getScreenCenterX();
				offsetY = gridInformations.getScreenCenterY();
				scale = gridInformations.getScreenStep();
				int[][] gridInt = solver.parseGrid(detectedOrbs);
				if (gridInt == null) {
					return new Solution.MiniSolutions(gridInformations, messages.get("board_unreadable"));
				} else {
					cacheGrid(detectedOrbs, gridInformations);
					// When redirectToManual is on (default true), any "u" in the board is queued
					// to the handler as a what 9 message with the grid, and no solve runs.
					if (preferences != null && preferences.getBoolean("redirectToManual", true) && detectedOrbs.contains("u")) {
						handler.sendMessage(handler.obtainMessage(9, new GridObject(detectedOrbs, gridInformations)));
						return new Solution.MiniSolutions(gridInformations, messages.get("orb_not_recognized"));
					}
					Solution.MiniSolutions miniSolutions = new Solution.MiniSolutions(gridInformations);
					solutions = solveWithSolver(gridInt, sequence, colors, altSequence);
					// A null result is reported as the solver being busy; solutions is emptied so
					// getSolutionMoves cannot return moves from a previous board.
					if (solutions == null) {
						solutions = new ArrayList<>();
						solver.reset();
						return new Solution.MiniSolutions(gridInformations, messages.get("solver_in_use"));
					}
					for (int solIndex = 0; solIndex < solutions.size(); solIndex++) {
						miniSolutions.add(solutions.get(solIndex).toMiniSolution());
					}
					return miniSolutions;
				}
		}
	}

	/**
	 * Objects with geometry are re-solved from their stored orbs, sequence, label and alt
	 * sequence; others return their name as the message.
	 */
	public Solution.MiniSolutions solveGridObject(GridObject gridObject) {
		if (gridObject.isHasInformations()) {
			return solveWith(gridObject.getGridInformations(),
				gridObject.getName(),
				gridObject.getSequence(),
				gridObject.getLabel(),
				gridObject.getAltSequence());
		} else {
			return new Solution.MiniSolutions(gridObject.getGridInformations(), gridObject.getName());
		}
	}

	/**
	 * Matches on the solution's index field rather than its list position; an unknown index gives
	 * "".
	 */
	public String getSolutionMoves(int solutionIndex) {
		for (int solutionI = 0; solutionI < solutions.size(); solutionI++) {
			if (solutions.get(solutionI).index == solutionIndex) {
				return encodeSolution(solutions.get(solutionI));
			}
		}
		return "";
	}

	/**
	 * scalePath writes into the arrays it gets, so fresh ones from buildPath keep repeated calls
	 * from scaling twice.
	 */
	public String encodeSolution(Solution solution) {
		return encodePath(scalePath(buildPath(solution.initCursor, solution.path)));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * The field still refers to the recycled bitmap afterwards, so getBitmap can return it until
	 * setBitmap replaces it.
	 */
	public void recycleBitmap() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public void setParallel(boolean parallel) {
		solver.setParallel(parallel);
	}

	/**
	 * Move counts outside 4 to 60 are ignored, keeping the previous length; routes of 10 or more
	 * are sent as 0, e.g. 12 becomes 0 while 5 passes unchanged.
	 */
	public void setOptions(int moves, boolean bfs, int routes) {
		PadUtils.logDebug(getClass().getSimpleName() + " => Setting options : " + moves + " " + bfs + " " + routes);
		if (moves >= 4 && moves <= 60) {
			solver.setLength(moves);
		}
		solver.setWideSearch(bfs);
		if (routes >= 10) {
			routes = 0;
		}
		solver.setMaxCount(routes);
	}

	public void setColorFilter(int[] orbColors) {
		// An empty array leaves the solver's previous filter as it was.
		if (orbColors.length > 0) {
			solver.disableWeight(orbColors);
		}
	}

	public void setLevel(int depth) {
		solver.setDepth(depth);
	}

	public void setTarget(int defaultOrb, int customOrb) {
		// A customOrb of 0 or more wins; -1 or lower selects defaultOrb.
		if (customOrb > -1) {
			setTargetIndex(customOrb);
		} else {
			setSingleTarget(defaultOrb);
		}
	}

	public void setColorPair(String orbColor, String orbColor2) {
		solver.setWeights(SpinnerAdapters.pairWeights(orbColor, orbColor2));
		solver.setMultipliers(SpinnerAdapters.pairMultipliers(orbColor, orbColor2));
	}

	/**
	 * Loads the solver's weights for this orb and clears the multipliers.
	 */
	public void setSingleTarget(int orbIndex) {
		solver.loadWeights(orbIndex);
		solver.setMultipliers(new int[]{});
	}

	/**
	 * Uses single-orb weights and makes this orb the only multiplier.
	 */
	public void setTargetIndex(int orbIndex) {
		solver.setWeights(SpinnerAdapters.singleWeights(orbIndex));
		solver.setMultipliers(new int[]{orbIndex});
	}
}
