/*
 * Plans a path for a cursor dragged over a grid of tile codes (colour 0-9, +128 when enhanced, -1
 * empty, -3 dead, -2 unmarked), where each move swaps the tile under the cursor with a neighbour.
 * A candidate is scored by resolving a copy of its grid: findMatches marks groups, the marked
 * cells are emptied, gravity drops the rest, and this repeats until nothing matches, after which
 * scoreSolution weighs the matches. solve runs a beam search and then re-resolves, rescores and
 * dedupes the results. solveRemote waits on an AsyncTask and falls back to solve. rows, cols,
 * weights, beamWidth, running and cancelled are fields shared by all of these, so a second solve
 * started while one runs returns null.
 */
package com.lt.padhelper;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.OwnedSubscriptions;
import app.draw.PadUtils;
import app.draw.PositionCode;

/**
 * Static helpers take the board size as arguments and read only their inputs and pieceCodes.
 * Instance methods use the rows and cols fields, which parseGrid can change as a side effect, so a
 * grid must match the current size before it reaches any instance method.
 */
public class PadSolver {

    /**
     * Public and mutable, and shared by every instance. Keys are a letter, or a letter plus "e"
     * for the enhanced form, whose code is the plain code plus 128, so code % 128 gives back the
     * colour. "xe" maps to -1 like "x", so an enhanced empty cell stays empty.
     */
    public static HashMap<String, Integer> pieceCodes;

    static {
        pieceCodes = new HashMap<String, Integer>();
        pieceCodes.put("R", 0);
        pieceCodes.put("B", 1);
        pieceCodes.put("G", 2);
        pieceCodes.put("L", 3);
        pieceCodes.put("D", 4);
        pieceCodes.put("H", 5);
        pieceCodes.put("J", 6);
        pieceCodes.put("P", 7);
        pieceCodes.put("M", 8);
        pieceCodes.put("O", 9);
        pieceCodes.put("x", -1);
        pieceCodes.put("z", -3);

        pieceCodes.put("Re", 128);
        pieceCodes.put("Be", 129);
        pieceCodes.put("Ge", 130);
        pieceCodes.put("Le", 131);
        pieceCodes.put("De", 132);
        pieceCodes.put("He", 133);
        pieceCodes.put("Je", 134);
        pieceCodes.put("Pe", 135);
        pieceCodes.put("Me", 136);
        pieceCodes.put("Oe", 137);
        pieceCodes.put("xe", -1);
    }

    /**
     * Takes one letter or a letter followed by "e". Strings missing from pieceCodes, such as "ze"
     * or any longer text, give 6 rather than an error.
     */
    public static int symbolCode(String letter) {
        if (pieceCodes.containsKey(letter)) {
            return pieceCodes.get(letter);
        } else {
            return 6; //Unknown letters map to 6 (J)
        }
    }

    /**
     * Finds runs of three in rows and columns, joins touching marked cells of one colour into
     * groups, and classifies each group of at least minCount cells. board is only read. In the
     * returned board every cell to clear holds its colour code and every other cell holds -2.
     * cascadePass 0 allows the 3x3 square kind, and cascade passes pass 1.
     */
    public static MatchSummary findMatches(int[][] board, int cascadePass, int minCount, int R, int C) {
        // One entry per reported group, in the row-major order of each group's first scanned cell.
        ArrayList<int[]> matches = new ArrayList<>();
        int ROWS = R, COLS = C;
        int[][] grid = board;
        int[][] markedGrid = newGrid(ROWS, COLS);
        int[][] bombs = newGrid(ROWS, COLS);

        for (int row = 0; row < ROWS; row++) {
            int base = -1;
            int base2 = -1;

            for (int col = 0; col < COLS; col++) {
                // Java's % keeps the sign of the dividend, so -1, -2 and -3 stay negative and fail
                // the colour > -1 test below, while an enhanced 131 becomes 3 and runs together
                // with plain 3.
                int colour = grid[row][col] % 128;
                // base and base2 hold the colours one and two cells back, so a triple fires when
                // three cells in a row agree. A run R R R R fires at column 2 and again at column
                // 3, and the overlapping marks are harmless. markedGrid keeps the full code,
                // enhancement included.
                if (colour == base && colour == base2 && colour > -1) {
                    markedGrid[row][col] = grid[row][col];
                    markedGrid[row][col - 1] = grid[row][col];
                    markedGrid[row][col - 2] = grid[row][col];
                    // bombs records colour 9 cells that belong to a run, so the count below can
                    // tell them apart from colour 9 cells left standing.
                    if (colour == 9) {
                        bombs[row][col] = grid[row][col];
                        bombs[row][col - 1] = grid[row][col];
                        bombs[row][col - 2] = grid[row][col];
                    }
                }
                base = base2;
                base2 = colour;
            }
        }

        // The column pass writes into the same markedGrid, so a cell in both a row run and a
        // column run is marked once, and an L or a cross joins into one group below.
        for (int col = 0; col < COLS; col++) {
            int base = -1;
            int base2 = -1;

            for (int row = 0; row < ROWS; row++) {
                int colour = grid[row][col] % 128;
                if (colour == base && colour == base2 && colour > -1) {
                    markedGrid[row][col] = grid[row][col];
                    markedGrid[row - 1][col] = grid[row][col];
                    markedGrid[row - 2][col] = grid[row][col];

                    if (colour == 9) {
                        bombs[row][col] = grid[row][col];
                        bombs[row - 1][col] = grid[row][col];
                        bombs[row - 2][col] = grid[row][col];
                    }
                }
                base = base2;
                base2 = colour;
            }
        }

        //Find unexploded bombs
        int nbBombsLeft = 0;
        // Counts colour 9 cells outside every run. evaluateSolution keeps this count from the
        // first pass only, and scoreSolution subtracts 100 for each such cell.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                if ((grid[row][col] % 128) == 9 && (bombs[row][col] % 128 != 9)) {
                    nbBombsLeft++;
                }
            }
        }

        //Group connected matched cells of the same colour
        int[][] unvisited = copyGrid(markedGrid, ROWS, COLS);

        // The fill works on unvisited so visited cells can be overwritten with -2. markedGrid
        // keeps the marks that are returned and that the full-row check reads.
        ArrayList<Integer> rowDetector = new ArrayList<Integer>();
        // push puts the start cell at the head while add appends neighbours at the tail, so the
        // visiting order is mixed. That does not change the result: a cell counts only the first
        // time it is popped with the group colour and is then set to -2, so duplicates waiting in
        // the queue are skipped.
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        // Holds every cell of the current group so that a group below minCount can be unmarked
        // again in markedGrid.
        ArrayDeque<int[]> groupCells = new ArrayDeque<int[]>();

        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // -2 means never marked or already taken by an earlier group. Any other value
                // starts a new group of its colour.
                int base = unvisited[row][col] % 128;

                if (base != -2) {
                    rowDetector.clear();
                    queue.clear();
                    queue.push(cell(row, col));
                    groupCells.clear();
                    groupCells.push(cell(row, col));

                    int count = 0;
                    int maxRow = Integer.MIN_VALUE, maxCol = Integer.MIN_VALUE;
                    int minRow = Integer.MAX_VALUE, minCol = Integer.MAX_VALUE;
                    int rowSum = 0, colSum = 0;
                    int specialCount = 0;

                    while (!queue.isEmpty()) {
                        int[] cell = queue.pop();
                        // Marked cells of another colour and cells already set to -2 are skipped,
                        // so two touching groups of different colours stay apart, while plain and
                        // enhanced cells of one colour join.
                        if (unvisited[cell[0]][cell[1]] % 128 == base) {
                            count++;
                            // Enhanced cells carry a code of 128 or more, so specialCount becomes
                            // the enhanced count stored at index 3 of the match.
                            if (unvisited[cell[0]][cell[1]] >= 128) {
                                specialCount++;
                            }
                            unvisited[cell[0]][cell[1]] = -2; //Prevent double counting
                            groupCells.push(cell(cell[0], cell[1]));

                            // Only rows where the group reaches column 0 can be full rows, so
                            // these are the only rows the full-row test below checks.
                            if (cell[1] == 0) {
                                rowDetector.add(cell[0]);
                            }

                            // The bounding box and the row and column sums feed the shape tests.
                            // Each sum minus count times its minimum gives the offset sum from the
                            // top-left corner.
                            if (cell[0] < minRow) {
                                minRow = cell[0];
                            }
                            if (cell[0] > maxRow) {
                                maxRow = cell[0];
                            }
                            rowSum += cell[0];
                            if (cell[1] < minCol) {
                                minCol = cell[1];
                            }
                            if (cell[1] > maxCol) {
                                maxCol = cell[1];
                            }
                            colSum += cell[1];

                            // Only the four orthogonal neighbours are queued, so diagonal contact
                            // does not join groups.
                            if (cell[0] > 0) {
                                queue.add(cell(cell[0] - 1, cell[1]));
                            }
                            if (cell[0] < ROWS - 1) {
                                queue.add(cell(cell[0] + 1, cell[1]));
                            }
                            if (cell[1] > 0) {
                                queue.add(cell(cell[0], cell[1] - 1));
                            }
                            if (cell[1] < COLS - 1) {
                                queue.add(cell(cell[0], cell[1] + 1));
                            }
                        }
                    }

                    // minCount comes from penalty through findCascade and is 3 by default;
                    // collectMatches passes 3 directly.
                    if (count >= minCount) {

                        int kind = 0x0;
                        // A group of four can only be a straight line. Every marked cell lies in
                        // some run of three, so a fourth cell brings a second run that must
                        // overlap the first in two cells. dxSum and dySum are the summed column and
                        // row offsets from the top-left cell: a vertical four gives dySum = 0+1+2+3
                        // = 6 and dxSum = 0, and a horizontal four gives the reverse.
                        if (count == 4) {
                            //shape detection from the offsets to the top-left corner
                            int dxSum = colSum - 4 * minCol;
                            int dySum = rowSum - 4 * minRow;
                            // If dySum is not 6 the four is not vertical: a horizontal four (dxSum
                            // 6) gets kind 3 on 5 columns and stays 0 otherwise. A vertical four
                            // gets kind 4 on 5 columns, kind 5 on 6 columns, and stays 0 on other
                            // widths such as 7.
                            if (dySum != 6) {
                                if (dxSum == 6 && COLS == 5) {
                                    kind = 0x3;
                                }
                            } else if (COLS == 5) {
                                kind = 0x4;
                            } else if (COLS == 6) {
                                kind = 0x5;
                            }
                        } else {
                            if (count == 5) {
                                // Offset sums for five cells: a plus shape gives dxSum = dySum = 5
                                // (kind 2). The four L shapes give 3 or 7 on each axis; for
                                // example, the corner at top-left gives 0+1+2+0+0 = 3 both ways
                                // (kind 7). A vertical line gives dySum = 10 and a horizontal line
                                // gives dxSum = 10. Anything else, such as a T giving (5, 3), ends
                                // as kind 0.
                                int dxSum = colSum - 5 * minCol;
                                int dySum = rowSum - 5 * minRow;
                                if (dxSum == 5 && dySum == 5) {
                                    kind = 0x2;
                                } else {
                                    kind = 0x7;
                                    boolean isLShape = ((dxSum == 7 && dySum == 7));
                                    isLShape = isLShape || ((dxSum == 3 && dySum == 7));
                                    isLShape = isLShape || ((dxSum == 7 && dySum == 3));
                                    isLShape = isLShape || ((dxSum == 3 && dySum == 3));
                                    if (isLShape) {
                                        kind = 0x7;
                                    } else {
                                        // A straight five is graded by board width. A vertical
                                        // five gives 4 on 6 columns and 5 otherwise; a horizontal
                                        // five gives 1 on 5 columns and 3 otherwise.
                                        if (dySum == 10) {
                                            if (COLS == 6) {
                                                kind = 0x4;
                                            } else {
                                                kind = 0x5;
                                            }
                                        } else {
                                            if (dxSum == 10) {
                                                if (COLS == 5) {
                                                    kind = 0x1;
                                                } else {
                                                    kind = 0x3;
                                                }
                                            } else {
                                                kind = 0x0;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Groups of six or more: a full row is kind 1. A 3x3 square is
                                // kind 6, only on a first pass because cascadePass must be 0. One
                                // column starting at row 0 is kind 4. Anything else is kind 0.
                                if (count > 0x5) {
                                    //Check for a fully matched row starting in the first column
                                    boolean fullRow = false; //set to false, prove it's true
                                    // The test reads markedGrid, not unvisited, because unvisited
                                    // has already been overwritten with -2 for this group. A row
                                    // passes when every column holds this colour, enhanced or not;
                                    // with 6 columns, a group that owns all of row 2 gets kind 1.
                                    if (!rowDetector.isEmpty()) {

                                        for (int r : rowDetector) {
                                            boolean goodRow = true;
                                            for (int c = 0; c < COLS; c++) {
                                                if (markedGrid[r][c] % 128 != base) {
                                                    goodRow = false;
                                                    break;
                                                }
                                            }
                                            if (goodRow) {
                                                fullRow = true;
                                                break;
                                            }
                                        }
                                    }
                                    // A full row wins over the square and column tests, so a group
                                    // that fills a row is kind 1 whatever else it covers.
                                    if (fullRow) {
                                        kind = 0x1;
                                    } else if (count == 9 && cascadePass == 0x0
                                            && maxCol - minCol == 2 && maxRow - minRow == 2) {
                                        //It's a square
                                        kind = 0x6;
                                    } else if (minRow == 0 && colSum / count == minCol && rowSum == count * (count - 1) / 2) {
                                        // Reached when the group starts at row 0, its integer
                                        // average column equals its leftmost column, and its row
                                        // sum equals 0+1+...+(count-1). Six cells in column 2,
                                        // rows 0 to 5: colSum 12, 12/6 = 2 = minCol, rowSum 15 =
                                        // 6*5/2.
                                        kind = 0x4;
                                    } else {
                                        kind = 0x0;
                                    }
                                }
                            }
                        }
                        // Same layout as makeMatch: colour without enhancement, cell count, kind,
                        // enhanced count, and 0 in the last slot.
                        int[] subMatch = {base, count, kind, specialCount, 0};
                        matches.add(subMatch);
                    } else {
                        // Groups below minCount are unmarked again, so clearMatched leaves them on
                        // the board and they are not reported. The start cell sits in groupCells
                        // twice, and resetting it twice is harmless.
                        for (int[] pos : groupCells) {
                            markedGrid[pos[0]][pos[1]] = -2;
                        }
                    }
                }
            }
        }
        // The board holds the full code in every cell to clear and -2 elsewhere. clearMatched and
        // clearUnmarked turn exactly those cells into -1.
        return new MatchSummary(matches, markedGrid, nbBombsLeft);
    }

    /**
     * An "e" after a letter marks that tile enhanced (+128). enhancedAt collects running totals of
     * the piece lengths between the e's, which are the 1-based positions of the letters followed
     * by "e". For example, "RBeGe" splits into "RB" and "G", giving {2, 3}, so B becomes 129 and G
     * becomes 130. More than R*C letters throws ArrayIndexOutOfBoundsException, and fewer leave
     * the rest at -2.
     */
    public static int[][] parseBoard(String boardStr, int R, int C) {
        SortedSet<Integer> enhancedAt = new TreeSet<>();
        if (boardStr.contains("e")) {
            // Cutting at the last e means text after it, which has no e of its own, adds no
            // position. For "RBeG" the only piece is "RB", giving {2}.
            String[] parts = boardStr.substring(0, boardStr.lastIndexOf("e")).split("e");
            for (String part : parts) {
                enhancedAt.add(enhancedAt.isEmpty() ? part.length() : (enhancedAt.last() + part.length()));
            }
        }
        int ROWS = R, COLS = C;

        // Removing the e's leaves one symbol per cell, so symbol i is the letter at 1-based
        // position i + 1, the numbering that enhancedAt uses.
        char[] symbols = boardStr.replace("e", "").toCharArray();
        int[][] grid = newGrid(ROWS, COLS);

        for (int i = 0; i < symbols.length; i++) {
            // Row-major fill: symbol i goes to row i / COLS and column i % COLS. With 6 columns,
            // symbol 7 lands at (1, 1).
            grid[(int) Math.floor(i / COLS)][i % COLS] =
                    symbolCode(enhancedAt.contains(i + 1) ? (symbols[i] + "e") : ("" + symbols[i]));
        }
        return grid;
    }

    //Gravity
    public static int[][] applyGravity(int[][] grid, int R, int C) {
        // Works in place and returns the same array. Each column is compacted from the bottom:
        // every cell that is not -1, dead -3 tiles included, keeps its order and slides down, and
        // the freed top cells become -1 (0xFFFFFFFF). A column [A, -1, B] read top to bottom
        // becomes [-1, A, B].
        int ROWS = R, COLS = C;
        for (int col = 0; col < COLS; col++) {
            // write is the next free slot from the bottom. It moves up only when a tile is kept,
            // so it never passes row and no tile is overwritten before it is read.
            int write = ROWS - 0x1;
            for (int row = ROWS - 0x1; row >= 0; row--) {
                if (grid[row][col] != -1) {
                    grid[write][col] = grid[row][col];
                    write--;
                }
            }
            while (write >= 0) {
                grid[write][col] = 0xFFFFFFFF;
                write--;
            }
        }
        return grid;
    }

    //[colour code, size, shape kind, enhanced count, extra]
    public static int[] makeMatch(int colour, int size, int kind, int enhanced, int extra) {
        return new int[]{colour, size, kind, enhanced, extra};
    }

    /**
     * The first value indexes the row and the second the column, matching grid[row][col]
     * throughout this class.
     */
    public static int[] cell(int x, int y) {
        return new int[]{x, y};
    }

    /**
     * markedGrid must come from findMatches on this same grid. Every cell it marks, meaning
     * anything other than -2, becomes -1, which applyGravity then removes. grid is changed in
     * place and returned.
     */
    public static int[][] clearMatched(int[][] grid, int[][] markedGrid, int ROWS, int COLS) {
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (markedGrid[r][c] != -2) {
                    grid[r][c] = -1;
                }
            }
        }
        return grid;
    }

    /**
     * Copies the first C values of each of the first R rows into new row arrays, so changes to the
     * copy leave a untouched. If a is smaller than R by C, this throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[][] copyGrid(int[][] a, int R, int C) {
        int[][] b = new int[R][C];
        for (int r = 0; r < R; r++) {
            System.arraycopy(a[r], 0, b[r], 0, C);
        }
        return b;
    }

    /**
     * -2 is the "not marked" value that findMatches, clearMatched and the group loop test for.
     */
    public static int[][] newGrid(int R, int C) {
        int[][] grid = new int[R][C];
        for (int r = 0; r < R; r++) {
            for (int c = 0; c < C; c++) {
                grid[r][c] = -2;
            }
        }
        return grid;
    }

    /**
     * Resolves the whole cascade on a copy. The first pass uses cascadePass 0 so a 3x3 square can
     * count, and later passes use 1. Each pass turns at least three cells into -1, which never
     * match again, so the loop ends.
     */
    public static ArrayList<int[]> collectMatches(int[][] a, int R, int C) {
        // Works on a copy, so the caller's board stays as it is; clearMatched and applyGravity
        // then change only the copy.
        int[][] alteredGrid = copyGrid(a, R, C);
        MatchSummary res = findMatches(alteredGrid, 0x0, 0x3, R, C);
        ArrayList<int[]> m = new ArrayList<>();
        // The order of each pass is fixed: clear the cells marked last time, drop tiles, record
        // that pass's matches, then search again with cascadePass 1.
        while (res.matches.size() != 0) {
            alteredGrid = clearMatched(alteredGrid, res.board, R, C);
            alteredGrid = applyGravity(alteredGrid, R, C);
            m.addAll(res.matches);
            res = findMatches(alteredGrid, 0x1, 0x3, R, C);
        }
        return m;
    }

    /**
     * Replaces each solution's matches with those found after bombs go off and cascades
     * resolve. s.grid itself is not changed.
     */
    private ArrayList<Solution> resolveAll(ArrayList<Solution> rawSolutions) {
        // applyCascades overwrites pi.matches but leaves pi.weight as evaluateSolution set it.
        // rescoreAll must therefore run after this for the weights to describe the new matches.
        for (Solution pi : rawSolutions) {
            applyCascades(pi, getWeights());
        }
        return rawSolutions;
    }

    /**
     * Scores with scoreMatches and onlyForTriples true, which has no unexploded-bomb penalty, then
     * sorts heaviest first, with shorter paths first on ties. dedupeSolutions relies on this order
     * to keep the best of each duplicate set.
     */
    private ArrayList<Solution> rescoreAll(ArrayList<Solution> rawSolutions) {
        for (Solution pi : rawSolutions) {
            pi.weight = scoreMatches(pi.matches, getWeights(), true);
        }
        Collections.sort(rawSolutions, scoreSizeComparator);
        return rawSolutions;
    }

    //properties
    private int rows = 5;
    /**
     * rows and cols are read by every instance method. parseGrid resets them from the symbol count
     * of a 20, 30 or 42 letter board.
     */
    private int cols = 6;
    /**
     * Each cell above three adds this fraction, so a five-cell match gets 1 + 2 * 0.25 = 1.5 times
     * its base weight.
     */
    private double sizeBonus = 0.25;
    /**
     * Each match after the first adds this fraction to the total, so four matches multiply it by 1
     * + 3 * 0.25 = 1.75.
     */
    private double comboBonus = 0.25;
    /**
     * Each enhanced cell in a match adds 1%, so two enhanced cells give a factor of 1.02.
     */
    private double enhancedBonus = 0.010;
    /**
     * Number of beam steps, which bounds the path length; the constructor sets 16.
     */
    private int length;
    /**
     * Field initialisers run in order, so rows and cols are already 5 and 6 here: 5 * 6 * 16 =
     * 480. setDepth replaces this with rows * cols * 2^(depth + 4), which is 960 at depth 1.
     */
    private int beamWidth = rows * cols * 16;
    private int depth = 1;
    /**
     * When positive, expansion stops a path once it has this many matches. The constructor sets
     * -1, which turns the limit off.
     */
    private int maxCount;
    private int maxColour = 9; //0 - 9
    /**
     * Maps a colour code to an array of 11 doubles. The scorers read index 0 as the base value, 1
     * and 6 as exponents of 1.5, and 2 to 5 as shape bonuses. Set by initTables, replaced by
     * loadWeights or setWeights, and changed in place by the boost methods and applyRule.
     */
    private SparseArray<double[]> weights;

    /**
     * Instance copy of the name-to-code table, read by lookupCode and so by parseGrid; pieceCodes
     * serves the static parser.
     */
    private HashMap<String, Integer> codeByName;
    /**
     * Code-to-letter table for boardToString, which builds the board text that solveRemote sends.
     */
    private SparseArray<String> symbolNames;
    /**
     * All three comparators are built in the constructor.
     */
    private Comparator<Solution> scoreComparator;
    private Comparator<Solution> scoreSizeComparator;
    private Comparator<int[]> placementComparator;

    /**
     * false gives a move stride of 2, so only directions 0, 2, 4 and 6 (no diagonals) are tried;
     * true gives stride 1 and all eight directions.
     */
    private boolean wideSearch;
    /**
     * When true, dedupeSolutions treats solutions as duplicates by their match lists alone,
     * whatever cell they start from.
     */
    private boolean strictComparison = true;

    //multipliers & other bonus
    private int bonusRule = -1; //-1 : no bonus
    /**
     * Multiplier ids handed to MultiplierUtil; each one contributes a factor per colour to the
     * score.
     */
    private int[] multipliers;
    /**
     * Minimum group size that findCascade passes to findMatches. The constructor and
     * setMultipliers set it to 3.
     */
    private int penalty;
    /**
     * Grid of codes parsed by parseGrid, or null when unset. Cells with code 0 or 2 may be
     * entered, code 0 cells can be start cells, and cells with code 2 or 3 become dead tiles (-3)
     * before seeding.
     */
    private int[][] lockedGrid = null;
    /**
     * Routes each beam step through the ForkJoinPool; this applies only on API 21 or later.
     */
    private boolean parallel = false;
    /**
     * When true, solve uses solveWithStart (one beam per start colour) instead of solveFromGrid.
     */
    private boolean multiStart = true;


    /**
     * Set while a solve runs; solve and solveRemote return null instead of starting a second one.
     */
    private boolean running = false;
    /**
     * Checked at every beam step. Once set, stepSolve returns an empty list and solveWithStart
     * discards its results.
     */
    private boolean cancelled = false;

    private RemoteSolverTask remoteTask;
    /**
     * Receives message codes 100 (progress: step, total), 101 (elapsed milliseconds), 102 (error
     * text), 10000 (string id) and 10001 (string id, error code). dispatchMessage runs the handler
     * on the calling thread.
     */
    private Handler handler;
    /**
     * Null below API 21, where the pooled path is never taken.
     */
    private ForkJoinPool pool;

    public PadSolver(Handler incomingHandler) {
        // initTables must run before anything reads weights or the name tables.
        // setMaxCount(0xFFFFFFFF) stores -1, which turns the match-count limit off.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            pool = new ForkJoinPool();
        } else {
            pool = null;
        }
        handler = incomingHandler;
        multipliers = new int[0];
        penalty = 3;
        initTables();
        setLength(0x10);
        setWideSearch(false);
        setMaxCount(0xFFFFFFFF);

        scoreComparator = new Comparator<Solution>() {
            @Override
            public int compare(Solution s1, Solution s2) {
                // Returns 1 when s2 is heavier, so sorting puts the highest weight first.
                if (s2.weight > s1.weight) {
                    return 0x1;
                } else if (s2.weight < s1.weight) {
                    return 0xFFFFFFFF;
                } else {
                    return 0x0;
                }
            }
        };

        scoreSizeComparator = new Comparator<Solution>() {
            @Override
            public int compare(Solution s1, Solution s2) {
                if (s2.weight > s1.weight) {
                    return 0x1;
                } else if (s2.weight < s1.weight) {
                    return 0xFFFFFFFF;
                } else {
                    // On equal weights the shorter path comes first, so a shorter path with the
                    // same score survives deduplication.
                    return s1.path.size() - s2.path.size();
                }
            }
        };

        placementComparator = new Comparator<int[]>() {
            @Override
            public int compare(int[] s1, int[] s2) {
                // Ascending colour, then ascending size; used only by sameMatches to put both
                // lists in one order.
                if (s1[0] > s2[0]) {
                    return 0x1;
                } else if (s1[0] < s2[0]) {
                    return 0xFFFFFFFF;
                } else {
                    return s1[1] - s2[1];
                }
            }
        };

        remoteTask = null;
    }

    public MatchSummary findCascade(int[][] grid, int cascadePass) {
        // Uses penalty as the minimum group size, so raising it makes every resolution ignore
        // smaller groups.
        return findMatchesWith(grid, cascadePass, penalty);
    }

    public MatchSummary findMatchesWith(int[][] grid, int cascadePass, int minCount) {
        return findMatches(grid, cascadePass, minCount, rows, cols);
    }

    public void cancelSolve() {
        // cancelled is read at the next beam step. cancel(true) also interrupts the remote task,
        // whose get() in solveRemote then throws a CancellationException that is caught there.
        cancelled = true;
        AsyncTask task = remoteTask;
        if (task != null && !task.isCancelled()) {
            remoteTask.cancel(true);
        }
    }

    public int[][] parseGrid(String boardStr) {
        // Parses like parseBoard but through codeByName, and the board size follows the symbol
        // count: 30 symbols set 5x6, 42 set 6x7, 20 set 4x5, and any other count keeps the current
        // size. Because rows and cols change here, every later instance method sees the new size.
        SortedSet<Integer> enhancedAt = new TreeSet<>();
        if (boardStr.contains("e")) {
            String[] parts = boardStr.substring(0, boardStr.lastIndexOf("e")).split("e");
            for (String part : parts) {
                enhancedAt.add(enhancedAt.isEmpty() ? part.length() : (enhancedAt.last() + part.length()));
            }
        }
        char[] symbols = boardStr.replace("e", "").toCharArray();
        int len = symbols.length;
        if (len == 30 && (rows != 5 || cols != 6)) {
            setRows(5);
            setCols(6);
        } else if (len == 42 && (rows != 6 || cols != 7)) {
            setRows(6);
            setCols(7);
        } else if (len == 20 && (rows != 4 || cols != 5)) {
            setRows(4);
            setCols(5);
        }
        int[][] grid = newEmptyGrid();
        // Uses cols after any resize above. More symbols than rows * cols throw
        // ArrayIndexOutOfBoundsException, and fewer leave -2 in the remaining cells.
        for (int i = 0; i < symbols.length; i++) {
            grid[(int) Math.floor(i / cols)][i % cols] =
                    lookupCode(enhancedAt.contains(i + 1) ? (symbols[i] + "e") : ("" + symbols[i]));
        }
        return grid;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getLength() {
        return length;
    }

    public int lookupCode(String letter) {
        // Unknown names give 6, the same as symbolCode.
        return codeByName.containsKey(letter) ? codeByName.get(letter) : 6;
    }

    public int getPenalty() {
        return penalty;
    }

    public SparseArray<double[]> getWeights() {
        // Returns the live table, not a copy, so changes made through it affect later scoring.
        return weights;
    }

    //Applies cascades
    public int[][] applyCascades(Solution s, SparseArray<double[]> weights) {
        // Bombs outside a run clear their row and column before the first drop, then cascades
        // resolve as in evaluateSolution. markSpecial works on a copy, so s.grid stays as is, and
        // s.matches is replaced.
        ArrayList<int[]> allMatches = new ArrayList<>();
        // markSpecial returns a new board with the lines of unexploded bombs set to -1. Those
        // cleared cells are not recorded as matches.
        int[][] grid = markSpecial(s.grid);
        grid = dropTiles(grid);
        // The unexploded count from this pass is not used here.
        MatchSummary matchSummary = findCascade(grid, 0);

        while (matchSummary.matches.size() != 0) {
            grid = clearUnmarked(grid, matchSummary.board);
            grid = dropTiles(grid);
            allMatches.addAll(matchSummary.matches);
            matchSummary = findCascade(grid, 1);
        }
        s.matches = allMatches;
        return grid;
    }

    //Gravity
    public int[][] dropTiles(int[][] grid) {
        // Same compaction as applyGravity, sized by the rows and cols fields.
        for (int col = 0; col < cols; col++) {
            int write = rows - 0x1;
            for (int row = rows - 0x1; row >= 0; row--) {
                if (grid[row][col] != -1) {
                    grid[write][col] = grid[row][col];
                    write--;
                }
            }
            while (write >= 0) {
                grid[write][col] = 0xFFFFFFFF;
                write--;
            }
        }
        return grid;
    }

    //Evaluate the utility of a static solution
    public int[][] evaluateSolution(Solution s, SparseArray<double[]> weights) {
        // Works on a copy, so s.grid keeps the board as the moves left it and further moves can be
        // added to it.
        int[][] grid = copyOfBoard(s.grid);
        ArrayList<int[]> allMatches = new ArrayList<>();
        MatchSummary matchSummary = findCascade(grid, 0x0);
        // Bombs are counted only before the first clear, so a bomb that falls into a run later
        // does not lower the count.
        int numUnexploded = matchSummary.getUnexplodedBombs();
        while (matchSummary.matches.size() != 0) {
            grid = clearUnmarked(grid, matchSummary.board);
            grid = dropTiles(grid);
            allMatches.addAll(matchSummary.matches);
            matchSummary = findCascade(grid, 0x1);
        }
        // Sets both weight and matches on s; expandBeam sorts on this weight.
        s.weight = scoreSolution(allMatches, numUnexploded, weights);
        s.matches = allMatches;
        return grid; //Board after resolution
    }

    //Clears the row and column of every bomb that is not part of a match
    public int[][] markSpecial(int[][] grid) {
        // Works on a copy, so grid itself is only read.
        int[][] markedBoard = copyOfBoard(grid);
        int[][] specialGrid = newEmptyGrid();
        int[][] bombGrid = newEmptyGrid();
        for (int row = 0; row < rows; row++) {
            int base = -1;
            int base2 = -1;
            for (int col = 0; col < cols; col++) {
                // base and base2 hold raw codes here and are reduced with % 128 at each test. At
                // column 0 both are -1, so the cell must also be -1 to pass, and it then fails the
                // colour test.
                if (base % 128 == base2 % 128) {
                    if (grid[row][col] % 128 == base2 % 128) {
                        if (grid[row][col] % 128 > -1) {
                            specialGrid[row][col] = grid[row][col];
                            specialGrid[row][col - 1] = grid[row][col];
                            specialGrid[row][col - 2] = grid[row][col];
                            // bombGrid ends up holding the colour 9 cells that sit in a run of
                            // three, the same set as bombs in findMatches.
                            if (grid[row][col] % 128 == 9) {
                                bombGrid[row][col] = grid[row][col];
                                bombGrid[row][col - 1] = grid[row][col];
                                bombGrid[row][col - 2] = grid[row][col];
                            }
                        }
                    }
                }
                base = base2;
                base2 = grid[row][col];
            }
        }
        for (int col = 0; col < cols; col++) {
            int base = -1;
            int base2 = -1;
            for (int row = 0; row < rows; row++) {
                if (base % 128 == base2 % 128) {
                    if (grid[row][col] % 128 == base2 % 128) {
                        if (grid[row][col] % 128 > -1) {
                            specialGrid[row][col] = grid[row][col];
                            specialGrid[row - 1][col] = grid[row][col];
                            specialGrid[row - 2][col] = grid[row][col];
                            if (grid[row][col] % 128 == 9) {
                                bombGrid[row][col] = grid[row][col];
                                bombGrid[row - 1][col] = grid[row][col];
                                bombGrid[row - 2][col] = grid[row][col];
                            }
                        }
                    }
                }
                base = base2;
                base2 = grid[row][col];
            }
        }
        //Now find unexploded bombs and evaluate them
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // A colour 9 cell outside every run sets its whole column and whole row to -1,
                // itself included, except cells of bomb runs. On a 5x6 board a bomb at (2, 3)
                // clears 5 + 6 - 1 = 10 cells. The test reads grid, not markedBoard, so a second
                // bomb in a cleared line still clears its own lines.
                if (grid[row][col] % 128 == 9) {
                    if (bombGrid[row][col] % 128 != 9) {
                        //Bomb has not been exploded, clear its row and column
                        for (int lr = 0; lr < rows; lr++) {
                            if (bombGrid[lr][col] % 128 != 9) {
                                markedBoard[lr][col] = -1;
                            }
                        }
                        for (int lc = 0; lc < cols; lc++) {
                            if (bombGrid[row][lc] % 128 != 9) {
                                markedBoard[row][lc] = -1;
                            }
                        }
                    }
                }
            }
        }
        return markedBoard;
    }

    //Moves a position one step in the given direction, in place
    public int[] moveBy(int[] pos, int direction) {
        // Direction 0 is right, and the numbers turn clockwise with rows growing downward: 2 is
        // down, 4 left, 6 up, and odd values are the diagonals between them. pos is changed in
        // place and returned; other values leave it as it is. The reverse of d is (d + 4) % 8.
        switch (direction) {
            case 0x0:
                pos[1]++;
                break;
            case 0x1:
                pos[0]++; pos[1]++;
                break;
            case 0x2:
                pos[0]++;
                break;
            case 0x3:
                pos[0]++; pos[1]--;
                break;
            case 0x4:
                pos[1]--;
                break;
            case 0x5:
                pos[0]--; pos[1]--;
                break;
            case 0x6:
                pos[0]--;
                break;
            case 0x7:
                pos[0]--; pos[1]++;
                break;
        }
        return pos;
    }

    public int[][] clearUnmarked(int[][] grid, int[][] markedGrid) {
        // Same as clearMatched but sized by the rows and cols fields; markedGrid must be a
        // findMatches board for this grid.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (markedGrid[r][c] != -2) {
                    grid[r][c] = -1;
                }
            }
        }
        return grid;
    }

    //Swaps two tiles within a board at two positions
    public int[] swapCursor(int[][] grid, int[] cursor, int move) {
        // The old position is copied before moveBy changes cursor in place, so the tile under the
        // cursor travels with it, one swap per step. There is no bounds check here: a move off the
        // grid throws ArrayIndexOutOfBoundsException, which the start-message replay in the
        // solvers catches.
        int[] oldPos = copyPos(cursor);
        moveBy(cursor, move);
        int tmp = grid[oldPos[0]][oldPos[1]];
        grid[oldPos[0]][oldPos[1]] = grid[cursor[0]][cursor[1]];
        grid[cursor[0]][cursor[1]] = tmp;
        return cursor;
    }

    public void addMove(Solution pi, int move) {
        // Changes pi in place. expandBeam and SolveTask clone the parent first so that sibling
        // moves start from the same board.
        pi.cursor = swapCursor(pi.grid, pi.cursor, move);
        pi.path.add(move);
    }

    public void initTables() {
        //Symbol names
        symbolNames = new SparseArray<>();
        symbolNames.put(0x0, "R");
        symbolNames.put(0x1, "B");
        symbolNames.put(0x2, "G");
        symbolNames.put(0x3, "L");
        symbolNames.put(0x4, "D");
        symbolNames.put(0x5, "H");
        symbolNames.put(0x6, "J");
        symbolNames.put(0x7, "P");
        symbolNames.put(0x8, "M");
        symbolNames.put(0x9, "O");
        symbolNames.put(-1, "x"); //No colour
        symbolNames.put(-2, null); //Marked by pattern recognition for removal
        symbolNames.put(-3, "z"); //Dead tile

        //Same as above but with enhancements (128 added to their main colours)
        symbolNames.put(0x80, "Re");
        symbolNames.put(0x81, "Be");
        symbolNames.put(0x82, "Ge");
        symbolNames.put(0x83, "Le");
        symbolNames.put(0x84, "De");
        symbolNames.put(0x85, "He");
        symbolNames.put(0x86, "Je");
        symbolNames.put(0x87, "Pe");
        symbolNames.put(0x88, "Me");
        symbolNames.put(0x89, "Oe");

        //Name to code
        codeByName = new HashMap<>();
        codeByName.put("R", 0x0);
        codeByName.put("B", 0x1);
        codeByName.put("G", 0x2);
        codeByName.put("L", 0x3);
        codeByName.put("D", 0x4);
        codeByName.put("H", 0x5);
        codeByName.put("J", 0x6);
        codeByName.put("P", 0x7);
        codeByName.put("M", 0x8);
        codeByName.put("O", 0x9);
        codeByName.put("x", -1); //No colour
        codeByName.put("z", -3); //Dead tiles

        codeByName.put("Re", 0x80);
        codeByName.put("Be", 0x81);
        codeByName.put("Ge", 0x82);
        codeByName.put("Le", 0x83);
        codeByName.put("De", 0x84);
        codeByName.put("He", 0x85);
        codeByName.put("Je", 0x86);
        codeByName.put("Pe", 0x87);
        codeByName.put("Me", 0x88);
        codeByName.put("Oe", 0x89);
        codeByName.put("xe", -1); //No colour


        //Weight table by colour
        //First value : base piece value
        //Second value : exponent used when a match has size four
        //Third to sixth values : shape bonuses
        //Seventh value : exponent used for shape kind 7
        weights = new SparseArray<>();

        weights.put(0x0, new double[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        weights.put(0x1, new double[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        weights.put(0x2, new double[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        weights.put(0x3, new double[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        weights.put(0x4, new double[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        weights.put(0x5, new double[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        weights.put(0x6, new double[]{0.1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        weights.put(0x7, new double[]{0.1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        weights.put(0x8, new double[]{0.1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // With these defaults only colour 9 gets exponents and shape bonuses; a four-cell colour 9
        // match is multiplied by 1.5^1.1, about 1.56.
        weights.put(0x9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
    }

    public boolean isWideSearch() {
        return wideSearch;
    }

    public boolean isAllowed(int[] pos) {
        // A null lockedGrid allows every cell; otherwise only cells whose lock code is 0 or 2 may
        // be entered.
        return lockedGrid == null || lockedGrid[pos[0]][pos[1]] == 0 || lockedGrid[pos[0]][pos[1]] == 2;
    }

    public void logWeights() {
        // Prints colours 0 to 7 only and expects 11 values for each.
        for (int i=0; i<8; i++) {
            String str = "weights "+i+" : [ ";
            for (int j=0; j<11; j++) {
                str += weights.get(i)[j]+" ";
            }
            PadUtils.logDebug(str+"]");
        }
    }


    public void boostSlot6(int[] colours) {
        //add a flat bonus
        for (int colour : colours) {
            weights.get(colour)[6] += 2;
        }
    }

    public void boostSlot2(int[] colours) {
        //add a flat bonus
        for (int colour : colours) {
            weights.get(colour)[2] += 12;
        }
    }

    public void boostSlot5(int[] colours) {
        //add a flat bonus
        for (int colour : colours) {
            weights.get(colour)[5] += 150;
        }
    }

    public void boostSlot1(int[] colours) {
        //add a flat bonus
        for (int colour : colours) {
            weights.get(colour)[1] += 2;
        }
    }

    public void disableWeight(int[] colours) {
        // A base of -100 makes every match of these colours lower the score instead of raising it.
        for (int colour : colours) {
            weights.get(colour)[0] = -100;
        }
    }

    public int[] stepFrom(int[] a, int dir) {
        int[] pos;
        // Uses the same offsets as moveBy but returns a new array and leaves a unchanged; an
        // unknown direction returns a copy of a.
        switch (dir) {
            case 0: pos = new int[] { a[0], a[1]+1 };
                break;
            case 1: pos = new int[] {a[0]+1, a[1]+1};
                break;
            case 2: pos = new int[] {a[0]+1, a[1]};
                break;
            case 3: pos = new int[] {a[0]+1, a[1]-1};
                break;
            case 4: pos = new int[] {a[0], a[1]-1};
                break;
            case 5: pos = new int[] {a[0]-1, a[1]-1};
                break;
            case 6: pos = new int[] {a[0]-1, a[1]};
                break;
            case 7: pos = new int[] {a[0]-1, a[1]+1};
                break;
            default: pos = new int[] {a[0], a[1]};
        }
        return pos;
    }

    public String boardToString(int[][] b) {
        // Row-major, one entry per cell, with enhanced codes written as the letter plus "e". It is
        // the inverse of parseGrid for codes in symbolNames.
        String str = "";
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                str += symbolNames.get(b[r][c]);
            }
        }
        return str;
    }

    public void reset() {
        // Creates a fresh pool, cancels any solve and clears running so a new solve can start.
        // cancelled stays set until the next solve clears it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            pool = new ForkJoinPool();
        } else {
            pool = null;
        }
        cancelSolve();
        running = false;
        remoteTask = null;
    }

    public boolean canMove(int[] pos, int dir) {
        // Bounds check for the same offsets as moveBy; for example, direction 1 (down-right) needs
        // room both below and to the right. Unknown directions are refused.
        switch (dir) {
            case 0: return pos[1] < cols-1;
            case 1: return pos[0] < rows - 1 && pos[1]<cols-1;
            case 2: return pos[0]<rows-1;
            case 3: return pos[0]<rows-1 && pos[1] > 0;
            case 4: return pos[1] > 0;
            case 5: return pos[0] > 0 && pos[1] > 0;
            case 6: return pos[0] > 0;
            case 7: return pos[0] > 0 && pos[1]<cols-1;
            default: return false;
        }
    }

    public boolean canAddMove(Solution pi, int dir) {
        // Refuses to undo the last step: after move 2 (down), direction 6 is rejected because (6 +
        // 4) % 8 = 2. The target cell must also pass isAllowed.
        if (pi.path.size()>0 && pi.path.get(pi.path.size()-1) == (dir+4)%8) {
            return false;
        }
        return canMove(pi.cursor, dir) && isAllowed(stepFrom(pi.cursor, dir));
    }

    public void setLockedGrid(String blockedPieceGrid) {
        // A null string, or one whose length is not rows * cols, clears the lock;
        // setLockedGrid("") is how the solvers drop it.
        if (blockedPieceGrid == null || blockedPieceGrid.length() != (rows*cols)) {
            lockedGrid = null;
        }
        else {
            lockedGrid = parseGrid(blockedPieceGrid);
        }
    }

    //Returns the weight of a list of matches
    public double scoreMatches(ArrayList<int[]> matches, SparseArray<double[]> weights, boolean onlyForTriples) {
        // Per match: base times (1 + (size - 3) * sizeBonus) times (1 + enhanced * enhancedBonus),
        // then times 1.5^slot1 for four cells or 1.5^slot6 for other kind 7 matches. A five-cell
        // match with base 1 and two enhanced cells gives 1.5 * 1.02 = 1.53. Weights and shape
        // bonuses are summed per colour, and each colour then counts as sum * (1 + bonus * 0.1) *
        // multiplier.
        double[] multiplier;
        // Only colours below numTotalColours enter the total: 0 to 4, or 0 to 5 when a bonus rule
        // is set. Matches of higher colours add nothing here but still raise the combo factor.
        int numTotalColours = 5;
        if (bonusRule > -1) {
            // Factors are always requested with onlyForTriples false; this method's own flag only
            // decides below whether they are squared.
            multiplier = computeMultipliersMax(matches, false);
            numTotalColours = 6;
        }
        else {
            multiplier = computeMultipliers(matches, false);
        }

        double[] colourWeights = {0,0,0,0,0,0,0,0,0,0};
        double[] bonusWeights = {0,0,0,0,0,0,0,0,0,0};
        int numMatches = matches.size(), numKind4Bonuses = 0x0;
        for (int i = 0; i < numMatches; i++) {
            int[] match = matches.get(i);
            double[] wts = weights.get(match[0]);

            double weight = wts[0];
            weight *= 1 + ((match[1] - 3) * sizeBonus);
            weight *= 1 + (match[3] * enhancedBonus);

            if (match[1] == 4) {
                weight *= Math.pow(1.5, wts[1]);
            }
            else {
                if (match[2] == 7) {
                    weight *= Math.pow(1.5, wts[6]);
                }
            }

            colourWeights[match[0]] += weight;

            //shape bonuses
            if (match[2] == 0x1) {
                bonusWeights[match[0]] += wts[2];
            } else {
                if (match[2] == 0x2) {
                    bonusWeights[match[0]] += wts[3];
                } else {
                    // Only the first kind 4 match across all colours earns the slot 4 bonus.
                    if (match[2] == 0x4 && numKind4Bonuses == 0x0) {
                        //only counted once
                        bonusWeights[match[0]] += wts[4];
                        numKind4Bonuses = 0x1;
                    } else {
                        if (match[2] == 0x6) {
                            bonusWeights[match[0]] += wts[5];
                        }
                    }
                }
            }
        }
        double result = 0;

        // With exactly one multiplier and onlyForTriples set, each colour's factor is squared, so
        // a factor of 2 counts as 4.
        if (onlyForTriples && multipliers.length==1) {
            for (int i = 0; i < numTotalColours; i++) {
                result += colourWeights[i] * (1 + bonusWeights[i] * 0.1) * multiplier[i]*multiplier[i];
            }
        }

        else {
            for (int i = 0; i < numTotalColours; i++) {
                result += colourWeights[i] * (1 + bonusWeights[i] * 0.1) * multiplier[i];
            }
        }

        //Number of tuples
        result *= 1 + ((numMatches - 1) * comboBonus);

        // With no matches the sums are 0, so the combo factor of 0.75 still gives 0.
        return result;
    }

    public void setPenalty(int penaltyVal) {
        this.penalty = penaltyVal;
    }

    //Evaluate the weight of a complete set of matches
    public double scoreSolution(ArrayList<int[]> matches, int numBombsUnexploded, SparseArray<double[]> weights) {
        // Uses the same per-match weight as scoreMatches, but all ten colours count, multipliers
        // are never squared, kind 3 adds 0.75 of slot 2, every kind 4 adds slot 4, and kind 5 adds
        // 0.3 of slot 4. Two plain three-cell matches of a base 1 colour, with no bonus and unit
        // multipliers, give 2 * 1.25 = 2.5, minus 100 for each unexploded bomb.
        double[] multiplier = (bonusRule > -1) ? computeMultipliersMax(matches, true) : computeMultipliers(matches, true);
        double[] colourWeights = {0,0,0,0,0,0,0,0,0,0};
        double[] bonusWeights = {0,0,0,0,0,0,0,0,0,0};
        int numMatches = matches.size();
        for (int i = 0; i < numMatches; i++) {
            int[] match = matches.get(i);
            double wts[] = weights.get(match[0]);
            double weight = wts[0];
            weight *= 1 + ((match[1] - 3) * sizeBonus);
            weight *= 1 + (match[3] * enhancedBonus);

            if (match[1] == 4) {
                weight *= Math.pow(1.5, wts[1]);
            }
            else {
                if (match[2] == 7) {
                    weight *= Math.pow(1.5, wts[6]);
                }
            }
            colourWeights[match[0]] += weight;
            //shape bonuses
            if (match[2] == 0x1) {
                bonusWeights[match[0]] += wts[2];
            } else {
                if (match[2] == 0x2) {
                    bonusWeights[match[0]] += wts[3];
                } else {
                    if (match[2] == 0x3) {
                        bonusWeights[match[0]] += 0.75 * wts[2];
                    } else {
                        if (match[2] == 0x4) {
                            bonusWeights[match[0]] += wts[4];
                        } else if (match[2] == 0x5) {
                            bonusWeights[match[0]] += 0.3 * wts[4];
                        }else {
                            if (match[2] == 0x6) {
                                bonusWeights[match[0]] += wts[5];
                            }
                        }
                    }
                }
            }
        }
        double result = 0;
        for (int i = 0; i < 10; i++) {
            result += colourWeights[i] * (1 + bonusWeights[i] * 0.1) * multiplier[i];
        }

        result *= 1 + ((numMatches - 1) * comboBonus);
        result -= 100 * numBombsUnexploded;
        return result;
    }

    public void setMultipliers(int[] multiArray) {
        // penalty returns to 3 before each id is applied through MultiplierUtil.applyMultiplier,
        // which receives this solver. An empty array only logs and empties the list.
        setPenalty(0x3); //reset penalty when adding or deleting a multiplier
        if (multiArray.length>0) {
            for (int m: multiArray) {
                PadUtils.logDebug("Setting multiplier "+m);
            }
        }
        else {
            PadUtils.logDebug("Deleting multiplier");
        }
        multipliers = PadUtils.copyIntArray(multiArray);
        for (int m : multipliers) {
            MultiplierUtil.applyMultiplier(m, this);
        }
    }

    //get multiplier values
    public double[] computeMultipliers(ArrayList<int[]> matches, boolean onlyForTriples) {
        // Per-colour product of every multiplier's factors; with no multipliers all ten factors
        // are 1. multiplierFactors must return at least ten values.
        double[] mults = {1,1,1,1,1,1,1,1,1,1};
        for (int m : multipliers) {
            double[] multList = MultiplierUtil.multiplierFactors(m, matches, rows*cols, onlyForTriples);
            for (int i=0; i<10; i++) {
                mults[i]*=multList[i];
            }
        }
        return mults;
    }

    public void setWideSearch(boolean b) {
        wideSearch = b;
    }

    //Same as computeMultipliers, with colour 5 also scaled by the largest factor
    public double[] computeMultipliersMax(ArrayList<int[]> matches, boolean onlyForTriples) {
        // Also tracks the largest factor any multiplier gives any colour, starting from 1, and
        // multiplies colour 5 by it once more. If one multiplier gives colour 0 a factor of 3 and
        // colour 5 a factor of 1, colour 5 ends at 3.
        double[] mults = {1,1,1,1,1,1,1,1,1,1};
        double bonusMult = 1;
        for (int m : multipliers) {
            double[] multList = MultiplierUtil.multiplierFactors(m, matches, rows*cols, onlyForTriples);
            for (int i=0; i<10; i++) {
                mults[i]*=multList[i];
                if (multList[i] > bonusMult) {
                    bonusMult = multList[i];
                }
            }
        }
        mults[5]*=bonusMult;
        return mults;
    }

    public void setDepth(int d) {
        // Depth is capped at 8, and beamWidth becomes rows * cols * 2^(d + 4): on a 5x6 board that
        // is 960 at depth 1 and 122880 at depth 8. solveWithPurchase compares the tier size to the
        // same 2^(depth + 4).
        if (d > 8) {d = 8;}
        this.depth = d;
        beamWidth = (int)((rows*cols)*Math.pow(2, d+3+1));
    }

    public int[][] copyOfBoard(int[][] b) {
        // Uses the current rows and cols, so a grid of another size is cut short or throws.
        return copyGrid(b, rows, cols);
    }

    public void setMaxCount(int maxCountN) {
        this.maxCount = maxCountN;
    }

    public void setLength(int lengthN) {
        this.length = lengthN;
    }

    //Copies a position
    public int[] copyPos(int[] pos) {
        return new int[]{pos[0], pos[1]};
    }

    public void setPenaltyLimit(int penaltyVal) {
        this.penalty = penaltyVal;
    }

    public Solution cloneSolution(Solution pi) {
        return pi.clone();
    }

    public void setParallel(boolean para) {
        this.parallel = para;
    }

    public Solution spawnSolution(Solution pi, int row, int col, int[] initPos) {
        // The clone gets a new cursor array. Without initPos, initCursor is a second new array
        // with the same values, so moves on cursor never change the initCursor that
        // dedupeSolutions compares. A given initPos is stored as passed.
        int[] startCursor = initPos == null ? new int[]{row, col} : initPos;
        Solution ret = pi.clone();
        ret.cursor = new int[]{ row, col };
        ret.initCursor = startCursor;
        return ret;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public void applyRule(int rule) {
        // Rules 0 to 6 store bonusRule and raise colour 5's base to 4 * base + 1 (1 becomes 5, 0.3
        // becomes 2.2). Rules 1 to 6 then also set slot 2, 3, 4, 6, 1 or 5 respectively. Calling
        // it twice compounds the base (1, 5, 21). Any other value sets bonusRule to -1 and leaves
        // the weights alone. A set rule makes scoring use computeMultipliersMax.
        bonusRule = rule;
        switch (rule) {
            case 0:
                weights.get(5)[0] = (weights.get(5)[0]*4)+1;
                break;
            case 1:
                weights.get(5)[0] = (weights.get(5)[0]*4)+1;
                weights.get(5)[2] = 25;
                break;
            case 2:
                weights.get(5)[0] = (weights.get(5)[0]*4)+1;
                weights.get(5)[3] = 25;
                break;
            case 3:
                weights.get(5)[0] = (weights.get(5)[0]*4)+1;
                weights.get(5)[4] = 50;
                break;
            case 4:
                weights.get(5)[0] = (weights.get(5)[0]*4)+1;
                weights.get(5)[6] = 3;
                break;
            case 5:
                weights.get(5)[0] = (weights.get(5)[0]*4)+1;
                weights.get(5)[1] = 3;
                break;
            case 6:
                weights.get(5)[0] = (weights.get(5)[0]*4)+1;
                weights.get(5)[5] = 200;
                break;
            default:
                bonusRule = -1;
        }

    }

    public int[][] newEmptyGrid() {
        return newGrid(rows, cols);
    }

    public void loadWeights(int favouredColour) {
        //Weight table by colour
        //First value : base piece value
        //Second value : exponent used when a match has size four
        //Third to sixth values : shape bonuses
        //Seventh value : exponent used for shape kind 7
        weights = new SparseArray<>();
        PadUtils.logDebug("Weights : "+favouredColour);
        switch(favouredColour) {
            case 0x0 :
                weights.put(0x0, new double[]{1.00, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x1, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x2, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x3, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x4, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x5, new double[]{0.30, 0x0, 0.30, 0x0, 0.30, 0.30, 0x0, 0.30, 0x0, 0.30, 0.30});

                weights.put(0x6, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x7, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x8, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
                break;
            case 0x1 :
                weights.put(0x0, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x1, new double[]{1.00, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x2, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x3, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x4, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x5, new double[]{0.30, 0x0, 0.30, 0x0, 0.30, 0.30, 0x0, 0.30, 0x0, 0.30, 0.30});

                weights.put(0x6, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x7, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x8, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
                break;
            case 0x2 :
                weights.put(0x0, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x1, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x2, new double[]{1.00, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x3, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x4, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x5, new double[]{0.30, 0x0, 0.30, 0x0, 0.30, 0.30, 0x0, 0.30, 0x0, 0.30, 0.30});

                weights.put(0x6, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x7, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x8, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
                break;
            case 0x3 :
                weights.put(0x0, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x1, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x2, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x3, new double[]{1.00, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x4, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x5, new double[]{0.30, 0x0, 0.30, 0x0, 0.30, 0.30, 0x0, 0.30, 0x0, 0.30, 0.30});

                weights.put(0x6, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x7, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x8, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
                break;
            case 0x4 :
                weights.put(0x0, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x1, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x2, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x3, new double[]{0.25, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x4, new double[]{1.00, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x5, new double[]{0.30, 0x0, 0.30, 0x0, 0.30, 0.30, 0x0, 0.30, 0x0, 0.30, 0.30});

                weights.put(0x6, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x7, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x8, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
                break;
            case 0x5 :
                weights.put(0x0, new double[]{0.10, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x1, new double[]{0.10, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x2, new double[]{0.10, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x3, new double[]{0.10, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x4, new double[]{0.10, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x5, new double[]{0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});

                weights.put(0x6, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x7, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x8, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
                break;
            default :
                weights.put(0x0, new double[]{0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x1, new double[]{0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x2, new double[]{0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x3, new double[]{0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x4, new double[]{0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x5, new double[]{0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});

                weights.put(0x6, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x7, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x8, new double[]{0.1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                weights.put(0x9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
                break;
        }
    }

    public int[][] randomBoard() {
        // Only colours 0 to 5, drawn uniformly, so there are no enhanced, bomb, empty or dead
        // cells.
        int[][] board = new int[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                board[r][c] = (int)Math.floor(Math.random()*6);
            }
        }
        return board;
    }

    public void setWeights(SparseArray<double[]> weights) {
        // Stores the caller's table itself, so the boost methods and applyRule change it in place.
        this.weights = weights;
    }

    public void solveAndReport(String version) {
        // Times a full solveRemote on a random board, with local set and no sku or token, then
        // sends message 101 with the elapsed milliseconds in arg1.
        int[][] board = randomBoard();
        long startTime = System.currentTimeMillis();
        solveRemote(board, "", "", "", true, "", "", version);
        long endTime = System.currentTimeMillis();
        running = false;
        int timeDiff = (int)(endTime-startTime);
        handler.dispatchMessage(handler.obtainMessage(101, timeDiff, 0));
    }

    public ArrayList<Solution> dedupeSolutions(ArrayList<Solution> rawSolutions) {
        Solution pi;
        // Keeps the first of each set of equal solutions, so when the input is sorted heaviest
        // first, the best of each set survives. index is the 1-based rank among the kept
        // solutions. Each candidate is checked against all kept solutions, newest first.
        ArrayList<Solution> bestPaths = new ArrayList<>();
        int keptSol = 0;
        for (int i = 0; i < rawSolutions.size(); i++) {
            pi = rawSolutions.get(i);
            boolean unique = true;

            for (int j = bestPaths.size()-1; j >= 0; j--) {
                //Compare each solution with all other currently kept solutions
                Solution kept = bestPaths.get(j);
                // Without strictComparison, both the start cell and the unsorted match lists must
                // agree for two solutions to count as equal.
                if ((strictComparison || samePos(kept.initCursor,pi.initCursor)) && sameMatches(kept.matches, pi.matches)) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                keptSol++;
                pi.index = keptSol;
                bestPaths.add(pi);
            }
        }
        PadUtils.logDebug("Solution simplification : "+rawSolutions.size()+" => "+bestPaths.size());
        return bestPaths;
    }

    public void solveRandomReport() {
        int[][] b = randomBoard();
        long startTime = System.currentTimeMillis();
        solve(b, "", "", "");
        long endTime = System.currentTimeMillis();
        running = false;
        int timeDiff = (int)(endTime-startTime);
        handler.dispatchMessage(handler.obtainMessage(101, timeDiff, 0));
    }

    public ArrayList<Solution> solve(int[][] currBoard, String specifiedBoard, String startMessage, String blockedPieceGrid) {
        // Returns null without doing any work if a solve is already running. Otherwise it locks
        // the grid, runs the beam search, re-resolves with bombs, rescores, sorts and dedupes.
        // stepSolve sets running back to false when the search ends.
        logWeights();
        if (!running) {
            cancelled = false;
            running = true;
            ArrayList<Solution> bestPaths;
            setLockedGrid(blockedPieceGrid);
            if (multiStart) {
                bestPaths = solveWithStart(currBoard, specifiedBoard, startMessage);
            } else {
                bestPaths = solveFromGrid(currBoard, specifiedBoard, startMessage);
            }

            if (bestPaths != null) {
                return dedupeSolutions(rescoreAll(resolveAll(bestPaths)));
            }
        }
        return null;
    }

    /**
     * Compares colour and size only, not shape or enhanced count. With strictComparison both lists
     * are sorted in place, which reorders the solutions' own matches.
     */
    public boolean sameMatches(ArrayList<int[]> completeMatches, ArrayList<int[]> otherMatches) {
        boolean result = true;
        if (completeMatches.size() != otherMatches.size()) {
            return false;
        }
        if (strictComparison) {
            //Sort list before compare
            Collections.sort(completeMatches, placementComparator);
            Collections.sort(otherMatches, placementComparator);
        }

        // Without strictComparison the lists are compared in their existing order, so the same
        // matches found in a different order count as different.
        for (int i = 0; i < completeMatches.size(); i++) {
            int[] a = completeMatches.get(i);
            int[] b = otherMatches.get(i);
            if (a[0] != b[0] || a[1] != b[1]) {
                result = false;
                break;
            }
        }
        return result;
    }

    //Main methods

    public ArrayList<Solution> solveWithStart(int[][] currBoard, String specifiedBoard, String startMessage) {
        // With a valid startMessage, builds a single seed at its position and replays its moves.
        // Otherwise it builds one seed per start cell, grouped by the colour of the tile there.
        // Each group then gets its own beam search, and the results are merged and sorted.
        SparseArray<double[]> weights = getWeights();
        Solution pi = Solution.create(currBoard);
        ArrayList<Solution> bestPaths = new ArrayList<>(beamWidth);

        // sortedSolutions[color][nextIdx]
        SparseArray<ArrayList<Solution>> sortedSolutions = new SparseArray<>();
        int savedBeamSize = beamWidth;

        if (PositionCode.isValid(startMessage.trim(), rows, cols)) {
            PositionCode parser = PositionCode.parse(startMessage.trim());
            int i = parser.getPosition()[0];
            int j = parser.getPosition()[1];
            //Set start position
            Solution started = spawnSolution(pi, i, j, null);
            //Execute move list
            try {
                for (int x: parser.getDirections()) {
                    // A move that leaves the grid throws inside swapCursor, and the seed then
                    // restarts at the position with no moves.
                    addMove(started, x);
                }
            } catch (Exception e) {
                PadUtils.logException("PS6", "startWithStr problem", e);
                started = spawnSolution(pi, i, j, null);
            }

            evaluateSolution(started, weights);
            // The group key is the colour at the start cell before the moves, and this seed forms
            // the only group.
            int colour = currBoard[i][j]%128;
            if (sortedSolutions.get(colour) == null) {sortedSolutions.put(colour, new ArrayList<Solution>());}
            sortedSolutions.get(colour).add(started);
        }

        else {
            int[][] startGrid = null;
            // A specified board of rows * cols letters marks start cells where its code is 1. Any
            // other length leaves startGrid null, which means every cell may start.
            if (specifiedBoard.trim().length() == (rows*cols)) {
                startGrid = parseGrid(specifiedBoard.trim());
            }
            // Starts on locked cells are dropped, and if none remain, every cell with lock code 0
            // becomes a start. Cells with lock code 2 or 3 are set to -3 in the caller's
            // currBoard.
            if (lockedGrid != null) {
                if (lockedGrid.length == rows && lockedGrid[0].length == cols) {
                    boolean noAllowedStart = true;
                    if (startGrid != null) {
                        for (int i = 0; i < rows; i++) {
                            for (int j = 0; j < cols; j++) {
                                if (startGrid[i][j] == 1) {
                                    if (lockedGrid[i][j] == 0) {
                                        noAllowedStart = false;
                                    }
                                    else {
                                        //Start cell is locked: drop it
                                        startGrid[i][j] = 0;
                                    }
                                }
                            }
                        }
                    }
                    if (noAllowedStart) {
                        //Start from every unlocked cell
                        startGrid = newEmptyGrid();
                        for (int i = 0; i < rows; i++) {
                            for (int j = 0; j < cols; j++) {
                                startGrid[i][j] = (lockedGrid[i][j]==0) ? 1 : 0;
                            }
                        }
                    }
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            if (lockedGrid[i][j]==2 || lockedGrid[i][j]==3) {
                                currBoard[i][j] = -3;
                            }
                        }
                    }
                } else {
                    // A lock grid of another size is dropped, since an empty string never has
                    // length rows * cols on a non-empty board.
                    setLockedGrid("");
                }
            }
            // Gives the unmoved board its weight and matches, which every seed cloned from pi
            // starts with.
            evaluateSolution(pi, weights);

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (startGrid != null && startGrid.length >= i && startGrid[i].length >= j && startGrid[i][j] != 1) {
                        continue;
                    }
                    int colour = currBoard[i][j] % 128;
                    // Dead tiles cannot be picked up.
                    if (colour == -3) { continue; }
                    if (sortedSolutions.get(colour) == null) {sortedSolutions.put(colour, new ArrayList<Solution>());}
                    sortedSolutions.get(colour).add(spawnSolution(pi, i, j, null));
                }
            }
        }

        //Solve each colour group separately with half the beam width
        for (int i = 0, groupCount = sortedSolutions.size(); i < groupCount; i++) {
            ArrayList<Solution> group = sortedSolutions.valueAt(i);
            // beamWidth is a field read by expandBeam, so halving it here narrows every group's
            // search; it is restored after the loop.
            beamWidth = savedBeamSize / 2;
            // Progress for group i starts at length * i, so the handler sees one count across all
            // groups, out of length * groupCount.
            SolveState partState = new SolveState(0, group, getLength(), isWideSearch() ? 1 : 2);
            bestPaths.addAll((parallel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ? stepSolvePooled(partState, getLength() * i, getLength() * groupCount)
                    : stepSolve(partState, getLength() * i, getLength() * groupCount));
        }

        beamWidth = savedBeamSize;
        Collections.sort(bestPaths, scoreComparator);

        // Cancellation discards whatever the groups produced.
        if (cancelled) {
            return new ArrayList<Solution>();
        }

        return bestPaths;
    }

    public boolean samePos(int[] a, int[] b) {
        return a[0] == b[0] && a[1] == b[1];
    }


    public ArrayList<Solution> solveFromGrid(int[][] currBoard, String specifiedBoard, String startMessage) {
        // For each solution where to add a move from
        ArrayList<Solution> paths = new ArrayList<>(beamWidth * 8);
        SparseArray<double[]> weights = getWeights();
        Solution pi = Solution.create(currBoard);
        if (PositionCode.isValid(startMessage.trim(), rows, cols)) {
            PositionCode parser = PositionCode.parse(startMessage.trim());
            int i = parser.getPosition()[0];
            int j = parser.getPosition()[1];
            //Set start position
            Solution started = spawnSolution(pi, i, j, null);
            //Execute move list
            try {
                for (int x: parser.getDirections()) {
                    addMove(started, x);
                }
            } catch (Exception e) {
                System.err.println(e);
                started = spawnSolution(pi, i, j, null);
            }
            evaluateSolution(started, weights);
            paths.add(started);
        }

        else {
            int[][] startGrid = null;
            if (specifiedBoard.trim().length() == (rows*cols)) {
                startGrid = parseGrid(specifiedBoard.trim());
            }
            if (lockedGrid != null) { // Load locked grid
                if (lockedGrid.length == rows && lockedGrid[0].length == cols) {
                    boolean noAllowedStart = true;
                    if (startGrid != null) {
                        //Merge locked grid and specifiedBoard
                        for (int i = 0; i < rows; i++) {
                            for (int j = 0; j < cols; j++) {
                                if (startGrid[i][j] == 1) {
                                    if (lockedGrid[i][j] == 0) {
                                        noAllowedStart = false;
                                    }
                                    else {
                                        //Start cell is locked: drop it
                                        startGrid[i][j] = 0;
                                    }
                                }
                            }
                        }
                    }
                    if (noAllowedStart) {
                        //Start from every unlocked cell
                        startGrid = newEmptyGrid();
                        for (int i = 0; i < rows; i++) {
                            for (int j = 0; j < cols; j++) {
                                startGrid[i][j] = (lockedGrid[i][j]==0) ? 1 : 0;
                            }
                        }
                    }
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            if (lockedGrid[i][j]==2 || lockedGrid[i][j]==3) {
                                currBoard[i][j] = -3;
                            }
                        }
                    }
                } else {
                    setLockedGrid("");
                }
            }
            evaluateSolution(pi, weights);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Here a missing startGrid allows every cell that is not dead.
                    if ((startGrid == null || startGrid[i][j] == 1) && currBoard[i][j]%128 != -3) {
                        paths.add(spawnSolution(pi, i, j, null));
                    }
                }
            }
        }

        //Begin solution process
        SolveState currState = new SolveState(0, paths, getLength(), isWideSearch() ? 1 : 2);
        PadUtils.logDebug("Begin solving (using " + beamWidth + " solutions and a length of " + getLength() + ")");
        logWeights();
        return (parallel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? stepSolvePooled(currState, 0, currState.totalSteps)
                : stepSolve(currState, 0, currState.totalSteps);
    }

    public ArrayList<Solution> solveLocal(int[][] currBoard, String specifiedBoard, String startMessage, String blockedPieceGrid) {
        return solveRemote(currBoard, specifiedBoard, startMessage, blockedPieceGrid, true, "", "", "local");
    }

    public ArrayList<Solution> expandBeam(ArrayList<Solution> paths, int moveMod) {
        SparseArray<double[]> weights = getWeights();
        // For each path not yet complete, tries directions from 0 to 7 in steps of moveMod,
        // cloning, moving and evaluating each child. The parent is marked complete but stays in
        // the list, so shorter paths compete with their children and are never expanded twice.
        ArrayList<Solution> newSolutions = new ArrayList<Solution>(paths.size() * 0x2);
        for (Solution pi : paths) { // For each solution
            if (pi.complete) {
                continue;
            }
            for (int j = 0; j < 8; j += moveMod) { // Try each move
                // If we can do the move
                if (canAddMove(pi, j)) {
                    Solution ps = cloneSolution(pi);
                    addMove(ps, j);
                    evaluateSolution(ps, weights);
                    // With maxCount set, a child with exactly maxCount matches is kept but frozen,
                    // and one with more is dropped.
                    if (maxCount > 0 && ps.matches.size() >= maxCount) {
                        if (ps.matches.size() == maxCount) {
                            ps.complete = true;
                            newSolutions.add(ps);
                        }
                        continue;
                    }
                    newSolutions.add(ps);
                }
            }
            pi.complete = true;
        }
        paths.addAll(newSolutions);

        // Parents and children are sorted together and only the best beamWidth are kept. With 960
        // parents and stride 2, up to 960 + 3840 candidates are cut back to 960.
        Collections.sort(paths, scoreComparator);
        return new ArrayList<>(paths.subList(0, Math.min(paths.size(), beamWidth)));
    }

    /**
     * The purchase field is split on "@@@" and must give five parts. Part 3 is looked up in
     * OwnedSubscriptions.subscriptionSkus, and part 4 is passed on as the token. The tier size must be
     * at least 2^(depth+4): 32 at depth 1 and 4096 at depth 8. Every failure sends a 10000 message
     * with the string id and falls back to solve().
     */
    public ArrayList<Solution> solveWithPurchase(int[][] currBoard, String specifiedBoard, String startMessage, String blockedPieceGrid, JSONObject transaction) {
        if (transaction!=null && transaction.has("purchase")) {
            try {
                String[] purchaseDetails = transaction.getString("purchase").split("@@@");
                if (purchaseDetails.length==5) {
                    int maxlength = 0x0;
                    //Compute max size from product ID
                    //Reject transaction if the purchased size is below the current beam depth
                    for (int i=0; i<OwnedSubscriptions.subscriptionSkus.length; i++) {
                        if (OwnedSubscriptions.subscriptionSkus[i].equals(purchaseDetails[3])) {
                            maxlength = OwnedSubscriptions.tierSizes[i];
                            break;
                        }
                    }
                    // maxlength stays 0 when the sku is not listed. At depth 3 the tier must be at
                    // least 2^7 = 128.
                    if (maxlength>0x0 && maxlength >= Math.pow(2, this.depth+4)) {
                        // Only this branch runs with local false, passing the sku and token from
                        // the purchase.
                        return solveRemote(currBoard, specifiedBoard, startMessage, blockedPieceGrid, false, purchaseDetails[3], purchaseDetails[4], "local");
                    }
                    else {
                        handler.dispatchMessage(handler.obtainMessage(10000, R.string.solver_remote_error_specific_1, -1));
                    }
                }
                else {
                    PadUtils.logInfo("PS2", "Bad purchase parsing", transaction.toString());
                    handler.dispatchMessage(handler.obtainMessage(10000, R.string.solver_remote_error_specific_2, -1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                PadUtils.logInfo("PS3", "JSON exception", transaction.toString());
                handler.dispatchMessage(handler.obtainMessage(10000, R.string.solver_remote_error_specific_3, -1));
            }
        }
        else {
            PadUtils.logInfo("PS5", "JSON exception is null or do not have purchase");
            handler.dispatchMessage(handler.obtainMessage(10000, R.string.solver_remote_error_specific_4, -1));
        }
        return solve(currBoard, specifiedBoard, startMessage, blockedPieceGrid);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArrayList<Solution> expandPooled(ArrayList<Solution> paths, int moveMod) {
        // For each solution where to add a move from
        paths.addAll(pool.invoke(new SolveTask(paths, moveMod)));
        Collections.sort(paths, scoreComparator);
        return new ArrayList<>(paths.subList(0, Math.min(paths.size(), beamWidth)));
    }

    public ArrayList<Solution> solveRemote(int[][] currBoard, String specifiedBoard, String startMessage, String blockedPieceGrid, boolean local, String sku, String token, String version) {
        // Blocks on the task's get(), so the result comes back to the caller directly. A cancel
        // makes get() throw, which leaves resultPair null, but an empty list is returned because
        // cancelled is set. A null result, a negative first value or a null list each send an
        // error message and fall back to solve, which can start because running is already false.
        if (!running) {
            cancelled = false;
            running = true;
            try {
                // The listener relays only progress (message 100) and errors (message 102) to the
                // handler; the other two callbacks just log.
                RemoteSolverTask task = remoteTask = new RemoteSolverTask(local, new SolverListener() {
                    @Override
                    public void onSolutionsReady(Pair<Integer, ArrayList<Solution>> result) {
                        PadUtils.logDebug("END REMOTE SOLVER");
                    }

                    @Override
                    public void onCancelled() {
                        PadUtils.logDebug("BEGIN REMOTE SOLVER");
                    }

                    @Override
                    public void onProgress(int count, int max) {
                        handler.dispatchMessage(handler.obtainMessage(100, count, max));
                    }

                    @Override
                    public void onError(String errorStr) {
                        handler.dispatchMessage(handler.obtainMessage(102, errorStr));
                    }
                });
                Pair<Integer, ArrayList<Solution>> resultPair = null;
                try {
                    String length = getLength()+"";
                    String packet = boardToString(currBoard);
                    String solverWeights = MultiplierUtil.weightsToString(getWeights());
                    String multiplierStr = MultiplierUtil.multipliersToString(multipliers);
                    int bonusId = bonusRule;
                    // The task receives these by position: length, board text, weights,
                    // multipliers, depth, sku, token, max count, bonus rule, specified board,
                    // start message, lock grid and version.
                    String[] params = {length, packet, solverWeights, multiplierStr, this.depth+"", sku, token, this.getMaxCount()+"", bonusId+"", specifiedBoard, startMessage, blockedPieceGrid, version};
                    resultPair = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params).get();
                } catch (CancellationException e) {
                    PadUtils.logDebug("Cancelled !");
                }

                running = false;

                if (cancelled) {
                    return new ArrayList<Solution>();
                }
                if (resultPair==null) {
                    handler.dispatchMessage(handler.obtainMessage(10000, R.string.solver_null_error, -1));
                    return solve(currBoard, specifiedBoard, startMessage, blockedPieceGrid);
                }
                else if (resultPair.first<0) {
                    handler.dispatchMessage(handler.obtainMessage(10001, R.string.solver_local_error, resultPair.first));
                    return solve(currBoard, specifiedBoard, startMessage, blockedPieceGrid);
                }
                else if (resultPair.second==null) {
                    handler.dispatchMessage(handler.obtainMessage(10001, R.string.solver_remote_error, resultPair.first));
                    return solve(currBoard, specifiedBoard, startMessage, blockedPieceGrid);
                }
                // Remote results are deduplicated as they arrive, without resolveAll or
                // rescoreAll.
                return dedupeSolutions(resultPair.second);
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted or failed execution also falls back to solve after clearing
                // running.
                PadUtils.logException("PS4", "Unknown error", e);
                handler.dispatchMessage(handler.obtainMessage(10000, R.string.solver_unknown_error, -1));
                e.printStackTrace();
                running = false;
                return solve(currBoard, specifiedBoard, startMessage, blockedPieceGrid);
            }
        }
        return null;
    }

    public ArrayList<Solution> stepSolve(SolveState currState, int currStep, int maxStep) {
        // Makes one recursive call per beam step, so the recursion depth equals length. Each step
        // expands the beam, then reports step + currStep out of maxStep as message 100.
        if (cancelled) {
            running = false;
            return new ArrayList<Solution>();
        }
        if (currState.step < currState.totalSteps) {
            currState.step+=1;
            currState.solutions = expandBeam(currState.solutions, currState.moveStride);
            //Callback update
            handler.dispatchMessage(handler.obtainMessage(100, currState.step + currStep, maxStep));
            return stepSolve(currState, currStep, maxStep);
        }
        else {
            PadUtils.logDebug("Finish callback => Solving took " + (System.currentTimeMillis() - currState.startTime) + " ms");
            PadUtils.logDebug(getClass().getName()+" : "+currState.solutions.get(0).weight);
            running = false;
            return currState.solutions;
        }
    }

    public ArrayList<Solution> stepSolvePooled(SolveState currState, int currStep, int maxStep) {
        // Same loop as stepSolve, with expandPooled doing each step.
        if (cancelled) {
            running = false;
            return new ArrayList<Solution>();
        }
        if (currState.step < currState.totalSteps) {
            currState.step+=1;
            currState.solutions = expandPooled(currState.solutions, currState.moveStride);
            //Callback update
            handler.dispatchMessage(handler.obtainMessage(100, currState.step + currStep, maxStep));
            return stepSolvePooled(currState, currStep, maxStep);
        }
        else {
            PadUtils.logDebug("Finish callback pooling => Solving took " + (System.currentTimeMillis() - currState.startTime) + " ms");
            PadUtils.logDebug(getClass().getName()+" : "+currState.solutions.get(0).weight);
            running = false;
            return currState.solutions;
        }
    }

    /**
     * Produces only the new children of the given paths; the caller merges them back. Lists of 25
     * or more are halved: 100 paths split into 50, then 25, then 12 and 13, so each leaf handles
     * at most 24.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class SolveTask extends RecursiveTask<ArrayList<Solution>> {
        private int moveMod;
        final int splitSize = 25;
        private List<Solution> items;
        private SparseArray<double[]> weights;

        public SolveTask(List<Solution> paths, int moveMod) {
            this.items = paths;
            this.moveMod = moveMod;
            // The weights table is captured when the task is created, and every half receives the
            // table as it is at that time.
            this.weights = getWeights();
        }

        @Override
        protected ArrayList<Solution> compute() {
            if (items.size() < splitSize) {
                //solve path here
                ArrayList<Solution> result = new ArrayList<Solution>(50);
                for (Solution ps : items) {
                    if (ps.complete) {
                        continue;
                    }
                    for (int j = 0; j < 8; j += this.moveMod) { // Try each move
                        // If we can do the move
                        if (canAddMove(ps, j)) {
                            Solution pi = cloneSolution(ps);
                            addMove(pi, j);
                            evaluateSolution(pi, weights);
                            if (maxCount > 0 && pi.matches.size() >= maxCount) {
                                if (pi.matches.size() == maxCount) {
                                    pi.complete = true;
                                    result.add(pi);
                                }
                                continue;
                            }
                            result.add(pi);
                        }
                    }
                    // Marks the parent, which still lives in the caller's list, so it is not
                    // expanded again at the next step.
                    ps.complete = true;
                }
                return result;
            } else {
                int middle = items.size() / 2;
                RecursiveTask<ArrayList<Solution>> task1 = new SolveTask(items.subList(0, middle), moveMod);
                SolveTask task2 = new SolveTask(items.subList(middle, items.size()), moveMod);
                // The left half is forked and the right half computed on this thread, then the
                // left result is joined and appended.
                task1.fork();
                ArrayList<Solution> results = task2.compute();
                results.addAll(task1.join());
                return results;
            }
        }
    }

    /**
     * step counts finished beam steps up to totalSteps, which is the path length. moveStride is the
     * direction stride handed to expandBeam.
     */
    private class SolveState {
        protected int step, totalSteps, moveStride;
        protected ArrayList<Solution> solutions;
        protected long startTime;

        public SolveState(int stepN, ArrayList<Solution> solutionsN, int totalStepsN, int moveStrideN) {
            step = stepN;
            solutions = solutionsN;
            totalSteps = totalStepsN;
            moveStride = moveStrideN;
            // startTime is read only for the elapsed-time log at the end of the search.
            startTime = System.currentTimeMillis();
        }
    }
}
