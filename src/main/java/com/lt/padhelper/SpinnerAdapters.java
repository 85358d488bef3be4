package com.lt.padhelper;

import android.util.SparseArray;

/**
 * The weight tables and leader lists BoardSolver hands to the solver for a preset (one leader
 * index) or a custom profile (its key and saved text).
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

    /** The weight table of a custom profile: its key and the text CustomProfiles saved under it. */
    public static SparseArray<double[]> pairWeights(String key, String data) {
        return MultiplierUtil.parseMultipliers(key, data);
    }

    /** The leaders checked in that custom profile. */
    public static int[] pairMultipliers(String key, String data) {
        return MultiplierUtil.parseLeaderIndices(key, data);
    }
}
