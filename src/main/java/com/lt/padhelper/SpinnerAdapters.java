package com.lt.padhelper;

import android.util.SparseArray;

/**
 * The weight tables and leader lists BoardSolver hands to the solver for a preset (one leader
 * index) or a pair of leaders (two indices as text, "-1" for none).
 */
public class SpinnerAdapters {

    /**
     * Shaped like PadSolver.loadWeights: the given colours (bits 0-5) weigh 1, the other colours
     * 0.25 and heal 0.3; colours 6-8 weigh 0.1 and 9 keeps its bomb row.
     */
    static SparseArray<double[]> weightsFor(int colours) {
        SparseArray<double[]> weights = new SparseArray<>();
        for (int c = 0; c < 9; c++) {
            double[] row = new double[11];
            row[0] = (colours >> c & 1) == 1 ? 1 : c > 5 ? 0.1 : c == 5 ? 0.3 : 0.25;
            weights.put(c, row);
        }
        weights.put(9, new double[]{1.1, 1.1, 11.1, 11.1, 11.1, 11.1, 1.1, 11.1, 11.1, 11.1, 11.1});
        return weights;
    }

    public static SparseArray<double[]> singleWeights(int leader) {
        return weightsFor(MultiplierUtil.colours(leader));
    }

    public static SparseArray<double[]> pairWeights(String first, String second) {
        int colours = 0;
        for (int leader : pairMultipliers(first, second)) {
            colours |= MultiplierUtil.colours(leader);
        }
        return weightsFor(colours);
    }

    public static int[] pairMultipliers(String first, String second) {
        int a = Integer.parseInt(first), b = Integer.parseInt(second);
        return a < 0 ? (b < 0 ? new int[0] : new int[]{b}) : (b < 0 ? new int[]{a} : new int[]{a, b});
    }
}
